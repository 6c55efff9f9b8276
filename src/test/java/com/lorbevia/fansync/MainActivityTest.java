/*
 * These tests start MainActivity on a fresh app with simulated fans. They check the first screen,
 * the return to the screen that opened setup, and the favourites in the notification area,
 * including the action that applies a favourite to its fan.
 */
package com.lorbevia.fansync;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.app.NotificationManager;
import android.content.Context;

import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.fragments.ACFanControlFragment;
import com.lorbevia.fansync.fragments.CV80FanControlFragment;
import com.lorbevia.fansync.fragments.DCFanControlFragment;
import com.lorbevia.fansync.fragments.FanListFragment;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFan;
import com.lorbevia.fansync.simulator.SimulatedFans;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsOnTheFanListAndScansToTheEnd() {
        // With no simulated fans in range, the first scan finds nothing and the list stays empty.
        SimulatedFans.clear();
        MainActivity activity = open();

        assertTrue(Ui.shown(activity) instanceof FanListFragment);
        assertTrue(Launcher.rows(activity).isEmpty());
        // The tracker is created by the application's onCreate, which Robolectric runs before the
        // activity.
        assertTrue(FanSync.tracker != null);
    }

    @Test
    public void setupFinishedReturnsToTheScreenThatOpenedIt() {
        MainActivity activity = open();
        FanDAO fans = new FanDAO(activity);
        // All three simulated fans are stored as set up with every feature flag true, so each
        // control screen has a known fan of the right type.
        fans.updateFan("Hall", SimulatedFans.AC_ADDRESS, FanType.AC_PREMIUM, true, true, true, true);
        fans.updateFan("Den", SimulatedFans.DC_ADDRESS, FanType.DC_PREMIUM, true, true, true, true);
        fans.updateFan("Porch", SimulatedFans.CV80_ADDRESS, FanType.CV80, true, true, true, true);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off first, so the check below shows that reaching the AC control
        // screen turns it back on.
        shadowOf(adapter).setEnabled(false);
        activity.onFanSetupFinished(SimulatedFans.AC_ADDRESS, "ACFanControl");
        // The fragment commit is asynchronous, so the looper runs before the shown fragment is
        // checked.
        Launcher.run(100);
        assertTrue(Ui.shown(activity) instanceof ACFanControlFragment);
        assertTrue(adapter.isEnabled());

        activity.onFanSetupFinished(SimulatedFans.DC_ADDRESS, "DCFanControl");
        Launcher.run(100);
        assertTrue(Ui.shown(activity) instanceof DCFanControlFragment);

        activity.onFanSetupFinished(SimulatedFans.CV80_ADDRESS, "FanControlCV80");
        Launcher.run(100);
        assertTrue(Ui.shown(activity) instanceof CV80FanControlFragment);

        // "FanList" matches none of the three control names, so the fan list comes back.
        activity.onFanSetupFinished(SimulatedFans.AC_ADDRESS, "FanList");
        Launcher.run(100);
        assertTrue(Ui.shown(activity) instanceof FanListFragment);

        activity.onFanSelected("Bedroom");
        assertEquals("Bedroom", activity.getTitle().toString());
    }

    @Test
    public void favouritesForTheNotificationAreaAreShownUnlessTheirFanIsGoneAndApplyFromThere() throws Exception {
        FavDAO favourites = new FavDAO(RuntimeEnvironment.getApplication());
        favourites.insert("Evening", SimulatedFans.AC_ADDRESS, 0, 60, 0, FanSpeed.MED.getValue(), FanType.AC_PREMIUM.getValue(), true);
        // Away belongs to an address with no simulated fan, and its timestamp is 60 s old, well
        // past the 10 s limit.
        favourites.insert("Away", "00:11:22:33:44:77", 0, 0, 0, FanSpeed.LOW.getValue(), FanType.AC_PREMIUM.getValue(), true);
        favourites.updateTimestamp("00:11:22:33:44:77", System.currentTimeMillis() - 60000);
        MainActivity activity = open();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only Evening remains in the notification area, and Away holds the -1 that marks it as
        // not shown.
        assertEquals(1, notifications.size());
        assertEquals(-1, (int) favourites.getNotificationId("Away"));

        Notification evening = notifications.getNotification(favourites.getNotificationId("Evening"));
        // Tapping the notification itself opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(evening.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("enable", evening.actions[0].title.toString());
        // Sending the first action's intent should give the fan Evening's settings: speed 2 for
        // MED and downlight 60.
        evening.actions[0].actionIntent.send();
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        Ui.runUntil(() -> fan.speed == 2 && fan.downlight == 60, 10000);
    }
}
