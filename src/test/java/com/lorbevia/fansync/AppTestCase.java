package com.lorbevia.fansync;

import android.os.Handler;
import android.os.Looper;

import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.Database;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFans;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Each test starts with a new app: the app's singletons outlive a Robolectric test, so they are
 * dropped here, and the default simulated fans are in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private ActivityController<MainActivity> mController;

    /** Starts the app as a user does and lets its first scan and status read run to their ends. */
    protected MainActivity open() {
        mController = Launcher.launch();
        return mController.get();
    }

    /** The user goes to another app and comes back to this one. */
    protected void leaveAndComeBack() {
        mController.pause().stop().restart().resume();
        Launcher.run(200);
    }

    /**
     * Closes the app, so that its screens stop polling, and lets the scan thread finish what it
     * is doing, so that nothing of this test reaches the next one.
     */
    @After
    public void close() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Object director = get(FanScanningDirector.class, null, "SINGLETON");
        if (director != null) {
            Looper looper = ((Handler) get(FanScanningDirector.class, director, "mScanHandler")).getLooper();
            looper.quitSafely();
            looper.getThread().join(60000);
        }
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        return field(type, name).get(owner);
    }

    @Before
    public void startFresh() throws Exception {
        drop(FanScanningDirector.class, "SINGLETON");
        drop(FanConnection.class, "SINGLETON");
        drop(Database.class, "SINGLETON");
        drop(Database.class, "database");
        SimulatedFans.reset();
    }

    private static void drop(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
