/*
 * Scans through BluetoothLeScanner, with no filter, and passes each result's raw scan record and
 * RSSI to the given DeviceScan. StartScan keeps the scanner and callback so that StopScan can stop
 * that same scan. Results without a scan record are dropped.
 */
package com.obberel.libwindpix.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

// Scanner of API 21 and later
@TargetApi(21)
public class BluetoothControllerLollipop implements BluetoothController
{
    BluetoothLeScanner Scanner;
    ScanCallback Callback;

    @Override
    public void StartScan(final DeviceScan Scan)
    {
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, or Bluetooth off: nothing to scan with.
        if (Adapter == null || (Scanner = Adapter.getBluetoothLeScanner()) == null) return;
        Callback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult Result)
            {
                if (Result.getScanRecord() != null)
                    Scan.OnDeviceScanned(Result.getScanRecord().getBytes(), Result.getRssi());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> Results)
            {
                // Batched results go through the same path one by one, with callback type 0.
                for (ScanResult Result: Results) onScanResult(0, Result);
            }
        };
        Scanner.startScan(Callback);
    }

    @Override
    public void StopScan()
    {
        // Does nothing if no scan was started. Clearing Callback makes a second call a no-op.
        if (Scanner != null && Callback != null) Scanner.stopScan(Callback);
        Callback = null;
    }
}
