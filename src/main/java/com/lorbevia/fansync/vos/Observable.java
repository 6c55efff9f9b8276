package com.lorbevia.fansync.vos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the OnChangeListeners of a value and calls each one with the new value on
 * notifyObservers.
 */
public class Observable<T> implements com.lorbevia.fansync.controllers.Observable<OnChangeListener<T>> {
    private final List<OnChangeListener<T>> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(OnChangeListener<T> observer) {
        mObservers.add(observer);
    }

    @Override
    public void removeObserver(OnChangeListener<T> observer) {
        mObservers.remove(observer);
    }

    protected void notifyObservers(T value) {
        for (OnChangeListener<T> observer : mObservers) {
            observer.onChange(value);
        }
    }
}
