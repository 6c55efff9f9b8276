/*
 * Callback contract for reporting each device found during a scan, by its name.
 */
package com.lorbevia.fansync.controllers;

public interface ScanResultCallback {
    /**
     * Called when a new device is detected while scanning
     * @param name the name, or description of the device
     */
    public void onScanResult(String name);
}
