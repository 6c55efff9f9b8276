/*
 * Single-method callback that is handed a changed value of type T.
 */
package com.lorbevia.fansync.vos;

public interface OnChangeListener<T> {
    void onChange(T value);
}
