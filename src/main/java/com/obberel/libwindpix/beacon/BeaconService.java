/*
 * Runs beacon monitoring as a sticky Android service: onCreate builds the BeaconController through
 * StartupBeacons and replays the region keys saved in settings. listenBeaconRegions compares a new
 * list of keys with beaconRegions, starts and stops listening to match, and saves the list. Region
 * enter and leave events go to an external Delegate if one is set; otherwise ManageRegionChange
 * reports them to the server, whose reply may replace the listened regions. Bound clients reach
 * the instance through ServiceBinder.
 */
package com.obberel.libwindpix.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obberel.libwindpix.ClientConnection;
import com.obberel.libwindpix.ServerProtocol;
import com.obberel.libwindpix.Settings;
import com.obberel.libwindpix.Obberel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *                  BeaconService
 *
 *      Service used to search beacons in the background. Can be shared by
 *      many clients :  (Obberel, Activities, and others)
 *
 **/

public class BeaconService extends Service
{
    /**
     * Created once in StartupBeacons; the region wrappers and onDestroy all use it, so onCreate
     * must run first.
     */
    BeaconController BC;
    ServerProtocol Server;
    Settings settings;
    boolean Bound;

    @Override
    public void onCreate()
    {
        Obberel.TRACE("SERVICE: onCreate");
        Server = ServerProtocol.getInstance();

        settings = new Settings(this, "com.obberel");
        // A saved server URL overrides the singleton's current one.
        if (settings.GetString("serverURL") != null)
            Server.URL = settings.GetString("serverURL");

        // Must come before the replay below, which needs BC and the beaconRegions list created
        // there.
        StartupBeacons();

        // Listen beacons that have been already detected (saved)
        Object[] BeaconsForListen = settings.GetArray("beaconRegions");
        if (BeaconsForListen != null)
        {
            String[] Ids = new String[BeaconsForListen.length];
            for (int i = 0; i < BeaconsForListen.length; i++) Ids[i] = BeaconsForListen[i].toString();
            // beaconRegions is empty at this point, so every saved key counts as new and is
            // listened again.
            listenBeaconRegions(Ids);
        }
    }

    @Override
    public void onDestroy()
    {
        Obberel.TRACE("SERVICE: onDestroy");
        // Scanning and its timers end with the service; a restart listens the saved regions again
        BC.StopSearch();
    }

    void ListenRegion(String UUID)
    {
        BC.ListenRegion(UUID);
    }

    void ListenRegion(String UUID, int Major)
    {
        BC.ListenRegion(UUID, Major);
    }

    void ListenRegion(String UUID, int Major, int Minor)
    {
        BC.ListenRegion(UUID, Major, Minor);
    }

    void ListenRegions(ArrayList<String> EntireUUIDs)
    {
        BC.ListenRegions(EntireUUIDs);
    }

    void StopListenRegion(String UUID)
    {
        BC.StopListenRegion(UUID);
    }

    void StopListenRegion(String UUID, int Major)
    {
        BC.StopListenRegion(UUID, Major);
    }

    void StopListenRegion(String UUID, int Major, int Minor)
    {
        BC.StopListenRegion(UUID, Major, Minor);
    }

