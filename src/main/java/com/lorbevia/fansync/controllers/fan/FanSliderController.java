/*
 * Converts between slider progress on a 0 to 360 scale and a four-step FanSpeed (OFF, LOW, MED,
 * HIGH), plus light intensity percentages. The speeds sit at stops 0, 120, 240 and 360. Calling
 * getFanSpeed and then getSpeedSliderValue(FanSpeed) lands on the same stop as
 * getSpeedSliderValue(int): progress 100 becomes LOW and then 120 either way. The light methods
 * depend on isDimmable, which setDimmable sets.
 */
package com.lorbevia.fansync.controllers.fan;

import com.lorbevia.fansync.models.FanSpeed;

/**
 * This class handles the conversion of the mixed values of slider progress values we pass around
 * into actual meaningful values.
 */
public class FanSliderController {

    public static final int OFF = 0;
    public static final int LOW = 120;
    public static final int MEDIUM = 240;
    public static final int HIGH = 360;

    private boolean isDimmable;
    private boolean isReversable;

    private int previousProgress= 0;
    private byte max = (byte) 15;

    public void setDimmable(boolean dimmable) {
        isDimmable = dimmable;
    }

    public boolean getDimmable(){
        return isDimmable;
    }

    public void setReversable(boolean reversable) { isReversable = reversable; }

    /** Converts a FanSpeed
     * to its slider progress value
     */
    public int getSpeedSliderValue(FanSpeed speed) {

        // Any other FanSpeed constant, numbered speeds included, falls through to OFF. A null
        // speed throws at the switch.
        switch (speed) {
            case OFF:
                return OFF;
            case LOW:
                return LOW;
            case MED:
                return MEDIUM;
            case HIGH:
                return HIGH;
        }

        return OFF;
    }

    public FanSpeed getFanSpeed(int progress) {
        // Below 50 is OFF, 50 to 120 is LOW, 121 to 240 is MED, 241 to 360 is HIGH, and anything
        // above 360 reads as OFF.
        if (progress < 50) {
            return FanSpeed.OFF;
        } else if (progress <= LOW) {
            return FanSpeed.LOW;
        } else if(progress <= MEDIUM) {
            return FanSpeed.MED;
        } else if (progress <= HIGH) {
            return FanSpeed.HIGH;
        } else {
            return FanSpeed.OFF;
        }
    }

    public String getFanDialText(int progress) {
        FanSpeed fanSpeed = getFanSpeed(progress);
        // Shows the constant's name, such as MED, not a number.
        return fanSpeed.name();
    }

    public byte getLightIntensity(int progress) {
        if (isDimmable) {
            // Truncates to a whole percent: progress 3 gives 0.83, so 0, yet the result below is
            // still 20 because only progress 0 is off. Progress 360 gives 100, then 100 × 0.8 + 20
            // = 100.
            int percent = (int) (progress * 0.2777778f);

            return (byte) ((progress == 0)?progress:(int)((percent * 0.8f) + 20.0f));
        } else {
            if (progress > 180) {
                return 100;
            } else {
                return 0;
            }
        }
    }

    public int getLightSliderValueFromProgress(int progress) {
        if (isDimmable) {
            // Dimmable progress passes through unchanged; otherwise it snaps to 0 or 360 at the
            // same 180 threshold.
            return progress;
        } else {
            if (progress > 180) {
                return 360;
            } else {
                return 0;
            }
        }
    }

    //value between zero and 360
    public int getLightSliderValueFromIntensity(int intensity){
        float sliderValue;
        if(intensity  >= 20){
            if(intensity == 20){
                sliderValue  = 1;
            }else{
                sliderValue  = ((intensity - 20)/0.8f)/( 0.2777778f);
            }
        }else{//less than 20%
            sliderValue  = 0;

        }
        return Math.round(sliderValue);
    }

    public byte getLightIntensityValueFromProgress(int progress) {
        if (isDimmable) {
            // Plain percent with no floor: progress 360 gives 100, and 180 gives 50.
            return (byte) (int) (progress * 0.2777778f);
        } else {
            if (progress > 180) {
                return 100;
            } else {
                return 0;
            }
        }
    }

    public int getLightDialValueFromIntensity(int intensity){
        float dialValue;
        if(intensity  >= 20){
            if(intensity == 20){
                dialValue  = 1;
            }else{
                // Same as the slider mapping, but truncated, so it can be one below the rounded
                // value.
                dialValue  = ((intensity - 20)/0.8f)/( 0.2777778f);
            }
        }else{//less than 20%
            dialValue  = 0;

        }
            return (int)dialValue ;
    }

    /**
     * Uses the same thresholds as getFanSpeed but returns the stop instead of the speed.
     */
    public int getSpeedSliderValue(int progress) {
        if(progress < 50){
            return OFF;
        }else if (progress <= LOW){
            return LOW;
        }else if(progress <= MEDIUM){
            return MEDIUM;
        }else if(progress <= HIGH){
            return HIGH;
        }
        return OFF;
    }

}
