package com.obberel.libwindpix.beacon;

/**
 * Scans for Bluetooth LE advertisements and hands each raw scan record to a DeviceScan.
 */
public interface BluetoothController
{
    interface DeviceScan
    {
        void OnDeviceScanned(byte[] Record, int rssi);
    }

    void StartScan(DeviceScan Scan);

    void StopScan();
}
