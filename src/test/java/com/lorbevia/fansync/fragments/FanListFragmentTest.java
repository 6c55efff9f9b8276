/*
 * Exercises the fan list screen against the simulated fans in range: what a scan lists and shows
 * for each fan, how tapping a new or a known fan leads to the setup or control screens, and what
 * the row's hidden locate button and a long press send. Tests change the simulated fans or the
 * saved fan table before open(), so the first scan and the status read that follows it see those
 * changes. They check results in the fan objects the simulator updates from each frame it accepts.
 */
package com.lorbevia.fansync.fragments;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.Ui;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFan;
import com.lorbevia.fansync.simulator.SimulatedFans;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FanListFragmentTest extends AppTestCase {

    @Test
    public void aScanListsEachFanInRangeAndRefreshScansAgain() {
        MainActivity activity = open();
        // Fans not saved yet show the setup text in place of a name; rows are compared as sets
        // because the test fixes no order among the three fans found.
        String setup = activity.getString(R.string.setup_fan) + " | ";
        assertEquals(new HashSet<>(Arrays.asList(setup + activity.getString(R.string.premium_ac_fan),
                setup + activity.getString(R.string.premium_dc_fan), setup + activity.getString(R.string.cv80_fan))),
                new HashSet<>(Launcher.rows(activity)));

        // The fourth fan joins the range only now, so only the refresh's scan can find it.
        SimulatedFans.add(new SimulatedFan("00:11:22:33:44:09", SimulatedFan.AC_STANDARD, SimulatedFan.NOT_LEARNED));
        Launcher.awaitScan(activity, () -> Ui.menu(activity, R.id.refresh));
        assertEquals(4, Launcher.rows(activity).size());
    }

    @Test
    public void aRefreshWithAStatusReadQueuedBehindItFindsNewFansAndEndsDiscoveryAtItsTimer() {
        MainActivity activity = open();
        SimulatedFans.add(new SimulatedFan("00:11:22:33:44:09", SimulatedFan.AC_STANDARD, SimulatedFan.NOT_LEARNED));
        FanScanningDirector director = FanScanningDirector.getInstance(activity, false);
        // A status read, as after every scan, keeps the scan thread busy, so the refresh's scan
        // and the next status read queue behind it in that order.
        director.retrieveStatus();
        // The refresh goes through the options menu directly rather than through
        // Launcher.awaitScan, so the second status read can be queued behind it before anything
        // runs.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0));
        director.retrieveStatus();

        // The bound is 20000 ms because the refresh's scan waits behind the first status read
        // before it starts.
        Ui.runUntil(() -> Launcher.rows(activity).size() == 4, 20000);
        // The simulated adapter reports one fan a second and ends discovery by itself only after
        // 8000 ms, so discovery that has stopped soon after the fourth row appears points to the
        // app's own timer ending it.
        Launcher.run(1500);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aRunningFanShowsItsSpeedLightAndTimerAfterAScan() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        // Set before open() so the first scan's status read reports a running fan; the DC fan
        // keeps speed 0, hence its first icon stays gone.
        fan.speed = 2;
        fan.downlight = 60;
        fan.minutes = 30;
        MainActivity activity = open();
        View row = Ui.row(activity, fan.address);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon5).getVisibility());
        assertEquals(View.GONE, Ui.row(activity, SimulatedFans.DC_ADDRESS).findViewById(R.id.icon1).getVisibility());
    }

    @Test
    public void tappingANewFanReadsItsTypeAndSavesItsSetup() {
        MainActivity activity = open();
        // A fan not saved yet opens a setup screen, here the AC one for the simulated AC fan.
        Ui.tap(Ui.row(activity, SimulatedFans.AC_ADDRESS));
        Ui.waitFor(activity, ACFanSetupFragment.class);

        // Saving with an empty name is expected to put the name_required error on the field.
        Ui.click(activity, R.id.save);
        EditText name = activity.findViewById(R.id.fan_name);
        assertEquals(activity.getString(R.string.name_required), String.valueOf(name.getError()));

        name.setText("Hall");
        // A successful save returns to the list and starts a scan, hence awaitScan; the stored
        // AC_PREMIUM type comes from the fan, since nothing in the test sets it.
        Launcher.awaitScan(activity, () -> Ui.click(activity, R.id.save));
        assertTrue(Ui.shown(activity) instanceof FanListFragment);
        FanDAO fans = new FanDAO(activity);
        assertEquals("Hall", fans.getName(SimulatedFans.AC_ADDRESS));
        assertEquals(FanType.AC_PREMIUM, fans.getFanType(SimulatedFans.AC_ADDRESS));
        assertTrue(Launcher.rows(activity).contains("Hall | " + activity.getString(R.string.premium_ac_fan)));
    }

    @Test
    public void aKnownFanIsEditedFromItsRowAndFromItsControlScreen() {
        // Saved through the application context before open(), so the first scan already knows the
        // fan and shows its name.
        new FanDAO(RuntimeEnvironment.getApplication()).insert("Porch", SimulatedFans.CV80_ADDRESS, FanType.CV80, true, false, false, true);
        MainActivity activity = open();
        Ui.hiddenButton(Ui.row(activity, SimulatedFans.CV80_ADDRESS), R.id.edit_fan);
        Ui.waitFor(activity, CV80FanSetupFragment.class);
        assertEquals("Porch", ((EditText) activity.findViewById(R.id.fan_name)).getText().toString());

        // Cancel also starts a scan; tapping a known fan then opens its control screen, unlike the
        // new fan in the test above, which opens setup.
        Launcher.awaitScan(activity, () -> Ui.click(activity, R.id.cancel));
        Ui.tap(Ui.row(activity, SimulatedFans.CV80_ADDRESS));
        Ui.waitFor(activity, CV80FanControlFragment.class);
        Ui.menu(activity, R.id.edit_fan);
        Ui.waitFor(activity, CV80FanSetupFragment.class);
    }

    @Test
    public void theHiddenLocateButtonBlinksTheDownlightSixTimes() {
        MainActivity activity = open();
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        // Drops the frames from the first scan's status reads, so received holds only what the
        // locate button sends.
        fan.received.clear();
        Ui.hiddenButton(Ui.row(activity, SimulatedFans.AC_ADDRESS), R.id.locate);
        Ui.runUntil(() -> fan.received.size() >= 6, 20000);
        int[] downlights = new int[6];
        for (int i = 0; i < 6; i++) {
            // Slot 5 of each frame is the downlight.
            downlights[i] = fan.received.get(i)[5];
        }
        // Six frames alternate the downlight between off and full, which makes three blinks.
        assertEquals("[0, 100, 0, 100, 0, 100]", Arrays.toString(downlights));
    }

    @Test
    public void aLongPressSendsWalkAwayToAnACFanAndSafeExitToTheOthers() {
        FanDAO fans = new FanDAO(RuntimeEnvironment.getApplication());
        fans.insert("Hall", SimulatedFans.AC_ADDRESS, FanType.AC_PREMIUM, true, true, true, true);
        fans.insert("Den", SimulatedFans.DC_ADDRESS, FanType.DC_PREMIUM, true, true, true, true);
        MainActivity activity = open();

        // Walk away on the AC fan is expected as a one-minute timer with the downlight full.
        Ui.longPress(Ui.row(activity, SimulatedFans.AC_ADDRESS));
        SimulatedFan ac = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        Ui.runUntil(() -> ac.minutes == 1, 10000);
        assertEquals(100, ac.downlight);

        Ui.longPress(Ui.row(activity, SimulatedFans.DC_ADDRESS));
        SimulatedFan dc = SimulatedFans.get(SimulatedFans.DC_ADDRESS);
        // The DC fan instead receives 102 in the downlight slot, the same value FanTest expects
        // from setSafeExit.
        Ui.runUntil(() -> dc.downlight == 102, 10000);
    }
}
