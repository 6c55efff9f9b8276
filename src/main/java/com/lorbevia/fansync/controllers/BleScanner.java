package com.lorbevia.fansync.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds nearby fans by the fixed device name and reports their addresses. The scan method depends
 * on SDK level: startLeScan up to KitKat, BluetoothLeScanner on Lollipop, and classic discovery
 * from Marshmallow on. Start, stop and pause run as runnables on one main-looper Handler, so they
 * take effect in the order they were posted.
 */
public class BleScanner
{
    private static final String LOG_TAG = BleScanner.class.getSimpleName();

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    private long mMaxScanTime = 0;
    private Object mWaitObj = new Object();

    /**
     * Static, so every new BleScanner replaces the handler for all instances. removeCallbacks on
     * the new handler cannot remove runnables that were posted to an earlier one.
     */
    private static Handler mScanHandler;

    public interface ScanFinishedCallback
    {
        public void onScanFinished();
    }

    private ScanFinishedCallback mScanFinishedCallback;
    private ScanResultCallback mScanResultCallback;
    private ScanPausedCallback mScanPausedCallback;
    private ScanResumedCallback mScanResumedCallback;

    /**
     * Written by the runnables on the main thread and read by other callers. It stops
     * mStartScanRunnable from starting a second scan on top of a live one.
     */
    private volatile boolean mIsScanning;

    /**
     * In milliseconds. startScan tries the adapter again once this much waiting has passed while
     * the adapter is still off, and then stops waiting.
     */
    private long mMaxCheckBluetoothAdapterTime = 30000;

