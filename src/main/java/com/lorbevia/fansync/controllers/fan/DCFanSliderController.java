/*
 * Converts between slider progress on a 0 to 360 scale and what a DC fan takes: a numbered
 * FanSpeed step and light intensity percentages. Speed is linear, with step 31 at progress 360.
 * Every light method depends on isDimmable, which setDimmable sets: dimmable lights follow
 * progress, and others are only fully off or fully on.
 */
package com.lorbevia.fansync.controllers.fan;

import android.util.Log;

import com.lorbevia.fansync.models.FanSpeed;

public class DCFanSliderController {

    public static final int OFF = 0;
    public static final int LOW = 80;
    public static final int MEDIUM = 180;
    public static final int HIGH = 360;

    private int previousProgress= 0;
    private byte max = (byte) 15;
    private boolean isDimmable;
    private boolean isReversable;

    public void setDimmable(boolean dimmable) {
        isDimmable = dimmable;
    }

    public boolean getDimmable(){
        return isDimmable;
    }

    public void setReversable(boolean reversable) { isReversable = reversable; }


    //DC functions
    public int getSpeedSliderValue(FanSpeed speed) {
        // NATURAL_BREEZE is shown as THIRTY_ONE, which lands at progress 360.
        if (speed == FanSpeed.NATURAL_BREEZE) {
            speed = FanSpeed.THIRTY_ONE;
        }

        // Divides by the factor getFanSpeed multiplies by: step 31 gives 360, and step 4 gives
        // 46.45, rounded to 46.
        float sliderProgress = ((float)speed.getValue())/0.08611111f;

        return Math.round(sliderProgress);
    }

    public FanSpeed getFanSpeed(int progress) {
        // Progress 360 gives 31, and progress 40 gives 3.44, rounded to 3.
        byte speed = (byte) Math.round(progress * 0.08611111f);

        try {
            FanSpeed fanSpeed = FanSpeed.fromByte(speed);

            // Steps 0 to 3 read as OFF. With the rounding above, that covers progress up to 40,
            // since 41 gives 3.53, rounded to 4.
            if (fanSpeed.getValue() < 4){
                return FanSpeed.OFF;
            }

            return fanSpeed;
        } catch (Exception e) {
            Log.i("DCFanControl", e.getMessage());
            return FanSpeed.OFF;
        }
    }

    public String getFanDialText(int progress) {
        FanSpeed fanSpeed = getFanSpeed(progress);
        return String.valueOf(fanSpeed.getValue());
    }

    //uplight and downlight
    public byte getLightIntensity(int progress) {
        if (isDimmable) {
            // Multiplying by 0.2777778 (1/3.6) scales 0..360 to 0..100. Truncation turns progress
            // 1..3 into 0%, which still gives 20 below, as only progress 0 is off.
            int percent = (int) (progress * 0.2777778f);

            // Progress 180 gives 50 percent, then 50 × 0.8 + 20 = 60. Only progress 0 returns 0.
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

    /**
     * There is no 20 percent floor here: progress 180 gives 50, where getLightIntensity gives 60.
     */
    public byte getLightIntensityValueFromProgress(int progress) {
        if (isDimmable) {
            return (byte) (int) (progress * 0.2777778f);
        } else {
            if (progress > 180) {
                return 100;
            } else {
                return 0;
            }
        }
    }

    /**
     * Uses the same mapping as getLightSliderValueFromIntensity, but truncates instead of
     * rounding, so the result can come out one lower.
     */
    public int getLightDialValueFromIntensity(int intensity){
        float dialValue;
        if(intensity  >= 20){
            if(intensity == 20){
                dialValue  = 1;
            }else{
                dialValue  = ((intensity - 20)/0.8f)/( 0.2777778f);
            }
        }else{//less than 20%
            dialValue  = 0;

        }
            return (int)dialValue ;
    }

    /**
     * Below 50 gives OFF, 50 to 80 gives LOW, 81 to 180 gives MEDIUM, 181 to 360 gives HIGH, and
     * anything above 360 gives OFF again.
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
