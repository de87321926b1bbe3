/*
 * Stand-in for Google's messaging service: play-services-gcm is not served here and its servers
 * can't be had. It holds only the members the plug-in calls. register makes a new registration id
 * on each call and fails, as the service does, while the device has no network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;
	private String registrationId;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public synchronized String register(String... senderIds) throws IOException {
		ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		registrationId = String.join(",", senderIds) + ":" + UUID.randomUUID();
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		if (registrationId == null)
			throw new IOException("Not registered");
		registrationId = null;
	}

	/** A message intent names its type in "message_type"; plain messages leave it out. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
