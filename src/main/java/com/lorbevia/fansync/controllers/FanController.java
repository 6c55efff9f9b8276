/*
 * Forwards fan commands from callers to a FanConnection and, when run as a broadcast receiver,
 * refreshes a saved favourite fan. Every command method looks up FanConnection.getInstance with
 * the stored context and the fan last given to updateFan, then hands its arguments and callback on
 * unchanged, so updateFan must come before any command. onReceive works only from the broadcast's
 * own context: it loads the named favourite, pauses scanning, updates that fan, and resumes
 * scanning whether the update succeeds or fails.
 */
package com.lorbevia.fansync.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.vos.FanVo;

public class FanController extends BroadcastReceiver implements IFanController
{
    private static final String LOG_TAG = FanController.class.getSimpleName();

    /**
     * Set only by the two-argument constructor; the empty constructor leaves it null, so command
     * methods on such an instance pass a null context to getInstance.
     */
    private Context mContext;
    private String mBluetoothAddress;

    /**
     * Fan handed to every FanConnection lookup; it is null until updateFan or getFanStatus stores
     * one.
     */
    private Fan mFan;

    /**
     * Leaves context, address and fan null; onReceive reads only its own parameters, so this is
     * enough for the receiver path.
     */
    public FanController()
    {
        // Empty constructor for making BroadcastReceiver object.
    }

    /**
     * Creates a controller for the given context and bluetooth address. The Fan object is
     * supplied later through updateFan.
     * @param context
     * @param address
     */
    public FanController(Context context, String address)
    {
        mContext = context;
        mBluetoothAddress = address;
    }

    /**
     * Only stores the fan; the callback is ignored and nothing is sent, so no status callback
     * fires from here.
     */
    @Override
    public void updateFan(Fan fan, final StatusCallback callback)
    {
        this.mFan = fan;
    }

    @Override
    public void calibrateDCFan(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).calibrateDCFan(callback);
    }

    @Override
    public void setWalkAway(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setWalkAway(callback);
    }


    /**
     * The light intensities are ints here while the single-light setters take bytes; the values
     * pass through with no range check in this class.
     */
    @Override
    public void setTo(FanSpeed fanSpeed, int uplightIntensity, int downlightIntensity, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setTo(fanSpeed, uplightIntensity, downlightIntensity, callback);
    }


    @Override
    public void setFanSpeed(FanSpeed fanSpeed, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setFanSpeed(fanSpeed, callback);
    }

    @Override
    public void setDownlightIntensity(byte intensity, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setDownlightIntensity(intensity, callback);
    }

    @Override
    public void setUplightIntensity(byte intensity, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setUplightIntensity(intensity, callback);
    }

    @Override
    public void setTimer(int timerState, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setTimer(timerState, callback);
    }

    @Override
    public void setDirectionForward(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setDirectionForward(callback);
    }

    @Override
    public void setDirectionReverse(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setDirectionReverse(callback);
    }

    @Override
    public void toggleDirection(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).toggleDirection(callback);
    }

    @Override
    public void setHomeAway(StatusCallback callback)
    {
        Log.d(LOG_TAG, "setHomeAway");
        FanConnection.getInstance(mContext, mFan).setHomeAway(callback);
    }


    @Override
    public void turnNaturalBreezeOn(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).turnNaturalBreezeOn(callback);
    }


    @Override
    public void setSafeExit(StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setSafeExit(callback);
    }



    @Override
    public void setLearn(boolean learnState, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setLearn(learnState, callback);
    }

    @Override
    public void setDownlightDimStatus(boolean downlightDimState, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setDownlightDimStatus(downlightDimState, callback);
    }

    @Override
    public void setUplightDimStatus(boolean uplightDimState, StatusCallback callback)
    {
        FanConnection.getInstance(mContext, mFan).setUplightDimStatus(uplightDimState, callback);
    }


    @Override
    public void getFanStatus(Fan fan, StatusCallback callback, int connectionPreference)
    {
        // Stores the fan first so the getInstance lookup below uses it; later commands keep using
        // this same fan until updateFan is called again.
        updateFan(fan, null);
        FanConnection.getInstance(mContext, mFan).getFanStatus(fan, callback, connectionPreference);
    }



    /**
     * Looks up the favourite named in the intent's "fav_name" extra, pauses scanning,
     * refreshes the fan and resumes scanning afterwards.
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // A missing extra gives null, which is passed straight to the lookup.
        String favName = intent.getStringExtra("fav_name");
        FavDAO dao = new FavDAO(context);
        FanVo favFanVo = dao.getFanForName(favName);

        // The fan is built from the stored Bluetooth address and then filled from the stored
        // record through consume.
        final Fan fav = new Fan(favFanVo.getBluetoothAddress());
        fav.consume(favFanVo);

        // Nothing touches the connection until the director reports the pause, so the update
        // starts only after scanning is paused.
        FanScanningDirector.getInstance(context, true).pauseScanningImmediate(new BleScanner.ScanPausedCallback() {
            @Override
            public void onScanPaused() {
                Log.d("fav", "scan paused");
                FanConnection connection = FanConnection.getInstance(context, fav);
                // A null fan is passed along with the callback; that callback alone decides when
                // scanning resumes.
                connection.updateFan(null, new StatusCallback() {
                    @Override
                    public void onStatusChanged(Fan fan) {
                        Log.d("fav", "success!!");
                        FanScanningDirector director = FanScanningDirector.getInstance(context, true);
                        // Resumes on success; the resumed callback only logs.
                        director.resumeScan(new BleScanner.ScanResumedCallback() {
                            @Override
                            public void onScanResumed() {

                                Log.d("fav", "scan resumed");
                            }
                        });
                    }
                    @Override
                    public void onConnectionError() {
                        Log.d("fav", "error!!");
                        FanScanningDirector director = FanScanningDirector.getInstance(context, true);
                        // Resumes on error too, so a failed update does not leave scanning paused.
                        director.resumeScan(new BleScanner.ScanResumedCallback() {
                            @Override
                            public void onScanResumed() {
                                Log.d("fav", "scan resumed");
                            }
                        });
                    }
                });
            }
        });
    }
}
