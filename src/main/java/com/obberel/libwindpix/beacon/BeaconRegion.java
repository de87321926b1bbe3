package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

// A region is a collection of beacons as Uuid, Major and Minor
public class BeaconRegion
{
	static final String TAG = "Obberel";
	// When enter or leave the region
	public interface RegionDelegate
	{
		public void OnEnter(BeaconRegion Region);
		public void OnLeave(BeaconRegion Region);
	}

	public RegionDelegate regionDelegate;
	public String UUID;

	public BeaconRegion(String UUID)
	{
		this.UUID = UUID;
		Beacons = new Hashtable<String, BeaconTimer>();
	}

	public BeaconRegion(String UUID, int Major)
	{
		this.UUID = UUID;
		this.Major = Major;
		Beacons = new Hashtable<String, BeaconTimer>();
	}

	public BeaconRegion(String UUID, int Major, int Minor)
	{
		this.UUID = UUID;
		this.Major = Major;
		this.Minor = Minor;
		Beacons = new Hashtable<String, BeaconTimer>();
	}

	public int Major = -1, Minor = -1;
	Hashtable<String, BeaconTimer> Beacons;

	// Add a new beacon for this region
	// Start a timer of 40 seconds (if no other beacon is found for this region knows a we left it)
	public void AddBeacon(Beacon B)
	{
		Log.d(TAG, "Add beacon to region " + UUID + " " + Major + " " + Minor);

		final String EntireUUID = B.GetEntireUUID();
		final boolean isNew;
		if (!Beacons.containsKey(EntireUUID))
			isNew = true;
		else
		{
			isNew = false;
			// Stops the old timer so it cannot remove the refreshed entry when it expires.
			Beacons.get(EntireUUID).StopTimer();
		}
		Beacons.put(EntireUUID, new BeaconTimer(B, BeaconController.BEACON_TIMEOUT, new BeaconTimer.TimerDelgate()
		{
			@Override
			public void OnTimeout(Beacon B)
			{
				Beacons.remove(EntireUUID);
				if (regionDelegate != null && Beacons.size() == 0)
					regionDelegate.OnLeave(BeaconRegion.this);
			}
		}));

		// OnEnter fires only for the first beacon seen. OnLeave fires when the last beacon's
		// 40-second timer expires.
		if (isNew && Beacons.size() == 1)
			if (regionDelegate != null)
				regionDelegate.OnEnter(this);
	}

    public void RemoveAllBeacons()
	{
		// Timers are stopped without calling OnLeave.
		for (BeaconTimer Tim : Beacons.values())
		{
			Tim.StopTimer();
		}
		Beacons.clear();
	}

	/**
	 * Same key format as BeaconsFilter uses for its region map.
	 */
	public String GetEntireUUID()
	{
		String Res;
		if (Minor != -1)
			Res = UUID + IntToHex(Major) +  IntToHex(Minor);
		else if (Major != -1)
			Res = UUID + IntToHex(Major);
		else
			Res = UUID;
		return Res;
	}

	public String IntToHex(int Value)
	{
		return Integer.toHexString(0x10000 | Value).substring(1);
	}
}
