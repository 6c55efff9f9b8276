/*
 * An ArrayAdapter that keeps items in its own lazily created list and builds rows whose content
 * can be swiped aside to reveal a strip of buttons. Subclasses supply a holder for each position
 * and decide what taps, long presses and hidden-button presses do. getView takes the row from the
 * holder, measures the buttons after layout into the shared slide distance mTranslateAmount, and
 * attaches a ViewGestureDetector observer to rows lacking one. A swipe with positive distanceX
 * slides the row's second child by that distance and arms touch listeners on the buttons; an
 * opposite swipe, or a button press the subclass accepts, slides it back and removes them.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorbevia.fansync.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SwipeAdapter<T extends Consumer<T>> extends ArrayAdapter<T> {

    private final static String LOG_TAG = "SwipeAdapter";

    @SuppressWarnings("unused")
    private Context mContext;

    /**
     * Backing list for getCount, getItem and the removals; created by the first addAll, addItem or
     * getAllItems, so it is null until then.
     */
    private ArrayList<T> mItems;

    private Object mWaitObj = new Object();

    private int mLayoutId;

    /**
     * Slide distance for a row's content as a negative pixel count: buttons 120 and 80 px wide
     * give -200. It is shared by all rows and rewritten by each row's posted measurement, so the
     * last one to run wins, and it stays 0 until one has run.
     */
    protected int mTranslateAmount;

    public SwipeAdapter(Context context, int layoutId) {
        super(context, layoutId);

        mContext = context;
        mLayoutId = layoutId;
    }

    public interface SwipeAdapterTouchObserver {

    }

    /**
     * The holder's view must be a FrameLayout whose child 1 is the sliding content and which
     * contains R.id.hidden_buttons. getPosition returns the position the holder was last bound to.
     */
    public abstract SwipeAdapterHolder getHolder(final int position, View row, ViewGroup parent);

    /**
     * Called on a tap with the item at the holder's current position, which is null if that
     * position is past the end; the result is returned to the gesture detector.
     */
    public abstract boolean onListItemClick(final T item);

    /**
     * Same as onListItemClick but for long presses, also passing the position.
     */
    public abstract boolean onListItemLongClick(final T item, final int position);

    /**
     * Called on ACTION_DOWN on a revealed button with that button's view id; returning true slides
     * the row back and disarms all its buttons, while false leaves the row open and armed.
     */
    public abstract boolean onHiddenButtonClick(final T item, final int vid);

    public interface SwipeAdapterHolder {
        public int getPosition();
        public View getView();
        public ViewGestureDetector getGestureDetector();
        public void setGestureDetector(final ViewGestureDetector detector);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.d(LOG_TAG, "getView: position = " + position);

        //####################################
        // 1. Get holder object for view
        //####################################
        final SwipeAdapterHolder holder = getHolder(position, convertView, parent);
        final View row = holder.getView();

        Log.d(LOG_TAG, "getView: row.getId() = " + row.getId() + ", row.getScrollY() = " + row.getScrollY());

        final LinearLayout ll = (LinearLayout) row.findViewById(R.id.hidden_buttons);
        // the row slides left by the total width of the hidden buttons
        ll.post(new Runnable() {
            // Posted so it runs after layout, when the buttons have real widths; during getView
            // they may still be 0.
            public void run() {
                mTranslateAmount = 0;
                int buttonCount = ll.getChildCount();
                for (int x = 0; x < buttonCount; ++x) {
                    mTranslateAmount -= ll.getChildAt(x).getWidth();
                }
            }
        });

        FrameLayout frame = (FrameLayout) row;

        // A recycled row keeps its detector and observer. A new one is attached only when the
        // holder has none or a different row was returned. The observer reads the holder's
        // position at each touch, since a recycled row shows another item.
        if (holder.getGestureDetector() == null || row != convertView) {
            // The holder keeps this detector, so a recycled row returned as convertView reuses it
            // and its observer.
            holder.setGestureDetector(new ViewGestureDetector(row));


            //####################################
            // 2. Attach observer to gesture detector
            //####################################
            holder.getGestureDetector().addObserver(new ViewGestureDetector.ObserverAdapter() {
                @Override
                public boolean onTap(View v) {
                    // Read at tap time rather than captured in getView, so a recycled row reports
                    // the item it now shows.
                    int position = holder.getPosition();
                    Log.d(LOG_TAG, "onTap: position = " + position);
                    return onListItemClick(SwipeAdapter.this.getItem(position));
                }

                @Override
                public boolean onLongPress(View v) {
                    int position = holder.getPosition();
                    Log.d(LOG_TAG, "onLongPress: position = " + position);
                    return onListItemLongClick(SwipeAdapter.this.getItem(position), position);
                }

                @Override
                public boolean onScroll(View v, float distanceX, float distanceY) {

                    Log.d(LOG_TAG, "onScroll");
                    FrameLayout frame = (FrameLayout) v;
                    // Equivalent to distanceX > 20; scroll steps of 20 px or less in either
                    // direction do nothing but are still consumed.
                    if (Math.abs(distanceX) > 20 && distanceX > 0) {
                        // Only the second child moves; sliding it left by mTranslateAmount over
                        // 100 ms uncovers the buttons it sits over.
                        frame.getChildAt(1).animate().translationX(mTranslateAmount)
                                .setStartDelay(0)
                                .setDuration(100)
                                .start();

                        final LinearLayout ll = (LinearLayout)frame.findViewById(R.id.hidden_buttons);
                        final int buttonCount = ll.getChildCount();

                        Log.d(LOG_TAG, "onScroll: buttonCount = " + buttonCount);

                        //####################################
                        // 3. Attach on tap while view is swiped away to determine what was clicked
                        //####################################
                        for (int x = 0; x < buttonCount; ++x) {
                            Log.i(LOG_TAG, "onScroll: setting click listener on view v.getId() = " + v.getId() + ", x = " + x);

                            // Each qualifying scroll replaces the listener on every button, since
                            // a view holds one touch listener; the new listener closes over this
                            // row's holder and frame.
                            ll.getChildAt(x).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v2, MotionEvent event) {

                                    int action = event.getAction();
                                    if (action == MotionEvent.ACTION_DOWN) {
                                        Log.i(LOG_TAG, "action down");
                                    } else if (action == MotionEvent.ACTION_UP) {
                                        Log.i(LOG_TAG, "action up");
                                    } else if (action == MotionEvent.ACTION_MOVE) {
                                        Log.i(LOG_TAG, "action move");
                                    }

                                    // Only ACTION_DOWN triggers a press; every other action
                                    // returns false and is left to the button.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                        int position = holder.getPosition();
                                        Log.d(LOG_TAG, "onScroll: position = " + position + ", v.getId = " + v2.getId() );
                                        boolean click_result = onHiddenButtonClick(SwipeAdapter.this.getItem(position), v2.getId());
                                        Log.i(LOG_TAG, "click result: " + click_result);

                                        if (click_result) {

                                            frame.getChildAt(1).animate().translationX(0)
                                                    .setStartDelay(0)
                                                    .setDuration(100)
                                                    .start();

                                            // Listeners are removed from every button, not only
                                            // the one pressed, so presses no longer reach
                                            // onHiddenButtonClick until the next swipe arms them
                                            // again.
                                            for (int x = 0; x < buttonCount; ++x) {
                                                ll.getChildAt(x).setOnTouchListener(null);
                                            }
                                        }
                                        return click_result;
                                    }

                                    return false;
                                }
                            });

                        }

                    } else if (Math.abs(distanceX) > 20 && distanceX < 0) {
                        // slide the row back and detach the hidden button listeners
                        frame.getChildAt(1).animate().translationX(0)
                                .setStartDelay(0)
                                .setDuration(100)
                                .start();

                        // Disarming matches the close after an accepted button press, so a row
                        // slid back by hand also stops reporting button presses.
                        final LinearLayout ll = (LinearLayout) frame.findViewById(R.id.hidden_buttons);
                        final int buttonCount = ll.getChildCount();

                        for (int x = 0; x < buttonCount; ++x) {
                            ll.getChildAt(x).setOnTouchListener(null);
                        }
                    }

                    // Every scroll is consumed, including the small ones that moved nothing.
                    return true;
                }
            });
        }
        // A row whose detector was kept is returned as is; its observer reaches the new item
        // through the holder's position.
        return row;
    }

    @Override
    public void clear() {
        // Empties the internal list when it exists; an adapter that never received items is left
        // as it is.
        if (mItems != null)
            mItems.clear();
    }

    /**
     * Left to subclasses; addItem is the shown way to append to the internal list.
     */
    @Override
    public abstract void add(T object);

    /**
     * Appends in order, keeping duplicates, and creates the list on first use.
     */
    public void addAll(List<T> objects) {
        if (mItems == null) {
            mItems = new ArrayList<T>();
        }
        mItems.addAll(objects);
    }

    public boolean addItem(T object) {
        if (mItems == null) {
            mItems = new ArrayList<T>();
        }
        return mItems.add(object);
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in getCount and getItem.
     */
    public ArrayList<T> getAllItems() {
        if (mItems == null) {
            mItems = new ArrayList<T>();
        }
        return mItems;
    }

    /**
     * Matches by equals and returns the stored element, the first one when duplicates exist;
     * throws IllegalArgumentException when the list was never created or holds no match.
     */
    public T getItem(T object) {
        if (mItems == null) {
            throw new IllegalArgumentException("No items found in collection");
        }
        int index = mItems.indexOf(object);
        if (index < 0) {
            throw new IllegalArgumentException("Item not found in collection");
        }
        return mItems.get(index);
    }

    @Override
    public T getItem(int position) {
        if (mItems == null) {
            return null;
        }
        // Positions at or past the end yield null instead of throwing; a negative position still
        // reaches ArrayList.get and throws IndexOutOfBoundsException.
        return position >= mItems.size() ? null : mItems.get(position);
    }



    /**
     * Removes the first element equal to the argument and reports whether one was found; the list
     * must already exist.
     */
    public boolean removeItem(T object) {
        Log.d(LOG_TAG, "RRRRRRRRRRRRR removeItem:");
        return mItems.remove(object);
    }

    public void removeItem(int position) {
        try {
            // Out-of-range positions are logged and ignored; on success later items shift down one
            // place.
            mItems.remove(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "Trying to remove item at invalid index: " + position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so removing an item changes the ids of every item after it.
        return position;
    }

    @Override
    public int getCount() {
        // 0 until the first item has been added.
        return mItems == null ? 0 : mItems.size();
    }
}
