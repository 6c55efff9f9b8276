/*
 * These tests check how the AC and DC slider controllers map slider values up to 360 onto fan
 * speeds and light intensities, and back again.
 */
package com.lorbevia.fansync.controllers.fan;

import com.lorbevia.fansync.models.FanSpeed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SliderControllersTest {

    @Test
    public void anACSliderGoesOffLowMediumHighAndItsLightsDimOnlyWhenDimmable() {
        FanSliderController slider = new FanSliderController();
        // The AC boundary between off and low lies between 49 and 50.
        assertEquals(FanSpeed.OFF, slider.getFanSpeed(49));
        assertEquals(FanSpeed.LOW, slider.getFanSpeed(50));
        assertEquals(FanSpeed.MED, slider.getFanSpeed(240));
        assertEquals(FanSpeed.HIGH, slider.getFanSpeed(360));
        assertEquals(240, slider.getSpeedSliderValue(FanSpeed.MED));

        // Lights that are not dimmable switch at half way: 181 turns them fully on and 180 turns
        // them off.
        assertEquals(100, slider.getLightIntensity(181));
        assertEquals(0, slider.getLightIntensity(180));
        slider.setDimmable(true);
        // Once dimmable, the same 180 gives 60 and maps back to 180.
        assertEquals(60, slider.getLightIntensity(180));
        assertEquals(100, slider.getLightIntensity(360));
        assertEquals(180, slider.getLightSliderValueFromIntensity(60));
        assertEquals(20, slider.getLightIntensity(slider.getLightSliderValueFromIntensity(20)));
        assertEquals(100, slider.getLightIntensityValueFromProgress(360));
    }

    @Test
    public void aDCSliderSpansSpeeds4To31AndItsLightsDim() {
        DCFanSliderController slider = new DCFanSliderController();
        // On the DC slider, 30 is still off while 46 is already speed four.
        assertEquals(FanSpeed.OFF, slider.getFanSpeed(30));
        assertEquals(FanSpeed.FOUR, slider.getFanSpeed(46));
        assertEquals(FanSpeed.THIRTY_ONE, slider.getFanSpeed(360));
        // Natural breeze takes the top of the slider, 360.
        assertEquals(360, slider.getSpeedSliderValue(FanSpeed.NATURAL_BREEZE));
        slider.setDimmable(true);
        assertEquals(20, slider.getLightIntensity(slider.getLightSliderValueFromIntensity(20)));
        // Half the slider, 180, gives half of 100.
        assertEquals(50, slider.getLightIntensityValueFromProgress(180));
    }
}
