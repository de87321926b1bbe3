/*
 * Handles push messages from Google Cloud Messaging on the IntentService worker thread. Send-error
 * and deleted types are only logged. A normal message whose "message" extra holds JSON becomes a
 * notification through Notifications.ShowNotification, with the app label as title, the JSON
 * "alert" field as text and an id derived from both. Tapping it opens the class name that Gcm
 * stored in its preferences. Every intent ends by releasing the GcmBroadcastReceiver wake lock,
 * even when nothing was shown.
 */
package com.obberel.libwindpix.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberel.libwindpix.notification.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService {
	
	public static final String NOTIFICATION_MESSAGE_KEY = "alert";
	/**
	 * Extra whose value is a JSON string; NOTIFICATION_MESSAGE_KEY names the field read inside
	 * that JSON.
	 */
	public static final String GCM_MESSAGE_KEY = "message";
	public static final String NOTIFICATION_SOUND_KEY = "sound";
	public static final String NOTIFICATION_BADGES_KEY = "badge";
	
    private static String TAG = "Obberel";
	
    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // With empty extras no branch runs, and only the wake lock is released.
        if (!extras.isEmpty()) { 
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "error:" + extras.toString());
            }else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.w(TAG, "unexpected message type MESSAGE_TYPE_DELETED ");
            }else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
               Log.d(TAG,extras.toString() );
               if (extras.containsKey(GCM_MESSAGE_KEY)) {
            	   //show the notification
            	   try {
	            	   JSONObject dataJson = new JSONObject(extras.getString(GCM_MESSAGE_KEY));
	                   String title = getAppLabel(getApplicationContext()); 
	                   // getString throws JSONException when "alert" is absent, which skips the
	                   // notification and reaches the error log below.
	                   String message = dataJson.getString(NOTIFICATION_MESSAGE_KEY); 
					   Bundle settings = new Bundle();
					   // The same title and message always give the same id, so a repeated message
					   // replaces the shown notification instead of adding a second one.
					   settings.putInt(Notifications.ID, getUniqueNumberString(title + message));
					   settings.putString(Notifications.TITLE, title);
					   settings.putString(Notifications.MESSAGE, message);
					   Notifications.ShowNotification(getApplicationContext(), settings, Gcm.getAppClassName(getBaseContext()) );
        	   } catch (JSONException e) {
        		   Log.e(TAG, "error loading message data");
        		   e.printStackTrace();
        	   }
        	   

               }else {
            	   Log.e(TAG, "error: no message included in gcm notification");
               }
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Sums Character.getNumericValue of each char (letters give 10 to 35, most symbols -1), then
     * adds the char code of the middle char. For "ab": 10 + 11 = 21, middle index (2-1)/2 = 0, 'a'
     * = 97, result 118. An empty string gives 0, and different strings can give the same number.
     */
    private int getUniqueNumberString(String str){
		int number = 0;
		if(str.length() > 0){
			for(int i = 0; i < str.length(); i++){
				number+=Character.getNumericValue(str.charAt(i));
			}
			number+=str.charAt((str.length()-1)/2);
		}
		return number;
    }
    
	/**
	 * Gets the current application's name
	 */
    private static String getAppLabel(Context pContext) {
        PackageManager lPackageManager = pContext.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            lApplicationInfo = lPackageManager.getApplicationInfo(
            		pContext.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {}
        // If the package lookup throws NameNotFoundException, the info stays null and the label
        // falls back to "Unknown".
        return (String) (lApplicationInfo != null ? lPackageManager
                .getApplicationLabel(lApplicationInfo) : "Unknown");
   }
}
