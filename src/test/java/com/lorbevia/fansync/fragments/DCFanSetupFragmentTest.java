/*
 * Drives the DC fan setup screen against the simulated DC fan: opening it from the fan list,
 * starting calibration, leaving it while a slow fan has not yet answered, and locating the fan
 * from the name field. Each test reads the simulated fan's public fields directly, both to check
 * what the app sent and to change what the fan reports next.
 */
package com.lorbevia.fansync.fragments;

import android.widget.Button;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.Ui;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFan;
import com.lorbevia.fansync.simulator.SimulatedFans;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DCFanSetupFragmentTest extends AppTestCase {

    @Test
    public void calibrationStartsFromTheSetupScreenAndSaveWaitsForIt() {
        MainActivity activity = open();
        Ui.tap(Ui.row(activity, SimulatedFans.DC_ADDRESS));
        Ui.waitFor(activity, DCFanSetupFragment.class);
        Button save = activity.findViewById(R.id.save);
        Button calibrate = activity.findViewById(R.id.calibrate);
        // Waits for Save to turn off first, so Save coming back on below can only come from the
        // calibration.
        Ui.runUntil(() -> !save.isEnabled(), 10000);

        // Calibrate makes the simulated fan report IN_PROCESS, and Save is expected to come back
        // on while calibration runs.
        Ui.click(activity, R.id.calibrate);
        Ui.runUntil(save::isEnabled, 10000);
        assertEquals(SimulatedFan.IN_PROCESS, SimulatedFans.get(SimulatedFans.DC_ADDRESS).learnStatus);
        assertEquals(activity.getString(R.string.calibrating), calibrate.getText().toString());
        assertFalse(calibrate.isEnabled());

        // The calibration fails: back in the app, the screen offers it again.
        SimulatedFans.get(SimulatedFans.DC_ADDRESS).learnStatus = SimulatedFan.NOT_LEARNED;
        // Setting NOT_LEARNED directly also takes the fan out of IN_PROCESS, so it can no longer
        // turn LEARNED after its 3000 ms calibration time, and the re-read after coming back sees
        // a failed calibration.
        leaveAndComeBack();
        Ui.runUntil(calibrate::isEnabled, 10000);
        assertFalse(save.isEnabled());
    }

    @Test
    public void theSetupScreenCanBeLeftBeforeTheFanAnswers() {
        MainActivity activity = open();
        // A slow fan: the user leaves before it answers the screen's learn status request.
        SimulatedFans.get(SimulatedFans.DC_ADDRESS).answerMillis = 1000;
        Ui.tap(Ui.row(activity, SimulatedFans.DC_ADDRESS));
        Ui.waitFor(activity, DCFanSetupFragment.class);
        Ui.click(activity, R.id.cancel);
        Ui.waitFor(activity, FanListFragment.class);
        // Runs the app long enough for the one-second late answer to arrive after the screen is
        // gone; the test passes if nothing throws.
        Launcher.run(10000);
    }

    @Test
    public void theNameFieldIconLocatesTheFan() {
        MainActivity activity = open();
        Ui.tap(Ui.row(activity, SimulatedFans.DC_ADDRESS));
        Ui.waitFor(activity, DCFanSetupFragment.class);
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.DC_ADDRESS);

        // The simulated fan counts a blink only for a pin verification frame with the right pin
        // and the locate flag set, so one blink means exactly one such frame.
        Ui.tapRightEdge(activity.findViewById(R.id.fan_name));
        Ui.runUntil(() -> fan.blinks == 1, 10000);
    }
}
