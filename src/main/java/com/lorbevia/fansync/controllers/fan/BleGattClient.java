/*
 * Wraps one Android BLE GATT connection to a device that exposes the service whose UUID string is
 * given at construction. A caller runs initialize to get the adapter, sets a listener, then calls
 * connect. The stack's callbacks then move mConnectionState, start service discovery, cache that
 * service's characteristics and report events to the listener. Characteristic lookups,
 * notification setup and writes all rely on that cache, so they find nothing until
 * onServicesDiscovered has matched the service. Both disconnect and close drop the handle, so a
 * later connect to the same address starts a fresh GATT connection.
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

public class BleGattClient {
    private final static String LOG_TAG = "BleGattClient";

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to CONNECTING by connect and otherwise changed only by the GATT callback;
     * writeCharacteristic refuses to send only in the DISCONNECTED state.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private BleGattConnectionListener mGattConnectionListener;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Filled by onServicesDiscovered. The characteristic list stays null until the matching
     * service is found, and close does not clear it.
     */
    private List<BluetoothGattService> mGattServices = null;
    private List<BluetoothGattCharacteristic> mGattCharacteristics = null;

    private String mDeviceUuid;
    private BluetoothManager mBluetoothManager;

    public BleGattClient(Context context, String deviceUuid) {
        mDeviceUuid = deviceUuid;
        mContext = context;
    }

    /**
     * Caches the BluetoothManager across calls but fetches the adapter again each time. False
     * means Bluetooth is unavailable, and connect then refuses every address.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        Log.d(LOG_TAG, "BleGattClient:initialize");
        return true;
    }

    public void reset() {
        close();
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Does nothing when no connection was started or the handle was already dropped; otherwise
        // the handle is released and cleared.
        if (mBluetoothGatt != null) {
            Log.d(LOG_TAG, "disconnecting gatt server");
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    public void close() {
        // Returns early when there is no handle, which skips the half-second sleep.
        if (mBluetoothGatt == null) {
            return;
        }

        Log.d(LOG_TAG, "closing gatt server");
        disconnect();
        try {
            //    Sleep program some time to allow completion of previous
            //    operation to driver
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                Log.i(LOG_TAG, e.getMessage());
            }
            mBluetoothGatt = null;
        }

    }

    public void setConnectionListener(BleGattConnectionListener callback) {
        mGattConnectionListener = callback;
    }

    public boolean connect(String address) {
        // Returns false without touching any state if initialize has not produced an adapter or
        // the address is null.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // The existing handle is reused only when the address matches the last one and
            // disconnect or close has not dropped the handle. The result of BluetoothGatt.connect
            // is passed straight through.
            if (mBluetoothGatt.connect()) {
                Log.d(LOG_TAG, "connecting");
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                Log.d(LOG_TAG, "could not connect");
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning.
        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        Log.i(LOG_TAG, "connecting to gatt server");
        // autoConnect is false, so the stack makes a direct attempt. The address is remembered so
        // that the next connect to it can take the reuse path above.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattConnectionCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example, connection change and services discovered.
     */
    private final BluetoothGattCallback mGattConnectionCallback = new BluetoothGattCallback() {
        // Runs on the stack's callback thread. A connected event starts service discovery, whose
        // result arrives in onServicesDiscovered. A disconnected event closes the client before
        // telling the listener, so the listener sees a client with no handle.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;

                Log.d(LOG_TAG, "connected");

                // The handle is null when disconnect or close ran before the connected event
                // arrived. The client then closes and reports a disconnect instead of discovering
                // services.
                if (mBluetoothGatt == null) {
                    Log.d(LOG_TAG, "mBluetoothGatt is null");
                    close();
                    mGattConnectionListener.onServiceDisconnected();
                    return;
                }
                boolean result = mBluetoothGatt.discoverServices();
                Log.d(LOG_TAG, "mBluetoothGatt.discoverServices() result: " + result);
            }

            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                Log.d(LOG_TAG, "disconnected!!");

                if (null != mGattConnectionListener){
                    close();
                    mGattConnectionListener.onServiceDisconnected();
                }
            }

            else if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (null != mGattConnectionListener){
                    mGattConnectionListener.onServiceConnecting();
                }
            }

            // The connection attempt failed.
            else if (newState != BluetoothProfile.STATE_DISCONNECTING
                    && status != BluetoothGatt.GATT_SUCCESS) {
                // Reached only for a state other than connected, disconnected, connecting or
                // disconnecting, and only with a failed status; it logs and does nothing else.
                Log.i(LOG_TAG, "failure, disconnecting");
            }
        }

        // Takes the first service whose UUID string exactly equals mDeviceUuid; since
        // UUID.toString gives lowercase hex, the given string must be lowercase too. If no service
        // matches, the listener is never told and the characteristic cache stays as it was.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOG_TAG, "BluetoothGatt.GATT_SUCCESS");
                mGattServices = gatt.getServices();
                for (BluetoothGattService service : mGattServices) {
                    if (mDeviceUuid.equals(service.getUuid().toString())) {
                        mGattCharacteristics = service.getCharacteristics();
                        Log.d(LOG_TAG, "found characteristics for service: "
                                + service.getUuid().toString());
                        //Notify connection handler
                        if (null != mGattConnectionListener){
                            mGattConnectionListener.onServicesDiscovered();
                        }
                        return;
                    }
                }
            }

            else if (status == BluetoothGatt.GATT_FAILURE) {
                // Failure statuses are only logged; the listener hears nothing and no retry is
                // made.
                Log.d(LOG_TAG, "BluetoothGatt.GATT_FAILURE");
            }
            else {
                Log.d(LOG_TAG, "BluetoothGatt status: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Only notifications from READ_UUID are forwarded, as the array returned by getValue.
            // Bytes are logged signed, so the values {1, -2} log as [1][-2].
            if (AbstractDeviceConnection.READ_UUID.equals(characteristic.getUuid().toString())) {
                final byte[] data = characteristic.getValue();
                StringBuilder dataString = new StringBuilder();
                for(byte d : data) {
                    dataString.append("[");
                    dataString.append(String.valueOf(d));
                    dataString.append("]");
                }
                Log.d(LOG_TAG, "receiving bytes: " + dataString.toString());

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
        // Linear scan by exact string match; returns null before discovery or for an unknown UUID.
        if (mGattCharacteristics != null) {
            for (BluetoothGattCharacteristic c : mGattCharacteristics) {
                if (c.getUuid().toString().equals(uuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    public boolean setCharacteristicNotification(String characteristicUUID) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUUID);

        // The looked-up characteristic is used directly, so this must run only after discovery
        // found the service. The descriptor taken is the second one in the list.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(1);

        // Turns on delivery of this characteristic's notifications to the callback above, and
        // writes the descriptor that enables them on the fan; onDescriptorWrite follows. The
        // results are ignored, and the method always returns true.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        final byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

        descriptor.setValue(val);
        mBluetoothGatt.writeDescriptor(descriptor);

        return true;
    }

    public boolean writeCharacteristic(String characteristicUUID, byte[] data) {
        // Returns false before initialize, after the handle was dropped, and while disconnected; a
        // write during CONNECTING still goes ahead.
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

        Log.d(LOG_TAG, "sending bytes: " + dataString.toString());
        // True only means the stack accepted the write request; completion is not tracked here.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

}
