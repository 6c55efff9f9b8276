package com.lorbevia.fansync.widgets;

/**
 * Represents an operation that accepts an input and returns no result.
 */
public interface Consumer<T>
{
    /**
     * The caller gets nothing back, so side effects are the only result.
     */
    void consume(T value);
}
