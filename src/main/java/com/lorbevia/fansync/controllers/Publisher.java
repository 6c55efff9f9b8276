/*
 * Keeps subscribers in an immutable singly linked list and passes each one to a Distributor on
 * publish. Changes build a new head and swap the volatile reference, so a publish already in
 * progress keeps walking the list it started with.
 */
package com.lorbevia.fansync.controllers;

import java.util.NoSuchElementException;

public class Publisher<T> {

    private class Node {
        public final T mSubscriber;
        public final Node mNext;

        private Node(T subscriber, Node next) {
            mSubscriber = subscriber;
            mNext = next;
        }

        /**
         * Matches by reference, not equals. Nodes before the match are copied and the rest is
         * shared; for example, removing B from C->B->A builds a new C that points at A.
         */
        public Node remove(Object subscriber) {
            if (subscriber == mSubscriber) {
                return mNext;
            }

            if (mNext == null) {
                throw new NoSuchElementException(subscriber.toString());
            }

            return new Node(mSubscriber, mNext.remove(subscriber));
        }

        public void accept(Distributor<T> distributor) {
            distributor.deliverTo(mSubscriber);
        }
    }

    private volatile Node mSubscribers;

    public Publisher() {
        mSubscribers = null;
    }

    public void publish(Distributor<T> distributor) {
        for (Node node = mSubscribers; node != null; node = node.mNext) {
            node.accept(distributor);
        }
    }

    public void subscribe(T subscriber) {
        mSubscribers = new Node(subscriber, mSubscribers);
    }

    public void cancelSubscription(T subscriber) {
        mSubscribers = mSubscribers.remove(subscriber);
    }

    public interface Distributor<T> {
        void deliverTo(T subscriber);
    }
}
