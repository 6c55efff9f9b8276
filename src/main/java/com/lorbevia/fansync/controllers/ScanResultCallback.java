/*
 * Callback contract for reporting each device found during a scan, by its address.
 */
package com.lorbevia.fansync.controllers;

public interface ScanResultCallback {
    /**
     * Called when a new device is detected while scanning
     * @param address the device's Bluetooth address
     */
    public void onScanResult(String address);
}
