/*
 * Receives the GATT client's events: discovery finished, notification bytes from the read
 * characteristic, disconnection, and connecting. AbstractDeviceConnection implements it and
 * forwards the events to its own callback.
 */
package com.lorbevia.fansync.controllers.fan;

public interface BleGattConnectionListener {
    /**
     * Automatically Called when the services have been discovered
     */
    void onServicesDiscovered();

    /**
     * Automatically Called when the fan has taken the descriptor that enables its notifications
     */
    void onDescriptorWritten();

    /**
     * Automatically Called when the response data from the fan is available
     */
    void onDataAvailable(byte[] data);

    /**
     * Automatically Called when the services have disconnected
     */
    void onServiceDisconnected();

    /**
     * Automatically Called when the services are connecting
     */
    void onServiceConnecting();
}
