/*
 * Stand-in for the Bluetooth stack's GATT client under Robolectric (a device link, not rebuilt
 * here). It connects to a simulated fan, offers the fan's service and hands each frame written to
 * the write characteristic to the fan; the fan's answer comes back as a notification on the read
 * characteristic once the app has registered for it and written its client configuration
 * descriptor. Like the stack, it takes one write at a time. Every event reaches the callback in
 * order on the stack's own thread.
 */
package com.lorbevia.fansync.simulator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class FanGattShadow extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("0000e000-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000e001-0000-1000-8000-00805f9b34fb");
    static final UUID READ = UUID.fromString("0000e002-0000-1000-8000-00805f9b34fb");
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt mGatt;
    private SimulatedFan mFan;
    private volatile boolean mConnected;
    private volatile boolean mNotifying;
    private volatile boolean mRegistered;
    private volatile boolean mBusy;
    private List<BluetoothGattService> mOffered;
    private List<BluetoothGattService> mServices = Collections.emptyList();
    private final BluetoothGattCharacteristic mRead = new BluetoothGattCharacteristic(READ,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    void open(SimulatedFan fan) {
        mFan = fan;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mRead.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        mRead.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mRead);
        mOffered = Collections.singletonList(service);
        SimulatedFans.STACK.execute(() -> {
            mConnected = true;
            getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    @Implementation
    @Override
    protected void disconnect() {
        SimulatedFans.STACK.execute(() -> {
            if (mConnected) {
                mConnected = false;
                mNotifying = false;
                mRegistered = false;
                getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        mConnected = false;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        SimulatedFans.STACK.execute(() -> {
            if (!mConnected) {
                return;
            }
            mServices = mOffered;
            getGattCallback().onServicesDiscovered(mGatt, BluetoothGatt.GATT_SUCCESS);
        });
        return mConnected;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return mServices;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only the read characteristic can be registered here, and any other characteristic turns
        // notifications off; real BluetoothGatt registers whichever characteristic it is given.
        mRegistered = enable && READ.equals(characteristic.getUuid());
        return mConnected;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!mConnected || mBusy) {
            return false;
        }
        mBusy = true;
        final boolean enable = CLIENT_CONFIGURATION.equals(descriptor.getUuid())
                && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        SimulatedFans.STACK.execute(() -> {
            mBusy = false;
            mNotifying = enable;
            getGattCallback().onDescriptorWrite(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // This stub refuses any characteristic but the write one by its UUID, where real
        // BluetoothGatt checks the characteristic's write properties.
        if (!mConnected || mBusy || !WRITE.equals(characteristic.getUuid())) {
            return false;
        }
        mBusy = true;
        final byte[] frame = characteristic.getValue().clone();
        SimulatedFans.STACK.execute(() -> {
            mBusy = false;
            getGattCallback().onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            byte[] answer = mFan.answer(frame);
            if (answer != null && mConnected && mRegistered && mNotifying) {
                mRead.setValue(answer);
                getGattCallback().onCharacteristicChanged(mGatt, mRead, answer);
            }
        });
        return true;
    }
}
