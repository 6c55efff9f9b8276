/*
 * Declares adding and removing observers of type T, with no notify method.
 */
package com.lorbevia.fansync.controllers;

public interface Observable<T>
{
    public void addObserver(T obv);

    public void removeObserver(T obv);

}
