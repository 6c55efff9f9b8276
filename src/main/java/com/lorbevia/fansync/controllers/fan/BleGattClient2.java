/*
 * Manages one BLE GATT connection to a device that offers the service named at construction, and
 * reports events to a BleGattConnectionListener. Call initialize, set the listener, then connect.
 * connect accepts only from the DISCONNECTED state, and the stack's callbacks drive
 * mConnectionState through connecting, connected and back. A connected event triggers service
 * discovery, which caches the matching service's characteristics for getCharacteristic,
 * setCharacteristicNotification and writeCharacteristic. Teardown is split: disconnect only asks
 * the stack to disconnect, while the disconnected callback notifies the listener and closes the
 * handle.
 */
package com.lorbevia.fansync.controllers.fan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class BleGattClient2 {
    private final static String LOG_TAG = "BleGattClient2";

    public Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    public String mBluetoothDeviceAddress;
    /**
     * Replaced by the gatt passed into each connection-state callback. After a disconnect it still
     * refers to the closed handle until the next connect.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Public, and written both by connect and from the callback thread. connect reads it to refuse
     * a new attempt until a disconnected event has arrived.
     */
    public  int mConnectionState = STATE_DISCONNECTED;
    private BleGattConnectionListener mGattConnectionListener;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private List<BluetoothGattService> mGattServices = null;
    private List<BluetoothGattCharacteristic> mGattCharacteristics = null;

    private String mDeviceUuid;
    private BluetoothManager mBluetoothManager;

    public BleGattClient2(Context context, String deviceUuid) {
        mDeviceUuid = deviceUuid;
        mContext = context;
    }

    /**
     * Caches the BluetoothManager but fetches the adapter again on every call. False leaves
     * connect refusing every address.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(LOG_TAG, "initialize: Could not obtain Bluetooth Service handle");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(LOG_TAG, "initialize: Could not obtain Bluetooth Adapter handle");
            return false;
        }
        Log.d(LOG_TAG, "initialize: BT handles successfully initialized");
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Only requests the disconnect. mConnectionState stays as it is until the callback reports
        // DISCONNECTED, and the handle is closed there.
        if (mBluetoothGatt != null) {
            Log.i(LOG_TAG, "disconnect: Disconnecting gatt server");
            mBluetoothGatt.disconnect();
        }
    }

    public void setConnectionListener(BleGattConnectionListener callback) {
        mGattConnectionListener = callback;
    }

    public boolean connect(String address) {
        Log.i(LOG_TAG, "connect:");
        if (mBluetoothAdapter == null || address == null) {
            Log.e(LOG_TAG, "connect: BT adapter or address = null");
            return false;
        }

        // Refuses while CONNECTING or CONNECTED. For example, connect, then disconnect, then an
        // immediate connect returns false until the disconnected event has been handled.
        if (mConnectionState != STATE_DISCONNECTED) {
            Log.e(LOG_TAG, "connect: mConnectionState != Disconnected");
            return false;
        }

        //Close previous connection
        if (mBluetoothGatt != null) {
            // A handle left from the previous session is disconnected and closed again before a
            // new one is made; the 500 ms sleep blocks the caller's thread.
            mBluetoothGatt.disconnect();
            try {
                //    Sleep program some time to allow completion of previous
                //    operation to driver
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothGatt.close();
        }

        Log.i(LOG_TAG, "connect: Getting device at address: " + address);
        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning, and no null check follows.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        Log.i(LOG_TAG, "connect: connecting gatt client to device");
        mBluetoothDeviceAddress = address;
        // State becomes CONNECTING before connectGatt, so a callback that arrives at once sees it.
        // autoConnect false asks for a direct attempt.
        mConnectionState        = STATE_CONNECTING;
        mBluetoothGatt = device.connectGatt(mContext, false, mGattConnectionCallback);

        // Always true once past the checks; the outcome arrives later through the callback.
        return true;
    }

    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example, connection change and services discovered.
     */
    private final BluetoothGattCallback mGattConnectionCallback = new BluetoothGattCallback() {
        // Every event first adopts the gatt that the stack passed in, so the later branches and
        // writeCharacteristic act on the handle that reported the event.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mBluetoothGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;

                Log.d(LOG_TAG, "---------------------------------- mGattConnectionCallback:onConnStateChange STATE_CONNECTED");

                // After the assignment above this holds the callback's own gatt; the check only
                // guards against a null from the stack.
                if (mBluetoothGatt != null) {
                    boolean result = mBluetoothGatt.discoverServices();
                    Log.d(LOG_TAG, "mGattConnectionCallback:onConnStateChange mBluetoothGatt.discoverServices() result: " + result);
                }
            }

            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // State drops to DISCONNECTED first so that connect works again. The listener is
                // then told, and after a 500 ms pause on the callback thread the handle is closed.
                mConnectionState = STATE_DISCONNECTED;
                Log.d(LOG_TAG, "................................ mGattConnectionCallback:onConnStateChange STATE_DISCONNECTED");

                if (null != mGattConnectionListener){
                    mGattConnectionListener.onServiceDisconnected();
                }
                try {
                    //    Sleep program some time to allow completion of previous
                    //    operation to driver
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.close();
                Log.d(LOG_TAG, "................................ mGattConnectionCallback:onConnStateChange STATE_CLOSE");
            }

            else if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (null != mGattConnectionListener){
                    Log.d(LOG_TAG, "mGattConnectionCallback:onConnStateChange STATE_CONNECTING");
                    mGattConnectionListener.onServiceConnecting();
                }
            }

            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(LOG_TAG, "mGattConnectionCallback:onConnStateChange STATE_DISCONNECTING");
            }

            // Something went wrong
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Checked after every state branch, so a failed status is logged alongside
                // whatever state was reported; it changes nothing else.
                Log.e(LOG_TAG, "!!!!!!!!!!!!mGattConnectionCallback:onConnStateChange status = " + status);
            }

        }

        // Takes the first service whose UUID string exactly equals mDeviceUuid, which must be
        // lowercase to match UUID.toString. If no service matches, or the status is not success,
        // the listener is not told and the cache is left unchanged.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOG_TAG, "mGattConnectionCallback:onServicesDiscovered: status = success");
                mGattServices = gatt.getServices();
                for (BluetoothGattService service : mGattServices) {
                    if (mDeviceUuid.equals(service.getUuid().toString())) {
                        mGattCharacteristics = service.getCharacteristics();
                        Log.d(LOG_TAG, "mGattConnectionCallback:onServicesDiscovered Found characteristics for service: "
                                + service.getUuid().toString());

                        //Notify connection handler
                        if (null != mGattConnectionListener){
                            mGattConnectionListener.onServicesDiscovered();
                        }
                        return;
                    }
                }
            }
            // On Failure
            else if (status == BluetoothGatt.GATT_FAILURE) {
                Log.e(LOG_TAG, "mGattConnectionCallback:onServicesDiscovered: status = failure");
            }
            // On Something Else
            else {
                Log.e(LOG_TAG, "mGattConnectionCallback:onServicesDiscovered: status = " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only READ_UUID notifications are forwarded, as the array from getValue. Bytes are
            // logged signed, so {1, -2} logs as [1][-2].
            if (AbstractDeviceConnection.READ_UUID.equals(characteristic.getUuid().toString())) {
                final byte[] data = characteristic.getValue();
                StringBuilder dataString = new StringBuilder();
                for(byte d : data) {
                    dataString.append("[");
                    dataString.append(String.valueOf(d));
                    dataString.append("]");
                }
                Log.d(LOG_TAG, "mGattConnectionCallback:onCharacteristicChanged Receiving bytes: " + dataString.toString());

                //Notify connection handler
                if (null != mGattConnectionListener){
                    mGattConnectionListener.onDataAvailable(data);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Writes may follow once the fan has taken the descriptor that enables notifications.
            if (null != mGattConnectionListener){
                mGattConnectionListener.onDescriptorWritten();
            }
        }
    };

    /**
     * Retrieves a characteristic by UUID
     */
    public BluetoothGattCharacteristic getCharacteristic(String uuid) {
        Log.d(LOG_TAG, "getCharacteristic:");
        // Linear scan by exact string match; returns null before discovery or for a UUID the
        // service lacks.
        if (mGattCharacteristics != null) {
            for (BluetoothGattCharacteristic c : mGattCharacteristics) {
                if (c.getUuid().toString().equals(uuid)) {
                    return c;
                }
            }
        } else {
            Log.d(LOG_TAG, "getCharacteristic: mGattCharacteristics is null");
        }
        return null;
    }

    /**
     * Enable notifications from the characteristic.
     */
    public boolean setCharacteristicNotification(String characteristicUUID) {
        Log.d(LOG_TAG, "setCharacteristicNotification:");

        final BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUUID);
        // The characteristic must have been found by discovery, since it is used without a null
        // check. With fewer than two descriptors nothing is enabled, yet true is still returned.
        // Otherwise the descriptor is written to the fan, and onDescriptorWrite follows.
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

        if(descriptors.size() > 1) {
            // The second descriptor is the one given the enable-notification value.
            BluetoothGattDescriptor descriptor = descriptors.get(1);

            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            final byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

            descriptor.setValue(val);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        return true;
    }

    /**
     * Writes a set of bytes to a characteristic
     */
    public boolean writeCharacteristic(String characteristicUUID, byte[] data) {
        // Returns false before initialize or before any connect has set a handle, and also while
        // DISCONNECTED; a write during CONNECTING still goes ahead.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return false;
        }

        // Should not send command when disconnected
        if (mConnectionState == STATE_DISCONNECTED) {
            return false;
        }

        final BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUUID);

        // Before discovery, or for a UUID the service lacks, there is nothing to write.
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);

        StringBuilder dataString = new StringBuilder();
        for(byte d : data) {
            dataString.append("[");
            dataString.append(String.valueOf(d));
            dataString.append("]");
        }

        Log.d(LOG_TAG, "writeCharacteristic: Sending bytes: " + dataString.toString());
        // True only means the stack accepted the write; completion is not tracked here.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

}
