/*
 * Keeps the listened regions keyed by UUID plus an optional four-digit Major and Minor, creates
 * and removes them on request, and offers each detected beacon to the up to three regions its key
 * could match; the regions report enter and leave back through delegate.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

// Calls delegate when entered or leaved regions
public class BeaconsFilter
{
    static final String TAG = "Obberel";

    public interface BeaconFilterDelegate
    {
        void OnEnterRegion(BeaconRegion Region);
        void OnLeaveRegion(BeaconRegion Region);
    }

    /**
     * Set by BeaconController; each region's events are forwarded here and dropped while it is
     * null.
     */
    BeaconFilterDelegate delegate;
    // All regions that had been listened
    Hashtable<String, BeaconRegion> BeaconRegions = new Hashtable<String, BeaconRegion>();

    public int NumRegions()
    {
        return BeaconRegions.size();
    }

    public void ListenRegion(String UUID)
    {
        ListenRegion(UUID, -1, -1);
    }

    public void ListenRegion(String UUID, int Major)
    {
        ListenRegion(UUID, Major, -1);
    }

    public void ListenRegion(String UUID, int Major, int Minor)
    {
        // UUIDs are lowercased because beacon keys are built from lowercase hex; otherwise
        // uppercase input would never match.
        final String EntireUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);
        Log.d(TAG,"Listen region " + EntireUUID);
        // Listening an existing key again keeps the old region and its beacons.
        if (!BeaconRegions.containsKey(EntireUUID))
        {
            BeaconRegion Reg = new BeaconRegion(UUID.toLowerCase(), Major, Minor);
            Reg.regionDelegate = new BeaconRegion.RegionDelegate()
            {
                @Override
                public void OnEnter(BeaconRegion Region)
                {
                    if (delegate != null) delegate.OnEnterRegion(Region);
                }

                @Override
                public void OnLeave(BeaconRegion Region)
                {
                    if (delegate != null) delegate.OnLeaveRegion(Region);
                }
            };

            BeaconRegions.put(EntireUUID, Reg);
        }
    }


    public void StopListenRegion(String UUID)
    {
        StopListenRegion(UUID, -1, -1);
    }

    public void StopListenRegion(String UUID, int Major)
    {
        StopListenRegion(UUID, Major, -1);
    }

    public void StopListenRegion(String UUID, int Major, int Minor)
    {
        final String EntireUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);
        if (BeaconRegions.containsKey(EntireUUID))
        {
            BeaconRegion Reg = BeaconRegions.get(EntireUUID);
            // The region's timers are stopped before it is dropped, and no leave event is sent
            // from here.
            Reg.RemoveAllBeacons();
            BeaconRegions.remove(EntireUUID);
        }
    }

    // A beacon has been detected. Did we search it ?
    public void AddBeacon(Beacon B)
    {
        Log.d(TAG,"New beacon detected " + B.UUID + " " + B.Major + " " + B.Minor);
        final String UUIDMajorMinor = B.GetEntireUUID();
        // A 40-character beacon key yields 36- and 32-character prefixes, the keys of its
        // UUID-and-Major and UUID-only regions.
        final String UUIDMajor = UUIDMajorMinor.substring(0, UUIDMajorMinor.length() - 4);
        final String UUID = UUIDMajor.substring(0, UUIDMajor.length() - 4);
        AddBeacon(B, UUID);
        AddBeacon(B, UUIDMajor);
        AddBeacon(B, UUIDMajorMinor);
    }

    private void AddBeacon(Beacon B, final String UUID)
    {
        // Keys with no region are ignored, so a beacon that is not listened for costs only a
        // lookup.
        if (BeaconRegions.containsKey(UUID))
        {
            Log.d(TAG,"Beacon is in searched region");
            BeaconRegion Reg = BeaconRegions.get(UUID);
            Reg.AddBeacon(B);
        }
    }

    public String GetEntireUUID(String UUID, int Major, int Minor)
    {
        String Res = UUID;
        // Major 1 and Minor 26 give the UUID followed by 0001001a; -1 marks a part as absent.
        if (Major != -1) Res += IntToHex(Major);
        if (Minor != -1) Res += IntToHex(Minor);
        return Res;
    }

    public String IntToHex(int Value)
    {
        return Integer.toHexString(0x10000 | Value).substring(1);
    }
}
