/*
 * Robolectric tests of the Notifications helper, which turns a Bundle of known keys into a
 * notification posted under the bundle's ID and can remove one notification or all of them. A
 * Bundle with every key set is checked against one holding only an ID, which shows the defaults.
 * Results are read back through the shadow notification manager.
 */
package com.obberel.libwindpix.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.torrinex.primaryscience.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system notification manager, used to look up posted notifications by id and to
	 * count them.
	 */
	final ShadowNotificationManager manager =
			shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void showsEachBundleKeyAndHides() {
		Bundle all = new Bundle();
		// The ID becomes the notification manager's id, which both getNotification and
		// HideNotification look up.
		all.putInt(Notifications.ID, 7);
		all.putString(Notifications.TITLE, "Title");
		all.putString(Notifications.MESSAGE, "Message");
		all.putInt(Notifications.ICON, R.drawable.app_banner);
		all.putString(Notifications.SOUND, "content://media/bell");
		all.putLong(Notifications.WHEN, 1234L);
		all.putBoolean(Notifications.VIBRATE, true);
		all.putBoolean(Notifications.AUTOCANCEL, false);
		Notifications.ShowNotification(application, all, Activity.class);
		Notification shown = manager.getNotification(7);
		assertEquals("Title", shadowOf(shown).getContentTitle());
		assertEquals("Message", shadowOf(shown).getContentText());
		assertEquals(R.drawable.app_banner, shown.icon);
		assertEquals(Uri.parse("content://media/bell"), shown.sound);
		assertEquals(1234L, shown.when);
		assertNull(shown.vibrate);
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// With only an ID set the defaults apply: an empty title, the app icon, the default
		// notification sound, a 0, 500, 250, 500 vibrate pattern and no auto-cancel.
		Bundle idOnly = new Bundle();
		idOnly.putInt(Notifications.ID, 8);
		Notifications.ShowNotification(application, idOnly, Activity.class);
		Notification plain = manager.getNotification(8);
		assertEquals("", shadowOf(plain).getContentTitle());
		assertEquals(R.drawable.app_icon, plain.icon);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), plain.sound);
		assertArrayEquals(new long[]{0, 500, 250, 500}, plain.vibrate);
		assertEquals(0, plain.flags & Notification.FLAG_AUTO_CANCEL);

		// Hiding id 7 leaves id 8 posted, which hiding all then removes, bringing the count to
		// zero.
		Notifications.HideNotification(application, 7);
		assertNull(manager.getNotification(7));
		Notifications.HideAllNotifications(application);
		assertEquals(0, manager.size());
	}

	@Test
	public void badDataShowsNothing() {
		Bundle wrongType = new Bundle();
		// An ICON stored as a String instead of an int, and a null bundle, must each post nothing
		// and throw nothing, since an exception would fail the test.
		wrongType.putString(Notifications.ICON, "app_icon");
		Notifications.ShowNotification(application, wrongType, Activity.class);
		Notifications.ShowNotification(application, null, Activity.class);
		assertEquals(0, manager.size());
	}
}
