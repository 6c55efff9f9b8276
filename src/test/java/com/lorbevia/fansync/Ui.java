/*
 * Ui acts as a user on the running app: it builds MotionEvents and dispatches them to views,
 * clicks views and menu items, and then lets the app run for a while so the work it posted is done
 * before the test looks. runUntil and waitFor poll a condition in 100 ms steps and fail the test
 * when the limit is reached.
 */
package com.lorbevia.fansync;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.vos.FanVo;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screen, as touch events and menu items. */
public final class Ui {
    private Ui() {}

    public static void runUntil(BooleanSupplier condition, long maxMillis) {
        // The condition is checked before each step, so a condition that already holds costs no
        // time. A limit of 10000 allows at most 100 steps of 100 ms.
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            Launcher.run(100);
        }
        // The condition is checked one last time, so one reached on the final step still passes.
        // The message names the limit.
        assertTrue("condition not reached in " + maxMillis + " ms", condition.getAsBoolean());
    }

    public static Fragment shown(FragmentActivity activity) {
        // This is null while the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static <T extends Fragment> T waitFor(FragmentActivity activity, Class<T> type) {
        // The assertion fails first when the fragment never appears, so the cast below cannot
        // throw a ClassCastException.
        runUntil(() -> type.isInstance(shown(activity)), 20000);
        return type.cast(shown(activity));
    }

    private static void touch(View view, long down, int action, float x) {
        // Every event of one gesture shares the same down time, so the view treats them as one
        // touch. y is fixed at 10 and the meta state at 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after it has been dispatched.
        event.recycle();
    }

    public static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 10);
        touch(view, down, MotionEvent.ACTION_UP, 10);
        Launcher.run(200);
    }

    /** Tap at the right edge, where an EditText's right-hand drawable is. */
    public static void tapRightEdge(View view) {
        long down = SystemClock.uptimeMillis();
        // Only an up event is sent, one pixel inside the right edge, with no down event before it.
        touch(view, down, MotionEvent.ACTION_UP, view.getRight() - 1);
        Launcher.run(200);
    }

    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 10);
        // Holding for 1000 ms is longer than Android's long-press timeout, so the view fires its
        // long click before the up event.
        Launcher.run(1000);
        touch(view, down, MotionEvent.ACTION_UP, 10);
        Launcher.run(200);
    }

    /**
     * Long-presses a list's item as the list reports it: the rows consume their own touches, so
     * the list's item long click comes from a key or an accessibility action.
     */
    public static void longPressItem(ListView list, int position) {
        // The position is also passed as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        Launcher.run(200);
    }

    public static void drag(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 10);
        // A half-way move before the full move gives the view two move steps, as a finger would.
        touch(view, down, MotionEvent.ACTION_MOVE, 10 + dx / 2);
        touch(view, down, MotionEvent.ACTION_MOVE, 10 + dx);
        touch(view, down, MotionEvent.ACTION_UP, 10 + dx);
        Launcher.run(200);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(view.performClick());
        Launcher.run(200);
    }

    /** The list row of the fan, or of the favourite, with this address. */
    public static View row(Activity activity, String address) {
        ListView list = activity.findViewById(R.id.listview);
        // The search walks the adapter's items rather than the visible children. getView builds a
        // fresh row, since no convertView is passed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FanVo) list.getAdapter().getItem(i)).getBluetoothAddress().equals(address)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + address);
    }

    /** Swipes a list row to the left and presses the hidden button it uncovers. */
    public static void hiddenButton(View row, int id) {
        long down = SystemClock.uptimeMillis();
        // The row is swiped 100 px to the left, from x 200 to x 100, in two moves.
        touch(row, down, MotionEvent.ACTION_DOWN, 200);
        touch(row, down, MotionEvent.ACTION_MOVE, 150);
        touch(row, down, MotionEvent.ACTION_MOVE, 100);
        touch(row, down, MotionEvent.ACTION_UP, 100);
        // The uncovered button gets only a down event, at x 1 in its own coordinates.
        touch(row.findViewById(id), down, MotionEvent.ACTION_DOWN, 1);
        Launcher.run(200);
    }

    public static void menu(Activity activity, int itemId) {
        // This fails unless the options menu reports the item as handled.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0));
        Launcher.run(200);
    }
}
