/*
 * These tests open each control screen by tapping a simulated fan's row. They drive the screen
 * through Ui and check what the simulated fan received, and that the screen follows changes made
 * on the fan itself. Some tests also go back to the list and check, after the next scan, whether
 * each row's icon1 shows the fan running. One test holds a status read on a slow fan while another
 * fan's screen opens, to check that commands still go only to the fan on screen.
 */
package com.lorbevia.fansync.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.Ui;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFan;
import com.lorbevia.fansync.simulator.SimulatedFans;
import com.lorbevia.fansync.vos.FanVo;
import com.lorbevia.fansync.widgets.DialView;
import com.lorbevia.fansync.widgets.Slider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ControlFragmentsTest extends AppTestCase {

    private MainActivity openControl(String address, FanType type, Class<?> screen) {
        // The fan is stored before the app opens, so the first scan lists it as a known fan with
        // every feature flag true.
        new FanDAO(RuntimeEnvironment.getApplication()).insert("Fan " + type, address, type, true, true, true, true);
        MainActivity activity = open();
        Ui.tap(Ui.row(activity, address));
        // The test waits up to 20 s for the control screen, then gives it 1 s more to read the fan
        // before any input.
        Ui.runUntil(() -> screen.isInstance(Ui.shown(activity)), 20000);
        Launcher.run(1000);
        return activity;
    }

    @Test
    public void anACFanTakesSpeedTimerLightsAndReverseAndTheScreenFollowsIt() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        MainActivity activity = openControl(fan.address, FanType.AC_PREMIUM, ACFanControlFragment.class);

        // A 1000 px drag runs past the end of each slider and pins it at its maximum: speed 3, 360
        // minutes, lights at 100.
        Ui.drag(activity.findViewById(R.id.speed_slider), 1000);
        Ui.runUntil(() -> fan.speed == 3, 10000);
        Ui.drag(activity.findViewById(R.id.timer_slider), 1000);
        Ui.runUntil(() -> fan.minutes == 360, 10000);
        Ui.drag(activity.findViewById(R.id.uplight_slider), 1000);
        Ui.runUntil(() -> fan.uplight == 100, 10000);
        Ui.drag(activity.findViewById(R.id.downlight_slider), 1000);
        Ui.runUntil(() -> fan.downlight == 100, 10000);
        Ui.click(activity, R.id.reverse);
        Ui.runUntil(() -> fan.direction == 1, 10000);

        // The speed is changed on the fan behind the app's back. It should show on the dial as
        // 240, the MED slider value in SliderControllersTest.
        fan.speed = 2;
        DialView speedDial = activity.findViewById(R.id.speed_dial);
        Ui.runUntil(() -> speedDial.getValue() == 240, 20000);
    }

    @Test
    public void aCalibratedDCFanTakesSpeedDirectionBreezeAndHomeAway() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.DC_ADDRESS);
        // This run uses a DC fan already marked as learned.
        fan.learnStatus = SimulatedFan.LEARNED;
        MainActivity activity = openControl(fan.address, FanType.DC_PREMIUM, DCFanControlFragment.class);

        Ui.drag(activity.findViewById(R.id.speed_slider), 1000);
        // The DC maximum is speed 31, not 3.
        Ui.runUntil(() -> fan.speed == 31, 10000);
        Ui.drag(activity.findViewById(R.id.timer_slider), 1000);
        Ui.runUntil(() -> fan.minutes == 360, 10000);
        Ui.click(activity, R.id.reverse);
        Ui.runUntil(() -> fan.direction == 1, 10000);
        // Turned forward by its remote: once a poll has read that, a tap reverses it again.
        int frames = fan.received.size();
        fan.direction = 0;
        Ui.runUntil(() -> fan.received.size() > frames, 20000);
        Ui.click(activity, R.id.reverse);
        Ui.runUntil(() -> fan.direction == 1, 10000);
        Ui.click(activity, R.id.natural_breeze);
        Ui.runUntil(() -> fan.speed == 0x40, 10000);
        Ui.click(activity, R.id.home_shield);
        Ui.runUntil(() -> fan.downlight == 101, 10000);
    }

    @Test
    public void aCV80FanLearnsDimsAndTakesItsSpeeds() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.CV80_ADDRESS);
        MainActivity activity = openControl(fan.address, FanType.CV80, CV80FanControlFragment.class);

        Ui.click(activity, R.id.button_speed_2);
        Ui.runUntil(() -> fan.speed == 2, 10000);
        Ui.click(activity, R.id.button_learn);
        // The latest dialog is the learn prompt, and its positive button confirms it.
        AlertDialog learn = (AlertDialog) ShadowDialog.getLatestDialog();
        learn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until the fan holds a CV80 control array whose fourth entry is 1.
        Ui.runUntil(() -> fan.cv80Control != null && fan.cv80Control[3] == 1, 10000);

        // The downlight is set on the fan itself before the long press.
        fan.downlight = 75;
        Ui.longPress(activity.findViewById(R.id.button_downlight));
        Ui.runUntil(() -> fan.cv80Control[2] == 1, 10000);
        // Dimming left the downlight at 75: a tap turns it off.
        Ui.tap(activity.findViewById(R.id.button_downlight));
        Ui.runUntil(() -> fan.downlight == 32, 10000);

        Ui.tap(activity.findViewById(R.id.button_uplight));
        Ui.runUntil(() -> fan.uplight == 50, 10000);
        // The downlight is off, the uplight on: a tap turns the uplight off.
        Ui.tap(activity.findViewById(R.id.button_uplight));
        Ui.runUntil(() -> fan.uplight == 32, 10000);
        Ui.click(activity, R.id.button_speed_4);
        Ui.runUntil(() -> fan.speed == 4, 10000);
        Ui.click(activity, R.id.button_fan_off);
        Ui.runUntil(() -> fan.speed == 0, 10000);
        Ui.click(activity, R.id.button_fan_direction);
        Ui.runUntil(() -> fan.direction == 1, 10000);
    }

    @Test
    public void afterTheCV80ScreenIsLeftTheNextScanReadsTheOtherFans() {
        SimulatedFan hall = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        hall.speed = 2;
        SimulatedFan porch = SimulatedFans.get(SimulatedFans.CV80_ADDRESS);
        MainActivity activity = openControl(porch.address, FanType.CV80, CV80FanControlFragment.class);
        Ui.click(activity, R.id.button_speed_3);
        Ui.runUntil(() -> porch.speed == 3, 10000);

        // The click on back is done through awaitScan. The hall row's icon must then show, because
        // hall was left at speed 2 and was never touched by this screen.
        Launcher.awaitScan(activity, () -> Ui.click(activity, R.id.back));
        assertEquals(View.VISIBLE, Ui.row(activity, hall.address).findViewById(R.id.icon1).getVisibility());
    }

    @Test
    public void aControlScreenOpenedWhileTheStatusReadWaitsForAnotherFanDrivesItsOwnFan() {
        SimulatedFans.clear();
        // Only these two fans are in range, and both are not learned.
        SimulatedFan porch = SimulatedFans.add(new SimulatedFan(SimulatedFans.CV80_ADDRESS, SimulatedFan.CV80, SimulatedFan.NOT_LEARNED));
        SimulatedFan hall = SimulatedFans.add(new SimulatedFan(SimulatedFans.AC_ADDRESS, SimulatedFan.AC_PREMIUM, SimulatedFan.NOT_LEARNED));
        hall.speed = 2;
        // Hall is stored here, and Porch is stored by openControl.
        new FanDAO(RuntimeEnvironment.getApplication()).insert("Hall", hall.address, FanType.AC_PREMIUM, true, true, true, true);
        MainActivity activity = openControl(porch.address, FanType.CV80, CV80FanControlFragment.class);
        Ui.click(activity, R.id.button_speed_3);
        Ui.runUntil(() -> porch.speed == 3, 10000);
        Launcher.awaitScan(activity, () -> Ui.click(activity, R.id.back));

        // Porch answers slowly, so the status read that follows the refresh still waits for it
        // when Hall's screen opens.
        porch.answerMillis = 1500;
        AtomicReference<String> reading = new AtomicReference<>();
        // This is the same director the activity uses. The observer records the address whose
        // status read has just started.
        FanScanningDirector.getInstance(activity, false).addObserver(new FanScanningDirector.ObserverAdapter() {
            @Override
            public void onStatusPreFinsished() {
            }

            @Override
            public void onStatusRetrievalStarted(String address) {
                reading.set(address);
            }
        });
        Ui.menu(activity, R.id.refresh);
        // The test proceeds only once the read has reached Porch.
        Ui.runUntil(() -> porch.address.equals(reading.get()), 20000);
        Ui.tap(Ui.row(activity, hall.address));
        Ui.waitFor(activity, ACFanControlFragment.class);
        DialView speedDial = activity.findViewById(R.id.speed_dial);
        Ui.runUntil(() -> speedDial.getValue() == 240, 20000);
        Ui.click(activity, R.id.reverse);
        Ui.runUntil(() -> hall.direction == 1, 10000);
        // Porch's direction stays 0, which shows that the reverse went only to Hall.
        assertEquals(0, porch.direction);

        // Both stopped by their remotes: the next status read shows it.
        hall.speed = 0;
        porch.speed = 0;
        Launcher.awaitScan(activity, () -> Ui.click(activity, R.id.back));
        // The status read after going back sees both fans stopped, so neither row shows icon1.
        assertNotEquals(View.VISIBLE, Ui.row(activity, hall.address).findViewById(R.id.icon1).getVisibility());
        assertNotEquals(View.VISIBLE, Ui.row(activity, porch.address).findViewById(R.id.icon1).getVisibility());
    }

    @Test
    public void aFavouriteIsSavedFromAControlScreen() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        fan.speed = 2;
        fan.downlight = 60;
        MainActivity activity = openControl(fan.address, FanType.AC_PREMIUM, ACFanControlFragment.class);

        Ui.click(activity, R.id.favorites);
        Ui.waitFor(activity, FavoritesFragment.class);
        // Saving with an empty name puts the name_required error on the field instead of leaving
        // the screen.
        Ui.click(activity, R.id.save);
        EditText name = activity.findViewById(R.id.favorites_name);
        assertEquals(activity.getString(R.string.name_required), String.valueOf(name.getError()));

        name.setText("Evening");
        Ui.click(activity, R.id.save);
        // A successful save returns to the AC control screen that opened the favourites screen.
        Ui.waitFor(activity, ACFanControlFragment.class);
        List<FanVo> favourites = new FavDAO(activity).getFor(fan.address);
        assertEquals(1, favourites.size());
        assertEquals("Evening", favourites.get(0).getName());
        // The favourite keeps the downlight of 60 that was set on the fan before the screen
        // opened.
        assertEquals(60, favourites.get(0).getDownlightIntensity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onADenseScreenARunningFanShowsAtOnceWithTheDialTextFillingTheDial() {
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        fan.speed = 2;
        MainActivity activity = openControl(fan.address, FanType.AC_PREMIUM, ACFanControlFragment.class);
        assertEquals(240, ((Slider) activity.findViewById(R.id.speed_slider)).getProgress(), 1);

        DialView dial = activity.findViewById(R.id.speed_dial);
        Bitmap shot = Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(shot));
        // Every pixel exactly in the text colour moves the span: top keeps the first such row and
        // bottom the last.
        int textColor = activity.getResources().getColor(R.color.text_dark), top = -1, bottom = -1;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getPixel(x, y) == textColor) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        // The text must be taller than a third of the dial. For a 300 px dial, the text must span
        // more than 100 rows.
        assertTrue("text " + (bottom - top) + " px high in a dial of " + dial.getHeight(), bottom - top > dial.getHeight() / 3);
    }
}
