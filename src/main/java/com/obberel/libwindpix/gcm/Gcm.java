package com.obberel.libwindpix.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.EventListener;
import java.util.Map;

/**
 * Static registration state. gcm and preferences are set in RegisterClient, so it must run before
 * registerInBackground.
 */
public final class Gcm {
    public static GoogleCloudMessaging gcm;
    public static SharedPreferences preferences;
    public static String GCM_PREFERENCES_KEY ="GCM_PREFERENCES";
    public static String REGISTERID_PREF_KEY ="GCM_REGISTERID_PREF_KEY";
    /**
     * Holds the same text as REGISTERID_PREF_KEY. Registration ids are stored under that text plus
     * project id and version, so the two entries still use different keys.
     */
    public static String APPNAME_PREF_KEY ="GCM_REGISTERID_PREF_KEY";
    
    public static long WAIT_TIME_TOREPEATCLIENTREGISTER = 180000l; //3 minutes
    
    public static String projectId;
    
    public static String registerId;
    private static GcmListener Listener;
    
    private static String TAG = "Obberel";
    
    public interface GcmListener extends EventListener
    {
        public void onRegisterDevice(String token);
    }
    
    
    /**
     * Register the class that will listen when the device is registered on gcm webservice.
     */
    public static void addGcmListener(GcmListener L)
    {
        // Only one listener is kept; a new one replaces the previous one.
        Listener = L;
    }
    
    /**
     * Stop notifying the receiver that device was registered on gcm webservice.
     */
    public static void removeGcmListener(GcmListener L)
    {
        // Clears the listener whichever one is passed.
        Listener = null;
    }
    
    /**
     * Register the device on gcm servers.
     */
    public static void RegisterClient(Context context, String googleProjectCode){
    	
    	projectId = googleProjectCode;
    	
    	if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }
        
        if (preferences == null) {
        	preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
        
        // Saved only on first registration; getAppClassName reloads this class as the target
        // opened from notifications.
        if(!preferences.contains(APPNAME_PREF_KEY)){
        	preferences.edit().putString(APPNAME_PREF_KEY, context.getClass().getName()).commit();
        }
        
        
        // The key joins project id and app version code, for example "GCM_REGISTERID_PREF_KEY" +
        // "123" + 7. A new version or project therefore forces a fresh registration.
        if(preferences.contains(REGISTERID_PREF_KEY+projectId+getAppVersion(context))){
        	//load the register id
        	registerId = preferences.getString(REGISTERID_PREF_KEY+projectId+getAppVersion(context), "");

            // With a cached id, the listener runs synchronously on the caller's thread.
            notifyRegister();
        }else{
        	registerInBackground(context);
        }
    }
    
    
    public static void UnregisterClient(){
    	if(gcm!=null)
			try {
				gcm.unregister();
				// Forget the stored id, so the next RegisterClient registers again
				for (Map.Entry<String, ?> Entry : preferences.getAll().entrySet())
					if (Entry.getValue().equals(registerId)) preferences.edit().remove(Entry.getKey()).commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
    }
    
    /**
     * Returns null when no name is stored or the class cannot be loaded.
     */
    public static Class<?> getAppClassName(Context context){
    	Class<?> classResult = null;
    	if (preferences == null) {
        	preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
        if(preferences.contains(APPNAME_PREF_KEY)){
        	String className = preferences.getString(APPNAME_PREF_KEY, null);
        	if(className!=null){
        		try {
        			Log.d(TAG,className);
					classResult=  Class.forName(className);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
        	}else{
        		Log.e("libpush", "Class not found in preferences");
        	}
        }
    	
    	return classResult;
    }
    
    private static void notifyRegister(){
    	//send device id
		 Log.d(TAG, "Device registered, token: " + registerId);
		//invoke the callback method
		if(Listener!=null)
			Listener.onRegisterDevice(registerId);
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Blocking network call, so it has to stay off the main thread.
                    registerId = gcm.register(projectId);

                    preferences.edit().putString(REGISTERID_PREF_KEY+projectId+getAppVersion(context), registerId).commit();
                    
                    // Here the listener runs on the background thread, not the main thread.
                    notifyRegister();
                    
                    msg = "Device registered, registration ID=" + registerId;

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                    ex.printStackTrace();
                    
                    //wait and send again the client registration
                    try {
                    	// After a failure, waits 180000 ms (3 minutes) on this pool thread, so
                    	// the app's serial tasks go on, and then starts a new task. Retries repeat
                    	// until one succeeds or the thread is interrupted.
                    	Thread.sleep(WAIT_TIME_TOREPEATCLIENTREGISTER);
                    	registerInBackground(context);
                    } catch (InterruptedException e) {
						cancel(true);
						e.printStackTrace();
					}
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}, or 1 if it can't be read.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // With the fallback, the cache key uses version 1.
            return 1;
        }
    }
}
