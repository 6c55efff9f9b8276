package com.lorbevia.fansync;

import android.support.v4.app.Fragment;

import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.fragments.ACFanControlFragment;
import com.lorbevia.fansync.fragments.CV80FanControlFragment;
import com.lorbevia.fansync.fragments.DCFanControlFragment;
import com.lorbevia.fansync.fragments.FanListFragment;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFans;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestCase {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnTheFanListAndScansToTheEnd() {
        SimulatedFans.clear();
        MainActivity activity = open();

        assertTrue(shown(activity) instanceof FanListFragment);
        assertTrue(Launcher.rows(activity).isEmpty());
        assertTrue(FanSync.tracker != null);
    }

    @Test
    public void setupFinishedReturnsToTheScreenThatOpenedIt() {
        MainActivity activity = open();
        FanDAO fans = new FanDAO(activity);
        fans.updateFan("Hall", SimulatedFans.AC_ADDRESS, FanType.AC_PREMIUM, true, true, true, true);
        fans.updateFan("Den", SimulatedFans.DC_ADDRESS, FanType.DC_PREMIUM, true, true, true, true);
        fans.updateFan("Porch", SimulatedFans.CV80_ADDRESS, FanType.CV80, true, true, true, true);

        activity.onFanSetupFinished(SimulatedFans.AC_ADDRESS, "ACFanControl");
        Launcher.run(100);
        assertTrue(shown(activity) instanceof ACFanControlFragment);

        activity.onFanSetupFinished(SimulatedFans.DC_ADDRESS, "DCFanControl");
        Launcher.run(100);
        assertTrue(shown(activity) instanceof DCFanControlFragment);

        activity.onFanSetupFinished(SimulatedFans.CV80_ADDRESS, "FanControlCV80");
        Launcher.run(100);
        assertTrue(shown(activity) instanceof CV80FanControlFragment);

        activity.onFanSetupFinished(SimulatedFans.AC_ADDRESS, "FanList");
        Launcher.run(100);
        assertTrue(shown(activity) instanceof FanListFragment);

        activity.onFanSelected("Bedroom");
        assertEquals("Bedroom", activity.getTitle().toString());
    }
}
