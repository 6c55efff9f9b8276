/*
 * Connects to a fan over BLE through a BleGattClient2 and turns that client's listener events into
 * ConnectionCallback calls. A caller connects with an address and a callback, waits for
 * onConnected, then sends FanCommand bytes to WRITE_UUID. Replies arrive as notifications on
 * READ_UUID and reach onDataReady.
 */
package com.lorbevia.fansync.controllers.fan;

import android.content.Context;
import android.util.Log;

import com.lorbevia.fansync.models.FanCommand;

/**
 * API to communicate with the device over Bluetooth LE.
 */
public abstract class AbstractDeviceConnection implements BleGattConnectionListener {
    private static final String LOG_TAG = "AbstractDeviceConn";
    /**
     * Service UUID the client looks for during discovery; READ_UUID and WRITE_UUID must be
     * characteristics of that service.
     */
    public final static String DEVICE_UUID =
            "0000e000-0000-1000-8000-00805f9b34fb";
    public final static String WRITE_UUID =
            "0000e001-0000-1000-8000-00805f9b34fb";
    public final static String READ_UUID =
            "0000e002-0000-1000-8000-00805f9b34fb";

    protected Context mContext;
    public BleGattClient2 mBleGattConnection;
    private boolean mSendingCommand;
    private boolean mWaitingForResponse;

    protected ConnectionCallback mConnectionCallback;

    /**
     * Interface to let the caller know when connect/disconnect happens
     */
    public static interface ConnectionCallback {
        public void onConnected();
        public void onDataReady(byte[] bytes);
        public void onDisconnected();
    }

    public AbstractDeviceConnection(Context context) {
        mContext = context;
        mBleGattConnection = new BleGattClient2(mContext, DEVICE_UUID);
    }

    public void reset() {
    }

    /**
     * Keeps any callback set by an earlier connect; if none was set, events reach no one. A failed
     * initialize is silent here.
     */
    public void connect(String deviceAddress) {
        mBleGattConnection.setConnectionListener(this);
        if (mBleGattConnection.initialize()) {
            mBleGattConnection.connect(deviceAddress);
        }
    }

    /**
     * The callback is stored before connecting so that events from this attempt reach it. A failed
     * initialize only logs, and nothing further is reported.
     */
    public void connect(String deviceAddress, ConnectionCallback callback) {
        Log.d(LOG_TAG, "connect: Connecting...");
        mConnectionCallback = callback;
        mBleGattConnection.setConnectionListener(this);
        if (mBleGattConnection.initialize()) {
            mBleGattConnection.connect(deviceAddress);
        } else {
            Log.e(LOG_TAG, "connect: initialization error");
        }
    }

    public void disconnect() {
        mBleGattConnection.disconnect();
    }
    /**
     * Returns false when the client has no handle or is disconnected. True only means the write
     * was handed to the stack; any reply arrives later through onDataReady.
     */
    public boolean send(FanCommand fanCommand) {
        byte[] writeData = fanCommand.toByteArray();
        mSendingCommand = mBleGattConnection.writeCharacteristic(
                WRITE_UUID, writeData);
        return mSendingCommand;
    }

    /**
     * Automatically Called when the services have been discovered
     */
    @Override
    public void onServicesDiscovered() {
        // Notifications are enabled before onConnected, which follows once the fan has taken the
        // descriptor, so a command sent from inside that callback can still have its reply
        // delivered.
        mBleGattConnection.setCharacteristicNotification(READ_UUID);
    }

    @Override
    public void onDescriptorWritten() {
        if (null != mConnectionCallback){
            mConnectionCallback.onConnected();
        }
    }

    /**
     * Automatically Called when the response data from the fan is available
     */
    @Override
    public void onDataAvailable(byte[] data) {
        if (null != mConnectionCallback) {
            mConnectionCallback.onDataReady(data);
        }
    }

    /**
     * Automatically Called when the services have disconnected
     */
    @Override
    public void onServiceDisconnected() {
        if (null != mConnectionCallback){
            mConnectionCallback.onDisconnected();
        }
    }

    /**
     * Automatically Called when the services are connecting
     */
    @Override
    public void onServiceConnecting() {

    }
}
