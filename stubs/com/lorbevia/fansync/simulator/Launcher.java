/*
 * The start of the app on this host: Robolectric runs it. It opens MainActivity with the simulated
 * fans in range, lets one scan run to its end and prints what the fan list shows.
 */
package com.lorbevia.fansync.simulator;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.controllers.FanScanningDirector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final long STEP_MILLIS = 50;
    private static final long MAX_SCAN_MILLIS = 60000;

    @Test
    public void start() {
        List<String> rows = rows(launch().get());
        System.out.println(rows.isEmpty() ? "The fan list is empty." : "Fan list:");
        for (String row : rows) {
            System.out.println("  " + row);
        }
    }

    /** Starts MainActivity and lets its first scan, and the status read after it, run to their ends. */
    public static ActivityController<MainActivity> launch() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        awaitScan(controller.get(), () -> controller.start().postCreate(null).resume().visible());
        return controller;
    }

    /**
     * Does the action, which starts a scan, and lets the app run until that scan and the status
     * read after it have ended: each ends with onStatusRetrievalFinished.
     */
    public static void awaitScan(Context context, Runnable action) {
        final AtomicInteger finished = new AtomicInteger();
        FanScanningDirector.ObserverAdapter observer = new FanScanningDirector.ObserverAdapter() {
            @Override
            public void onStatusPreFinsished() {
            }

            @Override
            public void onStatusRetrievalFinished() {
                finished.incrementAndGet();
            }
        };
        FanScanningDirector director = FanScanningDirector.getInstance(context, false);
        director.addObserver(observer);
        action.run();
        for (long t = 0; t < MAX_SCAN_MILLIS && finished.get() < 2; t += STEP_MILLIS) {
            run(STEP_MILLIS);
        }
        run(STEP_MILLIS);
        director.removeObserver(observer);
    }

    /** Lets the app run: the main looper's clock and the other threads go on together. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            try {
                Thread.sleep(STEP_MILLIS / 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Each row of the shown list as its name and type text. */
    public static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.fan_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.fan_type)).getText());
        }
        return rows;
    }
}
