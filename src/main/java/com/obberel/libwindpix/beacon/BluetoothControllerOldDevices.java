/*
 * Scans with the BluetoothAdapter LE scan API and passes each record and RSSI straight to the
 * DeviceScan. StopScan uses the callback kept by StartScan.
 */
package com.obberel.libwindpix.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

// Scanner of the devices before API 21
public class BluetoothControllerOldDevices implements BluetoothController
{
    BluetoothAdapter.LeScanCallback Callback;

    @Override
    public void StartScan(final DeviceScan Scan)
    {
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter nothing is started and Callback stays as it was.
        if (Adapter == null) return;
        Callback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice Device, int rssi, byte[] Record)
            {
                Scan.OnDeviceScanned(Record, rssi);
            }
        };
        Adapter.startLeScan(Callback);
    }

    @Override
    public void StopScan()
    {
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is looked up again, since none is kept, and the callback is cleared so a
        // second call does nothing.
        if (Adapter != null && Callback != null) Adapter.stopLeScan(Callback);
        Callback = null;
    }
}