    private final Runnable mStartScanRunnable = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run()
        {
            Log.i(LOG_TAG, "mStartScanRunnable");

            // A repeated start returns here, so receivers are not registered again and startScan
            // is not called twice.
            if(mIsScanning)
            {
                Log.i(LOG_TAG, "mStartScanRunnable: already scanning... returning...");
                return;
            }


            // enable() only requests the state change. The scan below may still start while the
            // adapter is coming up.
            if(!mBluetoothAdapter.isEnabled())
            {
                Log.e(LOG_TAG, "mStartScanRunnable: BT Adapter not enabled... attempting to enable...");
                mBluetoothAdapter.enable();
            }

            // Anything after KitKat uses the BluetoothLeScanner based scanning...
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            {
                // mScanner is nulled after every stop, so each start fetches a fresh scanner.
                // getBluetoothLeScanner returns null while Bluetooth is off.
                if(mScanner == null)
                {
                    mScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }

                if(mScanner != null)
                {
                    // Now we can start the BLE scan
                    mIsScanning = true;
                    Log.i(LOG_TAG, "mStartScanRunnable: >>>>>>>>>>>>>>>>>>STARTING BLE SCAN" +
                            ">>>>>>>>>>>>>>>>>>>>>>>>>");

                    // Use classic discovery with a BroadcastReceiver for Android Marshmallow >= API 23...
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // From API 23 on, results arrive through mBleReceiver from classic
                        // discovery, not mLeScanCallback2. Discovery ends by itself, and
                        // mBleReceiver then reports the finish.
                        IntentFilter filter = new IntentFilter(
                                BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        mContext.registerReceiver(mBleReceiver, filter);
                        filter = new IntentFilter(
                                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        mContext.registerReceiver(mBleReceiver, filter);
                        // Register the BroadcastReceiver
                        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        mContext.registerReceiver(mBleReceiver, filter);
                        mBluetoothAdapter.startDiscovery();
                    }
                    // Use the NEW scanning method for Android Lollipop API 21 and above...
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // The filter only lets through devices advertising the fixed name. The
                        // callback still checks the name itself.
                        mScanner.startScan(scanFilters, scanSettings, mLeScanCallback2);
                    }
                    else
                    {
                        mScanner.startScan((ScanCallback) mLeScanCallback);
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "mStartScanRunnable: scanner is null!");
                }

            }
            // If we are at or below KitKat, then use the OLD methods for scanning...
            else
            {
                // Drops any queued duplicate start before the wait below.
                mScanHandler.removeCallbacks(mStartScanRunnable);

                Log.d(LOG_TAG, "mBluetoothAdapter enabled= " + mBluetoothAdapter.isEnabled());

                if(!mBluetoothAdapter.isEnabled())
                {
                    // No code in this class notifies mWaitObj, so this wait lasts the full 2 s
                    // unless interrupted. It blocks the main looper for that time.
                    synchronized (mWaitObj)
                    {
                        try {
                            mWaitObj.wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // mIsScanning is set only when startLeScan reports success, so a failed start can
                // be retried by posting this runnable again.
                boolean wasBleSearchStarted = mBluetoothAdapter.startLeScan(mLeScanCallback);
                if(!wasBleSearchStarted)
                {
                    Log.e(LOG_TAG, "mStartScanRunnable: Failed to start ble scan!");
                }
                else
                {
                    mIsScanning = true;
                }
            }
        }
    };

    // GET DEVICE INFORMATION FOR MARSHMALLOW AND ABOVE USING THIS BROADCAST RECEIVER
    @TargetApi(Build.VERSION_CODES.M)
    boolean isBleReceiverRunning = false;
    /**
     * isBleReceiverRunning follows the STARTED and FINISHED broadcasts. While it is true,
     * mStopScanRunnable cancels discovery and leaves the finish report to this receiver, so it is
     * not reported twice. On FINISHED the receiver ends the scan, stops the LE scanner and reports
     * the finish.
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When discovery starts
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Log.i(LOG_TAG, "mBleReceiver 开始扫描...");
                isBleReceiverRunning = true;
            }
            // When discovery finishes
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i(LOG_TAG, "mBleReceiver 結束扫描...");
                isBleReceiverRunning = false;
                // The scan is over: a later start may run, and the timed stop, if still pending,
                // does not report the finish a second time.
                mIsScanning = false;
                mScanHandler.removeCallbacks(mStopScanRunnable);
                // Each scan registers the receiver again, so it is let go here to report once.
                mContext.unregisterReceiver(mBleReceiver);
                if(mScanner != null)
                {
                    Log.i(LOG_TAG, "mBleReceiver: stopping ble scan");
                    // Flushing first delivers any batched results before stopScan detaches the
                    // callback.
                    mScanner.flushPendingScanResults(mLeScanCallback2);
                    mScanner.stopScan(mLeScanCallback2);
                    // Nulled so the next start fetches a new scanner and the stop runnable skips
                    // stopping again.
                    mScanner = null;
                }
                else
                {
                    Log.e(LOG_TAG, "mBleReceiver: trying to stop ble scan with null scanner");
                }

                if(mScanFinishedCallback != null)
                {
                    mScanFinishedCallback.onScanFinished();
                }
            }
            // When discovery finds a device
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);

                // Devices with no name are dropped. Nothing here suppresses repeat reports of the
                // same address within one scan.
                if(device != null)
                {
                    Log.i(LOG_TAG, "mBleReceiver 设备名:" + device.getName()
                            + "\n设备地址:" + device.getAddress());

                    if(device.getName() != null)
                    {
                        if(device.getName().equals("CeilingFan"))
                        {
                            if(mScanResultCallback != null)
                            {
                                mScanResultCallback.onScanResult(device.getAddress());
                            }
                        }
                    }
                }
            }
        }
    };


    // Scanner for Lollipop and above...
    private ScanCallback mLeScanCallback2;
    private BluetoothLeScanner mScanner;


    private List<ScanFilter> scanFilters;
    private ScanFilter filter;
    private ScanSettings scanSettings;

    /**
     * Called from the constructor only on API 21 and above. Below that, the filters, settings and
     * mLeScanCallback2 stay null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSCB()
    {
        //setup needed variables... scanFilters, scanSettings
        scanFilters = new ArrayList<>();
        filter = new ScanFilter.Builder().setDeviceName("CeilingFan").build();
        scanFilters.add(filter);

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        scanSettings = settingsBuilder.build();

        mLeScanCallback2 = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                super.onScanResult(callbackType, result);

                Log.i(LOG_TAG, "mLeScanCallback2:onScanResult ANALYZING SCAN RESULT");

                String deviceName = result.getScanRecord().getDeviceName();

                Log.i(LOG_TAG,
                        "mLeScanCallback2:onScanResult: name = " + deviceName + " found device address: "
                                + result.getDevice().getAddress());

                // This name comes from the advertised scan record, not the device's cached name.
                if (deviceName != null)
                {
                    if (deviceName.equals("CeilingFan"))
                    {
                        if(mScanResultCallback != null)
                        {
                            mScanResultCallback.onScanResult(result.getDevice().getAddress());
                        }

                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);
                Log.e(LOG_TAG, "mLeScanCallback2:onScanFailed: scan failed: " + errorCode);
                // Also cancels any running classic discovery, so the receiver's FINISHED path can
                // still report the end of the scan.
                mBluetoothAdapter.cancelDiscovery();
            }
        };
    }


    /**
     * startScan and resumeBleScan post this after mMaxScanTime, and stopBleScan posts it at once.
     * mIsScanning is cleared first so a later start is allowed.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run()
        {
            mIsScanning = false;

            // Anything after KitKat uses the BluetoothLeScanner based scanning...
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            {
                if(mScanner != null)
                {
                    Log.i(LOG_TAG, "mStopScanRunnable: stopping ble scan");

                    // Use the NEW scanning method for Android Lollipop API 21 & above...
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        mScanner.flushPendingScanResults(mLeScanCallback2);
                        mScanner.stopScan(mLeScanCallback2);
                    }

                    else
                    {
                        mScanner.stopScan((ScanCallback) mLeScanCallback);
                    }

                    mScanner = null;
                }
                else
                {
                    Log.e(LOG_TAG, "mStopScanRunnable: trying to stop ble scan with null scanner");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    mBluetoothAdapter.cancelDiscovery();
                }

                // While discovery is running, the BroadcastReceiver reports the finished scan instead...
                if(!isBleReceiverRunning && mScanFinishedCallback != null)
                {
                    mScanFinishedCallback.onScanFinished();
                }
            }
            // If we are at or below KitKat, then use the OLD methods for scanning...
            else
            {
                Log.d(LOG_TAG, "Version is <= KITKAT");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // Removes a queued start so it cannot restart the scan after this stop.
                mScanHandler.removeCallbacks(mStartScanRunnable);

                if(mScanFinishedCallback != null)
                {
                    mScanFinishedCallback.onScanFinished();
                }
            }

        }
    };

    private final Runnable mStopScanRunnable2 = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            Log.i(LOG_TAG, "stopping ble scan");
            ScanCallback scb = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };

            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scb);

            if(mScanFinishedCallback != null)
            {
                mScanFinishedCallback.onScanFinished();
            }
        }
    };



    /**
     * Stops the LE scan and any queued start, so that resume starts it again. Classic discovery
     * (API 23 on) is left running, since cancelling it ends the scan; the director drops its
     * results while paused. The paused callback fires once and is then cleared, so every pause
     * needs a new callback.
     */
    private final Runnable mPauseScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "mPauseScanRunnable: pausing ble scan");

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanHandler.removeCallbacks(mStartScanRunnable);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if(mScanner != null)
                {
                    mScanner.stopScan(mLeScanCallback2);
                    mScanner = null;
                }
                mIsScanning = false;
            }

