/*
 * Holds a static Bluetooth helper.
 */
package com.lorbevia.fansync.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class Util {
    /**
     * Turns the Bluetooth adapter on when it is off.
     */
    public static void enableBluetooth(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is null on devices without Bluetooth, and then nothing happens.
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }
}
