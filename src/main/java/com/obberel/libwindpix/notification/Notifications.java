/*
 * Builds and posts a status-bar notification from a Bundle whose optional entries are keyed by the
 * public constants. Defaults fill in title, text, icon, sound, vibration and auto-cancel when an
 * entry is missing. Tapping the notification opens an activity of the given class through a
 * PendingIntent. The id it is posted under is the one HideNotification needs to remove it, while
 * HideAllNotifications clears every notification the app posted.
 */
package com.obberel.libwindpix.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public final class Notifications
{
    private static String TAG = "Obberel";
    
    public static String ID = "id";
    public static String TITLE = "title";
    public static String MESSAGE = "message";
    public static String ICON = "icon";
    public static String SOUND = "sound";
    public static String WHEN = "when";
    public static String VIBRATE = "vibrate";
    public static String AUTOCANCEL = "autocancel";

    public static void ShowNotification(Context context, Bundle data, Class<?> callingClass)
    {        
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
    	try{
    		if(data != null){
    			int id = 0;
    			// Without an ID entry the id is 0, so all such notifications replace one another.
    			if(data.containsKey(ID))
    			{
    				id = data.getInt(ID);
    			}
    			
    			if(data.containsKey(TITLE)){
    				mBuilder.setContentTitle((String)data.get(TITLE));
    			}else{
    				mBuilder.setContentTitle("");
    			}
    			if(data.containsKey(MESSAGE)){
    				mBuilder.setContentText((String)data.get(MESSAGE));
    			}else{
    				mBuilder.setContentText("");
    			}
    			// ICON must be an Integer drawable resource id; without it the app's own icon from
    			// its ApplicationInfo is used.
    			if(data.containsKey(ICON)){
    				mBuilder.setSmallIcon((Integer)data.get(ICON));
    			}else{
    				mBuilder.setSmallIcon(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon);
    			}
    			if(data.containsKey(SOUND)){
    				// SOUND is parsed as a URI string; WHEN below must be a Long time in
    				// milliseconds.
    				mBuilder.setSound(Uri.parse((String)data.get(SOUND)));
    			}else{
    				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    			}
    			if(data.containsKey(WHEN)){
    				mBuilder.setWhen((Long)data.get(WHEN));
    			}
    			// Only the key's presence is checked. Without VIBRATE the pattern is wait 0 ms,
    			// buzz 500, pause 250, buzz 500; with it, no pattern is set. Likewise any
    			// AUTOCANCEL value turns auto-cancel on.
    			if(!data.containsKey(VIBRATE)){
	    			mBuilder.setVibrate(new long[] { 0, 500, 250, 500 });
	    		} 
	    		if(data.containsKey(AUTOCANCEL)){
	    			mBuilder.setAutoCancel(true);
	    		}else{
	    			mBuilder.setAutoCancel(false);
	    		}
	    		
	    		// Creates an explicit intent for an Activity in your app
	    		Intent resultIntent = new Intent(context, callingClass);
	    		resultIntent.putExtra("kk", 23);
	    		
	    		// A random request code keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT
	    		// does not overwrite the intent of an earlier notification.
	    		Random generator = new Random();
	    		
	            PendingIntent resultPendingIntent =
	                PendingIntent.getActivity(context,
                    							generator.nextInt(),
	                    						resultIntent,
	                    						PendingIntent.FLAG_UPDATE_CURRENT);
	    		
	    		mBuilder.setContentIntent(resultPendingIntent);

	
	    		NotificationManager mNotificationManager =
	    		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		// id allows you to update the notification later on.
	    		mNotificationManager.notify(id, mBuilder.build());
    	
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public static void HideNotification(Context context, int id)
    {
		NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(id);
    }
    
    public static void HideAllNotifications(Context context)
    {
		NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
    }
}
