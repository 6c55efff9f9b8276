/*
 * Turns raw touch events on one View into gesture callbacks for registered observers. The
 * constructor installs a touch listener that feeds each MotionEvent to an Android GestureDetector.
 * That detector's listener publishes down, tap, scroll and long-press events through a Publisher
 * to every subscribed Observer, passing along the watched view. Observers join with addObserver
 * and leave with removeObserver, and the detector forwards neither show-press nor fling.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lorbevia.fansync.controllers.Observable;
import com.lorbevia.fansync.controllers.Publisher;

public class ViewGestureDetector implements Observable<ViewGestureDetector.Observer> {
    private static final String LOG_TAG = "ViewGestureDetector";
    private Publisher<Observer> mPublisher = new Publisher<>();
    private View mView;
    private VGestureDetector mGestureDector;

    public ViewGestureDetector(View view) {
        this.mView = view;
        mGestureDector = new VGestureDetector(mView.getContext());
        // This replaces any touch listener already set on the view, and the detector's result
        // decides whether the view consumes each touch event.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestureDector.onTouchEvent(motionEvent);
            }
        });
    }

    public void addObserver(Observer observer) {
        mPublisher.subscribe(observer);
    }

    public void removeObserver(Observer observer) {
        mPublisher.cancelSubscription(observer);
    }

    private class VGestureDetector extends GestureDetector {

        public VGestureDetector(Context context) {
            // The mGd field is initialized before the outer constructor body runs, so it is
            // already non-null when this detector is created.
            super(context, mGd);
        }
    }

    private GestureDetector.OnGestureListener mGd = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.i(LOG_TAG, "onDown");
            // Each publish hands a Distributor to the Publisher, which calls deliverTo once per
            // subscriber, and the observers' boolean results are ignored.
            mPublisher.publish(new Publisher.Distributor<Observer>() {
                @Override
                public void deliverTo(Observer subscribingObject) {
                    subscribingObject.onDown(mView);
                }
            });
            // Returning true marks the down event as consumed, so the view keeps receiving the
            // rest of the gesture that tap, scroll and long press depend on.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i(LOG_TAG, "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i(LOG_TAG, "onSingleTapUp");
            mPublisher.publish(new Publisher.Distributor<Observer>() {
                @Override
                public void deliverTo(Observer subscribingObject) {
                    subscribingObject.onTap(mView);
                }
            });
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, final float distanceX, final float distanceY) {
            // The distances are measured since the previous scroll callback as old minus new
            // position, so a finger moving right by 10 pixels gives distanceX of -10.
            Log.i(LOG_TAG, "onScroll distanceX: " + distanceX + " distanceY: " + distanceY);
            mPublisher.publish(new Publisher.Distributor<Observer>() {
                @Override
                public void deliverTo(Observer subscribingObject) {
                    subscribingObject.onScroll(mView, distanceX, distanceY);
                }
            });
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i(LOG_TAG, "onLongPress");
            mPublisher.publish(new Publisher.Distributor<Observer>() {
                @Override
                public void deliverTo(Observer subscribingObject) {
                    subscribingObject.onLongPress(mView);
                }
            });
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // Flings are dropped here, so Observer.onFling is never invoked by this class.
            return false;
        }
    };

    /**
     * Subclasses override only the callbacks they need, and every default returns false.
     */
    public static abstract class ObserverAdapter implements Observer {
        @Override
        public boolean onDown(View view) {
            return false;
        }

        @Override
        public boolean onTap(View view) {
            return false;
        }

        @Override
        public boolean onScroll(View view, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onLongPress(View view) {
            return false;
        }

        @Override
        public boolean onFling(View view, float distanceX, float distanceY) {
            return false;
        }

    }

    /**
     * Each callback receives the view being watched rather than the raw MotionEvent.
     */
    public interface Observer {
        boolean onDown(View view);

        boolean onTap(View view);

        boolean onScroll(View view, float distanceX, float distanceY);

        boolean onLongPress(View view);

        boolean onFling(View view, float distanceX, float distanceY);
    }


}
