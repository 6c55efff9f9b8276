/*
 * Declares the fan commands a controller offers, each reporting its outcome through
 * StatusCallback, whose two methods separate a new fan state from a connection failure.
 */
package com.lorbevia.fansync.controllers;

import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanSpeed;

public interface IFanController
{
    /**
     * onStatusChanged carries the updated Fan; onConnectionError carries nothing, so callers learn
     * only that the link failed.
     */
    public interface StatusCallback
    {
        public void onStatusChanged(Fan fan);
        public void onConnectionError();
    }

    /**
     * FanController's version only stores the fan and never calls the callback.
     */
    public void updateFan(Fan fan, StatusCallback callback);

    public void calibrateDCFan(StatusCallback callback);

    public void setWalkAway(StatusCallback callback);

    /**
     * Light intensities are ints here but bytes in the single-light setters below.
     */
    public void setTo(FanSpeed fanSpeed, int uplightIntensity, int downlightIntensity, StatusCallback callback);

    public void setFanSpeed(FanSpeed fanSpeed, StatusCallback callback);

    public void setDownlightIntensity(byte intensity, StatusCallback callback);

    public void setUplightIntensity(byte intensity, StatusCallback callback);

    public void setTimer(int timerState, StatusCallback callback);

    public void setDirectionForward(StatusCallback callback);

    public void setDirectionReverse(StatusCallback callback);

    public void toggleDirection(StatusCallback callback);

    public void setHomeAway(StatusCallback callback);

    public void turnNaturalBreezeOn(StatusCallback callback);

    public void setSafeExit(StatusCallback callback);

    public void setLearn(boolean learnState, StatusCallback callback);

    public void setDownlightDimStatus(boolean downlightDimState, StatusCallback callback);

    public void setUplightDimStatus(boolean uplightDimState, StatusCallback callback);

    /**
     * connectionPreference is handed on to the connection as given.
     */
    public void getFanStatus(Fan fan, StatusCallback callback, int connectionPreference);

}
