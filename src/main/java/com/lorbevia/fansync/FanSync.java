package com.lorbevia.fansync;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. It creates the analytics tracker that the DAOs, FanConnection and the lists
 * read.
 */
public class FanSync extends Application {
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
    }
}