            if(mScanPausedCallback != null)
            {
                mScanPausedCallback.onScanPaused();
                mScanPausedCallback = null;
            }
        }
    };

    public interface ScanPausedCallback
    {
        public void onScanPaused();
    }

    public interface ScanResumedCallback
    {
        public void onScanResumed();
    }

    /////////////---- 4.3 to before 5.0 scanning code....
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice,
                             int rssi, byte[] scanRecord)
        {
            // Uses the device's cached name, not the advertised record.
            String deviceName = bluetoothDevice.getName();

            Log.i(LOG_TAG,
                    "mLeScanCallback name = " + bluetoothDevice.getName()
                    + " found device: " + bluetoothDevice.getAddress());

            if(deviceName != null)
            {
                if(deviceName.equals("CeilingFan"))
                {
                    if(mScanResultCallback != null)
                    {
                        mScanResultCallback.onScanResult(bluetoothDevice.getAddress());
                    }
                }
            }
        }

    };
    /////////////---- 4.3 to before 5.0 scanning code....

    public BleScanner(Context context)
    {
        // The handler is bound to the main looper, so every runnable runs on the UI thread
        // whichever thread calls the public methods.
        Log.i(LOG_TAG, "BleScanner");
        mContext = context;

        //get the bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null)
        {
            Log.e(LOG_TAG, "BleScanner: failed to get System Service");
        }

        Log.d(LOG_TAG, "BleScanner: mBluetoothAdapter=" + mBluetoothAdapter);

        //if the bluetoothAdapter is not enable then enable it
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
            Log.d(LOG_TAG, "BleScanner: Bluetooth Adapter had to be enabled");
        }

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Log.i(LOG_TAG, "mStartScanRunnable: building filters and settings");
            initSCB();
        }

        Log.i(LOG_TAG, "BleScanner: creating new ble scanning thread" + this);

        //create the Handler on the main looper that runs the scan runnables
        mScanHandler = new Handler(Looper.getMainLooper());
    }

    public void startScan(ScanResultCallback callback)
    {
        Log.i(LOG_TAG, "BleScanner: startScan with OUT time");

        // No stop is scheduled here, so the scan runs until stopBleScan, or from API 23 on until
        // discovery ends by itself. The callback is set after posting. Called on the main thread,
        // the runnable cannot run before this method returns.
        mScanHandler.post(mStartScanRunnable);
        mScanResultCallback = callback;
    }

    /**
     * Blocks the caller in 500 ms sleeps until the adapter is on. After 60 sleeps (60 × 500 =
     * 30000 ms) it calls enabledBluetoothAdapter once more and stops waiting, so the scan starts
     * anyway and its timed stop reports the finish.
     */
    public void startScan(ScanResultCallback callback, long milliseconds, ScanFinishedCallback callback2)
    {
        Log.i(LOG_TAG, "BleScanner: startScan with time: " + milliseconds);

        mMaxScanTime = milliseconds;

        // Wait for the adapter to come up, retrying the enable once after mMaxCheckBluetoothAdapterTime ms
        if(!mBluetoothAdapter.isEnabled())
        {
            enabledBluetoothAdapter();

            long checkTime = 0;
            while (!mBluetoothAdapter.isEnabled())
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                checkTime += 500;
                Log.i(LOG_TAG, "checkTime=" + checkTime);
                if (checkTime >= mMaxCheckBluetoothAdapterTime)
                {
                    if (!mBluetoothAdapter.isEnabled())
                    {
                        enabledBluetoothAdapter();
                        break;
                    }
                }
            }
        }

        mScanHandler.post(mStartScanRunnable);
        // A mMaxScanTime of 0 queues the stop right behind the start, so the scan ends at once.
        mScanHandler.postDelayed(mStopScanRunnable, mMaxScanTime);

        mScanResultCallback = callback;
        mScanFinishedCallback = callback2;
    }

    private void removeCallbacks()
    {
        // Clears only the result callback. The finish, pause and resume callbacks are kept.
        mScanResultCallback = null;
    }

    public void stopBleScan(ScanFinishedCallback callback)
    {
        Log.i(LOG_TAG, "BleScanner:stopBleScan stopping ble scan");
        // Results stop reaching the caller at once. Removing the queued start and the timed stop
        // means the timeout cannot report a second finish after this stop.
        removeCallbacks();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mScanHandler.removeCallbacks(mStartScanRunnable);
        mScanHandler.removeCallbacks(mStopScanRunnable);

        mScanFinishedCallback = callback;
        mScanHandler.post(mStopScanRunnable);
    }

    public void pauseBleScan(ScanPausedCallback callback)
    {
        Log.i(LOG_TAG, "BleScanner:pauseBleScan");
        mScanPausedCallback = callback;
        mScanHandler.post(mPauseScanRunnable);
    }

    public void resumeBleScan(ScanResumedCallback callback)
    {
        Log.i(LOG_TAG, "BleScanner:resumeBleScan");

        // Reuses mMaxScanTime from the last timed startScan. With no timed start it is 0, and the
        // scan stops right away.
        mScanHandler.post(mStartScanRunnable);
        mScanHandler.postDelayed(mStopScanRunnable, mMaxScanTime);
        mScanResumedCallback = callback;
    }


    /**
     * If the adapter is off, requests enable. If it is already on, turns it off and on again with
     * a 250 ms sleep on the calling thread.
     */
    public void enabledBluetoothAdapter()
    {
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
        }
        else
        {
            mBluetoothAdapter.disable();

            try
            {
                Thread.sleep(250);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            mBluetoothAdapter.enable();
        }
    }


}
