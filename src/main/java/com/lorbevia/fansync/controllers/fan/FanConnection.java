/*
 * getInstance hands out one shared FanConnection and binds it to a fan, whose address and model
 * object every later command uses. Each public fan action builds a FanWriteCommand, and most also
 * log an analytics event. Speed, light intensity, timer, direction, home away and natural breeze
 * use NEITHER and keep the link open; getFanStatus takes its preference from the caller; the rest
 * use BOTH. sendBlockingCommand holds the class lock and mWaitObj while sendCommand connects or
 * reuses the link and installs callbacks for that one command. A reply is parsed into the fan, its
 * capability flags are reloaded from FanDAO, the StatusCallback hears the result, and the waiting
 * caller is woken; a disconnect or a failed send wakes it with an error instead.
 */
package com.lorbevia.fansync.controllers.fan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorbevia.fansync.FanSync;
import com.lorbevia.fansync.controllers.IFanController;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.models.FanWriteCommand;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Drives one fan over the GATT connection held by AbstractDeviceConnection. Every command here is
 * built from mFan and sent through sendBlockingCommand. As a result, calls run one at a time, and
 * each blocks until the fan answers, disconnects, or the wait times out.
 */
public class FanConnection extends AbstractDeviceConnection implements IFanController {

    public static final String LOG_TAG = FanConnection.class.getSimpleName();

    /**
     * This is the number of milliseconds for each wait() in sendBlockingCommand. A reply slower
     * than this is reported through onConnectionError.
     */
    public static final int COMMAND_RESPONSE_MAX_WAIT = 2000;
    /**
     * The callbacks read this after the send rather than a per-command copy. A later blocking
     * call waits for the pending response before changing it.
     */
    public int mConnectionPref = FanConnection.BOTH;

    /**
     * CONNECTONLY and BOTH open a new connection unless this fan's connection is already open.
     * DISCONNECTONLY and BOTH close it once a response arrives. NEITHER reuses an open connection
     * and leaves it open.
     */
    public static final int CONNECTONLY = 0;
    public static final int DISCONNECTONLY = 1;
    public static final int BOTH = 2;
    public static final int NEITHER = 3;

    private static Handler mFanConnectionHandler;
    private static FanSync mFanSync = new FanSync();

    private String mBluetoothAddress;
    private Fan mFan;

    /**
     * Raised just before each send and cleared by a reply, by a disconnect during the wait, or by
     * the timeout. It is volatile because the callbacks write it outside any synchronized block.
     */
    private volatile boolean mWaitingForCommandResult = false;
    /**
     * Only onDisconnected sets this, and only while a command waits. sendBlockingCommand reads and
     * clears it after the wait, so one disconnect fails one command.
     */
    private volatile boolean mConnectionErrorWhileWaitingForCommandResult = false;

    private static FanConnection SINGLETON = null;

    /**
     * Later calls overwrite the context on this object and on its GATT connection. A null fan
     * keeps the previously bound one, so commands rely on a fan bound by some earlier call.
     */
    public static synchronized FanConnection getInstance(Context context, Fan fan) {
        if (SINGLETON == null) {
            SINGLETON = new FanConnection(context);
        } else {
            SINGLETON.mContext = context;
            SINGLETON.mBleGattConnection.mContext = context;
        }

        if (fan != null) {
            SINGLETON.setFan(fan);
        }

        return SINGLETON;
    }

