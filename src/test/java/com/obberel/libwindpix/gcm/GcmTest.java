/*
 * Robolectric tests of the GCM plug-in's registration and push handling. Each test starts from
 * cleared Gcm statics and adds a listener that queues every registration id it is handed. A test
 * can then wait on the queue for an asynchronous registration, or check it at once for a cached
 * one. push sends a message through the real broadcast path: the receiver must start
 * GCMNotificationIntentService, whose onHandleIntent the helper then runs on the test thread.
 * posted() reads back what reached the notification manager.
 */
package com.obberel.libwindpix.gcm;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	final Application application = RuntimeEnvironment.getApplication();
	final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
	Activity activity;

	@Before
	public void setUp() {
		// Clears the static client and cached preferences so that a registration from an earlier
		// test cannot be reused.
		Gcm.gcm = null;
		Gcm.preferences = null;
		Gcm.addGcmListener(tokens::add);
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	List<Notification> posted() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void registersOncePerProjectAndAppVersion() throws Exception {
		Gcm.RegisterClient(activity, "123");
		String id = tokens.poll(5, SECONDS);
		assertNotNull(id);
		// The stored id is keyed by the key prefix, the project number and the app version, here
		// 1, so project "123" gives the prefix followed by "1231".
		assertEquals(id, application.getSharedPreferences(Gcm.GCM_PREFERENCES_KEY, Context.MODE_PRIVATE)
				.getString(Gcm.REGISTERID_PREF_KEY + "123" + 1, null));
		assertEquals(Activity.class, Gcm.getAppClassName(application));

		// A repeat for the same project is answered from the stored id before the call returns, so
		// poll needs no timeout; passing the application instead of an activity must leave the
		// recorded activity class unchanged.
		Gcm.RegisterClient(application, "123");
		assertEquals(id, tokens.poll());
		assertEquals(Activity.class, Gcm.getAppClassName(application));

		// A new project forces a fresh register call, and each register call makes an id that
		// differs from earlier ones.
		Gcm.RegisterClient(activity, "456");
		assertNotEquals(id, tokens.poll(5, SECONDS));

		Gcm.UnregisterClient();
		Gcm.RegisterClient(activity, "456");
		assertNotNull(tokens.poll(5, SECONDS));

		// After this call even a cached registration, which is delivered at once, must reach no
		// listener, so the emptiness check needs no wait.
		Gcm.removeGcmListener(null);
		Gcm.RegisterClient(activity, "123");
		assertTrue(tokens.isEmpty());
	}

	@Test
	public void retriesAfterAFailedRegistration() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network register throws an IOException, so the first attempt fails.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Gcm.WAIT_TIME_TOREPEATCLIENTREGISTER = 2000;
		Gcm.RegisterClient(activity, "123");
		// A job queued on AsyncTask's shared executor must still run within a second while the
		// failed registration waits to retry.
		CountDownLatch other = new CountDownLatch(1);
		AsyncTask.execute(other::countDown);
		assertTrue(other.await(1, SECONDS));
		assertNull(tokens.poll(1, SECONDS));
		// Once a connected network is back, a later retry, spaced by the shortened wait, must
		// deliver an id within five seconds.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertNotNull(tokens.poll(5, SECONDS));
	}

	/** Broadcasts a GCM intent and runs the service that the receiver starts. */
	void push(Intent message) {
		// Without this action getMessageType returns null instead of a message type.
		application.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly so that handling finishes on the test thread before
		// the asserts run.
		Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
		// The wake lock taken for the message must be released once handling ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushMessageBecomesNotification() throws Exception {
		Gcm.RegisterClient(activity, "123");
		push(new Intent().putExtra("message", "{\"alert\":\"Hello\"}"));
		Notification shown = posted().get(0);
		assertEquals("Primary Science", shadowOf(shown).getContentTitle());
		assertEquals("Hello", shadowOf(shown).getContentText());
		assertEquals(Activity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// An identical alert must not add a second notification, while different text adds one.
		push(new Intent().putExtra("message", "{\"alert\":\"Hello\"}"));
		assertEquals(1, posted().size());
		push(new Intent().putExtra("message", "{\"alert\":\"Hello again\"}"));
		assertEquals(2, posted().size());
	}

	@Test
	public void onlyMessagesWithAnAlertShowSomething() {
		Gcm.RegisterClient(activity, "123");
		String alert = "{\"alert\":\"Hello\"}";
		// Deleted and error message types show nothing even with an alert, and so do JSON without
		// "alert" and an intent with no "message" extra.
		push(new Intent().putExtra("message", alert).putExtra("message_type", "deleted_messages"));
		push(new Intent().putExtra("message", alert).putExtra("message_type", "send_error"));
		push(new Intent().putExtra("message", "{\"text\":\"Hello\"}"));
		push(new Intent().putExtra("other", alert));
		assertTrue(posted().isEmpty());
	}
}
