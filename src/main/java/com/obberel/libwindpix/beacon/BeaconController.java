package com.obberel.libwindpix.beacon;

import android.os.Build;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 *          BeaconController
 *
 *              Handles the beacon detection. How long to search for new beacons, etc
 *
 *              Features:
 *                      Beacon timer when beacon not detected anymore then send leave region
 *                      Filter beacons when enter or leave region
 *
 *              Uses a Lollipop specific bluetooth controller when available
 *
 **/

public class BeaconController
{
    static final int BEACON_SEARCH_TIME = 2;
    static final int BEACON_WAIT_NEW_SEARCH = 15;
    static final int BEACON_TIMEOUT = 40;

    BluetoothController Bluetooth;
    boolean Searching = false;
    // Timer of the cycle's pending step; a new step or StopSearch cancels it, ending its thread
    Timer CycleTimer;
    BeaconsFilter Filter = new BeaconsFilter();

    /**
     * Region events are forwarded to Delegate, which may be set after construction, so it is read
     * at call time.
     */
    public BeaconController()
    {
        // Receive events from the beacon filter (when enter/leave region)
        Filter.delegate = new BeaconsFilter.BeaconFilterDelegate()
        {
            @Override
            public void OnEnterRegion(BeaconRegion Region)
            {
                if (Delegate != null) Delegate.OnEnterRegion(Region);
            }

            @Override
            public void OnLeaveRegion(BeaconRegion Region)
            {
                if (Delegate != null) Delegate.OnLeaveRegion(Region);
            }
        };

        // Choose the bluetooth controller
        if (Build.VERSION.SDK_INT >= 21) Bluetooth = new BluetoothControllerLollipop();
        else Bluetooth = new BluetoothControllerOldDevices();
    }

    // Start searching devices
    synchronized void StartSearch()
    {
        // Searching guards against a second scan, and cancelling the pending restart against a
        // second timer chain when a region is added between scans.
        if (!Searching)
        {
            Searching = true;
            Bluetooth.StartScan(new BluetoothController.DeviceScan()
            {
                @Override
                public void OnDeviceScanned(byte[] Record, int rssi)
                {
                    // Records that are too short or lack the expected prefix parse to null and are
                    // dropped.
                    IBeacon Detected = IBeacon.parseAdvertisement(Record);
                    if (Detected != null) Filter.AddBeacon(Detected);
                }
            });

            // After two seconds the scan stops and a new one starts 15 seconds later, so scanning
            // runs in 17-second cycles until StopSearch.
            ScheduleStep(new Runnable()
            {
                @Override
                public void run()
                {
                    StopSearchAndSchedule();
                }
            }, BEACON_SEARCH_TIME);
        }
    }

    // Stop searching devices
    synchronized void StopSearch()
    {
        // Also cancels a restart pending between scans
        if (CycleTimer != null) CycleTimer.cancel();
        CycleTimer = null;
        if (Searching)
        {
            Bluetooth.StopScan();
            Searching = false;
        }
    }

    // Stop searching and wait to start the next search
    synchronized void StopSearchAndSchedule()
    {
        // Does nothing if StopSearch already ran, which ends the scan cycle.
        if (Searching)
        {
            Bluetooth.StopScan();
            Searching = false;
            ScheduleStep(new Runnable()
            {
                @Override
                public void run()
                {
                    StartSearch();
                }
            }, BEACON_WAIT_NEW_SEARCH);
        }
    }

    // Runs Step after Seconds on a new CycleTimer, cancelling the pending step's timer
    void ScheduleStep(final Runnable Step, int Seconds)
    {
        if (CycleTimer != null) CycleTimer.cancel();
        final Timer timer = CycleTimer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Not if the cycle was stopped or restarted while this step waited for the lock
                synchronized (BeaconController.this)
                {
                    if (CycleTimer == timer) Step.run();
                }
            }
        }, Seconds * 1000);
    }

    // UUID
    public void ListenRegion(String UUID)
    {
        // -1 for Major or Minor means any value.
        ListenRegion(UUID, -1, -1);
    }

    // UUID Major
    public void ListenRegion(String UUID, int Major)
    {
        ListenRegion(UUID, Major, -1);
    }

    // UUID Major Minor
    public void ListenRegion(String UUID, int Major, int Minor)
    {
        Filter.ListenRegion(UUID, Major, Minor);
        StartSearch();
    }

    // List of UUID Major Minor
    public void ListenRegions(ArrayList<String> EntireUUIDs)
    {
        for (String Id: EntireUUIDs)
        {
            // Split in parts UUID Major Minor
            String UUID = Id.substring(0, 32);
            // An id is a 32-char UUID, optionally followed by 4 hex chars of Major and then 4 of
            // Minor. 40 chars gives all three and 36 gives UUID and Major. Ids shorter than 32
            // chars throw.
            if (Id.length() == 40)
            {
                int Minor = HexToInt(Id.substring(36));
                int Major = HexToInt(Id.substring(32, 36));
                ListenRegion(UUID, Major, Minor);
            }
            else if (Id.length() > 32)
            {
                int Major = HexToInt(Id.substring(32, 36));
                ListenRegion(UUID, Major);
            }
            else ListenRegion(UUID);
        }
    }

    // UUID
    public void StopListenRegion(String UUID)
    {
        StopListenRegion(UUID, -1, -1);
    }

    // UUID Major
    public void StopListenRegion(String UUID, int Major)
    {
        StopListenRegion(UUID, Major, -1);
    }

    // UUID Major Minor
    public void StopListenRegion(String UUID, int Major, int Minor)
    {
        Filter.StopListenRegion(UUID, Major, Minor);
        // Scanning stops only when the last region is removed.
        if (Filter.NumRegions() == 0) StopSearch();
    }

    // List of UUID Major Minor
    public void StopListenRegions(ArrayList<String> EntireUUIDs)
    {
        for (String Id: EntireUUIDs)
        {
            // Split in parts UUID Major Minor
            String UUID = Id.substring(0, 32);
            // Same id format as ListenRegions.
            if (Id.length() == 40)
            {
                int Minor = HexToInt(Id.substring(36));
                int Major = HexToInt(Id.substring(32, 36));
                StopListenRegion(UUID, Major, Minor);
            }
            else if (Id.length() > 32)
            {
                int Major = HexToInt(Id.substring(32, 36));
                StopListenRegion(UUID, Major);
            }
            else StopListenRegion(UUID);
        }
    }

    /**
     * Throws NumberFormatException on non-hex input.
     */
    int HexToInt(String Hex)
    {
        return Integer.parseInt(Hex, 16);
    }

    public BeaconsFilter.BeaconFilterDelegate Delegate;
}