    /**
     * Creates a main-looper Handler and stores it in a static field, so each new instance replaces
     * it for all instances.
     */
    public FanConnection(Context context) {
        super(context);
        mFanConnectionHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The monitor shared by sendBlockingCommand's waits and the callbacks' notifies. Because only
     * one command runs at a time, each notify has a single waiter to wake.
     */
    private Object mWaitObj = new Object();

    /**
     * The address is kept separately because sendCommand compares it with the open connection and
     * onDataReady uses it as the FanDAO key.
     */
    private void setFan(Fan fan) {
        mBluetoothAddress = fan.getBluetoothAddress();
        mFan = fan;
    }

    /**
     * Blocks the calling thread until a reply, a disconnect or a timeout. On a reply,
     * statusCallback gets onStatusChanged. On a disconnect or a failed send, reset() runs and it
     * gets onConnectionError. On a timeout, it gets onConnectionError without a reset.
     */
    public void sendBlockingCommand(final FanCommand command, final StatusCallback statusCallback, int connectionPref, int delaywhenFinished) {
        // One command at a time, and getInstance waits for it, so no other caller changes the fan
        // or the preference before its reply.
        synchronized (FanConnection.class) {
            mConnectionPref = connectionPref;
            synchronized (mWaitObj) {
                // The flag is raised before sendCommand because the callbacks may clear it outside
                // the lock. Raising it after the send could overwrite a fast reply's clear and
                // leave the wait to run into the timeout.
                mWaitingForCommandResult = true;
                sendCommand(command, statusCallback);

                // This loops because wait() can return without a notify. The flag, not the
                // wake-up, decides whether the reply is in.
                while (mWaitingForCommandResult) {
                    try {
                        Log.d(LOG_TAG, "sendBlockingCommand Waiting for command result");

                        // Releases mWaitObj while waiting so the callbacks' synchronized blocks
                        // can run, and takes it back before returning.
                        mWaitObj.wait(COMMAND_RESPONSE_MAX_WAIT);

                        // A flag still raised means nothing cleared it, which is taken as the time
                        // limit passing. Lowering the flag ends the loop, and the error is
                        // reported here.
                        if (mWaitingForCommandResult) {
                            Log.e(LOG_TAG, "sendBlockingCommand Max command response wait time exceeded!");
                            mWaitingForCommandResult = false;

                            statusCallback.onConnectionError();
                        }
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }

                // Only onDisconnected sets this flag, so a timeout takes the other branch. The
                // flag is cleared before the callback so the next command starts without a stale
                // error.
                if (mConnectionErrorWhileWaitingForCommandResult) {
                    Log.d(LOG_TAG, "sendBlockingCommand Connection error while waiting for command response");
                    reset();
                    mConnectionErrorWhileWaitingForCommandResult = false;

                    statusCallback.onConnectionError();
                } else {
                    Log.d(LOG_TAG, "sendBlockingCommand Finished waiting for command response");

                    // Runs after a reply and also after a timeout; a disconnect skips the delay.
                    if (delaywhenFinished > 0) {
                        try {
                            Log.d(LOG_TAG, "sendBlockingCommand Delay...");
                            // wait() serves as a pause that releases mWaitObj. A late notify from
                            // a callback can end it early.
                            mWaitObj.wait(delaywhenFinished);
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void sendCommand(final FanCommand command, final StatusCallback statusCallback) {
        Log.i(LOG_TAG, "sendCommand: Sending command");

        // A fresh set of callbacks is made for each command and captures that command and
        // statusCallback, so each reply goes to the caller waiting for it.
        AbstractDeviceConnection.ConnectionCallback connectionCallback = new AbstractDeviceConnection.ConnectionCallback() {
            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "onDisconnected()");
                // Only a disconnect during the wait counts. Both flags are set before the notify
                // so that the woken waiter takes the error branch.
                if (mWaitingForCommandResult) {
                    mWaitingForCommandResult = false;
                    mConnectionErrorWhileWaitingForCommandResult = true;

                    synchronized (mWaitObj) {
                        Log.d(LOG_TAG, "onDisconnected Notifying wait object");
                        mWaitObj.notify();
                    }
                }
            }

            @Override
            public void onConnected() {
                // A false result from send is handled as a disconnect, so the waiter wakes with an
                // error at once instead of after the time limit.
                if (!send(command)) {
                    Log.e(LOG_TAG, "sendCommand: Send command failed, calling onDisconnected");
                    onDisconnected();
                }
            }

            @Override
            public void onDataReady(byte[] data) {
                // Close the connection after the response unless it should be kept open
                if (mConnectionPref == DISCONNECTONLY || mConnectionPref == BOTH) {
                    // The response has arrived, so the disconnect below is no connection error
                    // even if its callback comes before the notify further down.
                    mWaitingForCommandResult = false;
                    disconnect();
                }

                Log.d(LOG_TAG, "onDataReady Received command response");

                try {
                    // consume parses the reply into mFan. The reversable, dimmable and light flags
                    // are then reloaded from FanDAO by address on every reply.
                    mFan.consume(data);

                    FanDAO dao = new FanDAO(mContext);

                    mFan.setIsReversable(dao.isReversable(mBluetoothAddress));
                    mFan.setIsDimmable(dao.isLightDimmable(mBluetoothAddress));
                    mFan.setHasLight(dao.hasLight(mBluetoothAddress));
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                // This runs before the notify, so the caller blocked in sendBlockingCommand is
                // still waiting while the callback runs.
                statusCallback.onStatusChanged(mFan);

                synchronized (mWaitObj) {
                    Log.d(LOG_TAG, "onDataReady mWaitObj.notify()");
                    // The flag is lowered again here for CONNECTONLY and NEITHER, which skip the
                    // early clear above.
                    mWaitingForCommandResult = false;
                    mWaitObj.notify();
                }

                Log.d(LOG_TAG, "onDataReady On data ready finished");
            }
        };

        // Connecting only, or connecting and then disconnecting, starts a new connection unless
        // this fan's connection is still open; the other preferences use that open connection.
        // An open connection to another fan is never written to.
        boolean openForThisFan = mBleGattConnection.mConnectionState == BleGattClient2.STATE_CONNECTED
                && mBleGattConnection.mBluetoothDeviceAddress.equals(mBluetoothAddress);
        if ((mConnectionPref == CONNECTONLY || mConnectionPref == BOTH) && !openForThisFan) {
            connect(mBluetoothAddress, connectionCallback);
        } else {
            if (openForThisFan) {
                Log.d(LOG_TAG, "sendCommand: We already have a connection.");
                // The reply is reported to this command's callbacks, not to the ones of the
                // command that opened the connection.
                mConnectionCallback = connectionCallback;

                // Runs on the caller's thread while it still holds mWaitObj, so the command is
                // written before the wait starts. The reply's notify then has to wait until wait()
                // releases the lock.
                connectionCallback.onConnected();
            } else {
                Log.d(LOG_TAG, "sendCommand: We DO NOT already have a connection.");

                // DISCONNECTONLY and NEITHER still connect when no link to this fan is open, so
                // the command is sent under every preference.
                connect(mBluetoothAddress, connectionCallback);
            }
        }
    }

    @Override
    public void getFanStatus(Fan fan, StatusCallback callback, int connectionPreference) {
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.GET_FAN_STATUS, mFan);
        sendBlockingCommand(command, callback, connectionPreference, 0);
    }

    @Override
    public void updateFan(Fan fan, StatusCallback callback) {
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void setTo(FanSpeed fanSpeed, int uplightIntensity, int downlightIntensity, StatusCallback callback) {
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setFanSpeed(fanSpeed);
        command.setUplight(uplightIntensity);
        command.setDownlight(downlightIntensity);
        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void setFanSpeed(FanSpeed fanSpeed, StatusCallback callback) {
        // Each tracked action sets the screen name on the shared Tracker before sending its event,
        // and the Tracker keeps that name for later hits.
        Log.i(LOG_TAG, "setting fan speed: " + fanSpeed.name());

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Fan Speed")
                .setLabel(fanSpeed.toString())
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setFanSpeed(fanSpeed);
        // NEITHER reuses an open link to this fan and leaves it open, so a run of speed changes
        // shares one connection.
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setWalkAway(StatusCallback callback){
        Log.i(LOG_TAG, "setting walk away ");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Downlight")
                .setLabel(" + 102")
                .setValue(1) //eventValue
                .build());

        // Downlight 100 with timer 1. setSafeExit sends the same pair for fan types other than
        // DC_STANDARD and DC_PREMIUM.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setDownlight(100);
        command.setTimer(1);
        sendBlockingCommand(command, callback, BOTH, 0);
    };

    @Override
    public void setSafeExit(StatusCallback callback) {
        Log.i(LOG_TAG, "setting safe exit");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Downlight")
                .setLabel(" + 102")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);

        // Only these two DC types take the dedicated safe-exit setting; every other type gets the
        // walk-away pair below.
        if (mFan.getFanType() == FanType.DC_STANDARD || mFan.getFanType() == FanType.DC_PREMIUM) {
            command.setSafeExit();
        } else {
            command.setDownlight(100);
            command.setTimer(1);
        }

        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void setDownlightIntensity(byte intensity, StatusCallback callback) {
        Log.i(LOG_TAG, "setting downlight intensity: " + intensity);

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Downlight")
                .setLabel("" + intensity)
                .setValue(1) //eventValue
                .build());

        // Only the downlight is set on the command, and NEITHER keeps the link open for the next
        // change.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setDownlight(intensity);
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setUplightIntensity(byte intensity, StatusCallback callback) {
        Log.i(LOG_TAG, "setting uplight intensity " + intensity);

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Uplight")
                .setLabel("" + intensity)
                .setValue(1) //eventValue
                .build());

        // Works like setDownlightIntensity, but for the uplight.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setUplight(intensity);
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setTimer(int progress, StatusCallback callback) {
        Log.i(LOG_TAG, "setting timer: " + progress);

        // No analytics event is logged for the timer, and progress goes to the command unchanged.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setTimer(progress);
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setDirectionForward(StatusCallback callback) {
        Log.i(LOG_TAG, "setting direction forward");

        //tracking
        Tracker t = FanSync.tracker;
        // All three direction methods log the same Reverse action, with no label that tells them
        // apart.
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Reverse")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setDirectionForward();
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setDirectionReverse(StatusCallback callback) {
        Log.i(LOG_TAG, "setting direction reverse");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Reverse")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setDirectionReverse();
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void toggleDirection(StatusCallback callback) {
        Log.i(LOG_TAG, "toggling direction");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Reverse")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.toggleDirection();
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setHomeAway(StatusCallback callback) {
        Log.i(LOG_TAG, "setting home away");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Downlight")
                .setLabel(" + 101")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setHomeAway();
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void turnNaturalBreezeOn(StatusCallback callback) {
        Log.i(LOG_TAG, "setting natural breeze");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Fan Speed")
                .setLabel(" + 64")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, mFan);
        command.setNaturalBreeze();
        sendBlockingCommand(command, callback, NEITHER, 0);
    }

    @Override
    public void setLearn(boolean isSmartControl, StatusCallback callback) {
        Log.i(LOG_TAG, "setting learn, is 16bit: " + isSmartControl);

        // The label records the bit width named in the log line: 16 for smart control, otherwise
        // 4.
        String label = isSmartControl ? "16" : "4";

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Learn")
                .setLabel(label)
                .setValue(1) //eventValue
                .build());

        // Learn and both dim-status changes use the CV80 command type, and in this class they
        // always connect and disconnect around the send.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_CV80_STATUS, mFan);
        command.setLearn(isSmartControl);
        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void setDownlightDimStatus(boolean dimStatus, StatusCallback callback) {
        Log.i(LOG_TAG, "setting setDownlightDimStatus: " + dimStatus);

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Downlight")
                .setLabel("Dim")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_CV80_STATUS, mFan);
        command.setDownlightDimStatus(dimStatus);
        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void setUplightDimStatus(boolean dimStatus, StatusCallback callback) {
        Log.i(LOG_TAG, "setting uplight dim status: " + dimStatus);

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Control");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Control")
                .setAction("Uplight")
                .setLabel("Dim")
                .setValue(1) //eventValue
                .build());

        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_CV80_STATUS, mFan);
        command.setUplightDimStatus(dimStatus);
        sendBlockingCommand(command, callback, BOTH, 0);
    }

    @Override
    public void calibrateDCFan(StatusCallback callback) {
        Log.i(LOG_TAG, "Calibrating dc fan");

        //tracking
        Tracker t = FanSync.tracker;
        t.setScreenName("Fan Setup");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Setup")
                .setAction("Calibrate")
                .setValue(1) //eventValue
                .build());

        // Calibration is sent with speed ONE set on the command, connecting and disconnecting
        // around it.
        FanCommand command = new FanWriteCommand(FanCommand.CommandType.CALIBRATE_DC_FAN, mFan);
        command.setFanSpeed(FanSpeed.ONE);
        sendBlockingCommand(command, callback, BOTH, 0);
    }


}
