/*
 * Stand-in for the phone's Bluetooth adapter under Robolectric (a device, not rebuilt here): classic
 * discovery finds every simulated fan in range as a device named "CeilingFan" and then finishes by
 * itself or when cancelled, and each fan's device answers GATT connections through FanGattShadow.
 */
package com.lorbevia.fansync.simulator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class FanAdapterShadow extends ShadowBluetoothAdapter {
    /** Classic discovery runs this long unless cancelled: past the app's 5 s scan timer. */
    public static final long DISCOVERY_MILLIS = 8000;
    static final long FOUND_INTERVAL_MILLIS = 1000;
    private Handler mHandler;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        final Context context = RuntimeEnvironment.getApplication();
        final Handler handler = mHandler = new Handler(Looper.getMainLooper());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        long at = 0;
        for (SimulatedFan fan : SimulatedFans.inRange()) {
            at += FOUND_INTERVAL_MILLIS;
            final BluetoothDevice device = getRemoteDevice(fan.address);
            handler.postDelayed(() -> context.sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)), at);
        }
        handler.postDelayed(this::cancelDiscovery, DISCOVERY_MILLIS);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            mHandler.removeCallbacksAndMessages(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        SimulatedFan fan = SimulatedFans.get(address);
        if (fan != null) {
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName("CeilingFan");
            shadow.setGattConnectionInterceptor(gatt -> ((FanGattShadow) Shadow.extract(gatt)).open(fan));
        }
        return device;
    }
}