    void StopListenRegions(ArrayList<String> EntireUUIDs)
    {
        BC.StopListenRegions(EntireUUIDs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Obberel.TRACE("onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the replay again.
        return START_STICKY;
    }

    /**
     * Keys currently listened, each held once; new lists are compared against it in
     * listenBeaconRegions.
     */
    ArrayList<String> beaconRegions;

    // Beacons that need to be detected have changed (they came from server comunication)
    // StopListen the old ones and starlisten the new ones
    public void listenBeaconRegions(JSONArray UUIDs)
    {
        // A bad element aborts the whole update, because the keys are only applied after the loop.
        try
        {
            String[] Ar = new String[UUIDs.length()];
            for (int i = 0; i < UUIDs.length(); i++) Ar[i] = UUIDs.getString(i);
            listenBeaconRegions(Ar);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: listening [A, B] and receiving [B, C] listens C, stops A, leaves B untouched and
     * saves [B, C].
     */
    public void listenBeaconRegions(String[] UUIDs)
    {
        Obberel.TRACE("Changing listen regions");
        ArrayList<String> Ids = new ArrayList<String>();

        boolean Changed = false;

        // Start to listen the new ones
        for (String Id: UUIDs)
        {
            boolean Add = true;
            // Checking the growing list also keeps a key repeated in UUIDs from being added twice.
            for (String BR: beaconRegions)
                if (Id.equals(BR) ) {Add = false; break;}
            if (Add)
            {
                Ids.add(Id);
                beaconRegions.add(Id);
                Changed = true;
            }
        }
        ListenRegions(Ids);
        Ids.clear();

        // Stop to listen the old ones
        for (int i = 0; i < beaconRegions.size(); i++)
        {
            String BR = beaconRegions.get(i);
            boolean Remove = true;
            for (String Id: UUIDs)
            {
                if (Id.equals(BR) ) {Remove = false; break;}
            }
            if (Remove)
            {
                // Removing shifts later elements down, so i is stepped back to visit the one now
                // at i.
                beaconRegions.remove(BR);
                i--;
                Ids.add(BR);
                Changed = true;
            }
        }
        StopListenRegions(Ids);
        // The incoming array is saved, not beaconRegions, so onCreate can replay it later.
        if (Changed) settings.SetArray("beaconRegions", UUIDs);
    }


    public BeaconsFilter.BeaconFilterDelegate Delegate;

    /**
     * Runs only while BC is null, so a second call keeps the existing controller and list.
     */
    void StartupBeacons()
    {
        if (BC == null)
        {
            // List of regions that need to be monitored
            beaconRegions = new ArrayList<String>();

            BC = new BeaconController();
            BC.Delegate = new BeaconsFilter.BeaconFilterDelegate()
            {
                @Override
                public void OnLeaveRegion(BeaconRegion Region)
                {
                    // A set Delegate takes the event instead of the server report, not in addition
                    // to it.
                    if (Delegate != null) Delegate.OnLeaveRegion(Region);
                    else ManageRegionChange(Region, false);
                }

                @Override
                public void OnEnterRegion(BeaconRegion Region)
                {
                    if (Delegate != null) Delegate.OnEnterRegion(Region);
                    else ManageRegionChange(Region, true);
                }
            };
        }
    }

    // Binder handed to clients bound to this service
    public class ServiceBinder extends Binder
    {
        public BeaconService getService()
        {
            // Return this service instance so clients can call public methods
            return BeaconService.this;
        }
    }

    // Service binder instance
    private final IBinder mBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        Obberel.TRACE("SERVICE: onBind");
        // Bound is set here and cleared in onUnbind; every client gets the same binder instance.
        Bound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Obberel.TRACE("SERVICE: onUnBind");
        Bound = false;
        return super.onUnbind(intent);
    }

    // User entered or leaved a region
    // Send an User Inforamtion to server
    void ManageRegionChange(BeaconRegion Region, final Boolean Enter)
    {
        JSONObject lastUserInfo = settings.GetJson("lastUserInfo");
        try
        {
            // The beacon field is i for enter or o for leave, followed by the region key, e.g. o
            // plus the UUID and 0001 for a region with Major 1.
            lastUserInfo.put("beacon", (Enter ? "i" : "o") + Region.GetEntireUUID());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Server.sendUserInfo(lastUserInfo, new ClientConnection.CallBack()
        {
            @Override
            public void OnSuccess(JSONObject Res)
            {
                try
                {
                    // The reply may replace the whole listened set through the same comparison as
                    // onCreate's replay.
                    if (Res.has("listenBeaconRegions"))
                    {
                        // The server changed the beacons to listen for this app
                        listenBeaconRegions(Res.getJSONArray("listenBeaconRegions"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Failures are dropped and the event is not resent.
            @Override
            public void OnError(String Error)
            {
            }
        });
    }
}
