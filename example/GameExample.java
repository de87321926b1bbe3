/*
 * Plays the Unity game's part under Robolectric: it calls the plug-ins' public calls as the game's
 * scripts would and prints what comes back. Robolectric plays Android; what stands for the device
 * (the player's media info, a scanned advertisement) is set here. Run: mvn -q test -Dtest=GameExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixnoro.libvideo.LibVideo;
import com.obberel.libwindpix.beacon.BeaconService;
import com.obberel.libwindpix.gcm.Gcm;
import com.obberel.libwindpix.gcm.GCMNotificationIntentService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import replacement.UserInfoServer;

/**
 * The test plays the game's part: the video plug-in first, then push messages, then beacon
 * reporting. All three sections share one activity and one Robolectric clock, which advances only
 * through idle.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	static final String REGION = "e2c56db5dffb48d2b060d0f5a71096e0";
	/**
	 * Number of the Unity log entries already printed, so that each call of unity prints only the
	 * new ones.
	 */
	int shown = 0;

	/** Prints what reached the Unity objects since the last call. */
	void unity() {
		// Messages to the game are read back from the log tag "Unity". The list grows through the
		// whole run, so it is read from index shown onwards.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		for (; shown < sent.size(); shown++) System.out.println("  Unity got " + sent.get(shown).msg);
	}

	/**
	 * Advances the main looper's clock by millis and runs every task that falls due, so idle(0)
	 * runs only what is already posted.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls up to 100 times at 50 ms, so it gives up after about 5 s. It does not fail when the
	 * condition never holds, so the printed values show what happened.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
	}

	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application application = activity.getApplication();
		// Set before any plug-in call, as the game's player would have it.
		UnityPlayer.currentActivity = activity;

		System.out.println("== Video ==");
		// The device: each source is a 12 s video of 640x360.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		// ShadowMediaPlayer has no setter for the video size, so each new player's shadow gets
		// 640x360 by reflection.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});
		LibVideo lib = LibVideo.getInstance();
		// Two videos, each under its own id, which every later call takes as its first argument.
		int intro = lib.CreateVideo(), trailer = lib.CreateVideo();
		System.out.println("CreateVideo -> " + intro + ", " + trailer);
		lib.Load(intro, "apk://clip.mp4");
		lib.Load(trailer, "file:///sdcard/Movies/trailer.mp4");
		// Runs the posted preparation, so _OnPrepare for each loaded video can reach the log
		// before unity prints it.
		idle(0);
		unity();
		lib.Setup(intro);
		unity();
		System.out.println("GetWidth x GetHeight -> " + lib.GetWidth(intro) + "x" + lib.GetHeight(intro)
				+ ", GetTextureId -> " + lib.GetTextureId(intro));
		lib.Play(intro);
		System.out.println("Play; IsPlaying -> " + lib.IsPlaying(intro) + ", UpdateTexture -> " + lib.UpdateTexture(intro));
		// The idle afterwards lets the seek complete before the time is read.
		lib.Seek(intro, 4.5f);
		idle(0);
		System.out.println("Seek(4.5); GetCurrentTime -> " + lib.GetCurrentTime(intro) + ", GetTotalTime -> " + lib.GetTotalTime(intro));
		lib.SetVelocity(intro, 1.5f);
		lib.SetVolume(intro, 0.6f);
		System.out.println("GetVelocity -> " + lib.GetVelocity(intro) + ", GetVolume -> " + lib.GetVolume(intro));
		lib.Pause(intro);
		System.out.println("Pause; IsPlaying -> " + lib.IsPlaying(intro));
		lib.Stop(intro);
		// Without this idle the stop has not settled, and GetCurrentTime would not yet read 0.
		idle(0);
		System.out.println("Stop; GetCurrentTime -> " + lib.GetCurrentTime(intro));
		lib.Play(intro);
		// Twelve seconds is the whole 12000 ms clip, so playback reaches its end and the next
		// unity call prints the end message.
		idle(12000);
		unity();
		lib.Unload(intro);
		lib.Unload(trailer);
		System.out.println("Unload both");

		System.out.println("== Push ==");
		// A blocking queue, so a token from another thread can be awaited with poll and a timeout.
		LinkedBlockingQueue<String> tokens = new LinkedBlockingQueue<>();
		Gcm.addGcmListener(tokens::add);
		Gcm.RegisterClient(activity, "123456789");
		System.out.println("RegisterClient -> token " + tokens.poll(5, TimeUnit.SECONDS));
		Gcm.RegisterClient(activity, "123456789");
		// poll without a wait prints only what has arrived by now, which is null if nothing has.
		System.out.println("RegisterClient again -> cached token " + tokens.poll());
		application.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "{\"alert\":\"A new lesson is ready\"}"));
		idle(0);
		// Robolectric records the service start asked for by the receiver instead of running it.
		// The intent is taken here and the service is run by hand on the next line.
		Intent started = shadowOf(application).getNextStartedService();
		Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to about 5 s for the service to post its notification.
		waitFor(() -> shadowOf(notifications).size() > 0);
		for (Notification shown : shadowOf(notifications).getAllNotifications())
			System.out.println("Notification: " + shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
		Gcm.UnregisterClient();

		System.out.println("== Beacons ==");
		UserInfoServer server = new UserInfoServer(REGION, REGION + "0001");
		// BeaconService reads the server address and the user info to report from these settings.
		application.getSharedPreferences("com.obberel", Context.MODE_PRIVATE).edit()
				.putString("serverURL", server.url()).putString("lastUserInfo", "{\"user\":\"player-1\"}").commit();
		Intent intent = new Intent(application, BeaconService.class);
		// Started and then bound, as a client would, to get the service object itself.
		BeaconService service = ((BeaconService.ServiceBinder) Robolectric.buildService(BeaconService.class, intent)
				.create().startCommand(0, 1).get().onBind(intent)).getService();
		service.listenBeaconRegions(new String[]{REGION});
		System.out.println("listenBeaconRegions(" + REGION + ")");
		// The device: one iBeacon of the region, Major 1, Minor 2, is scanned.
		byte[] record = new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15,
				(byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
				(byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0,
				0, 1, 0, 2, (byte) 0xc5};
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -62, 0);
		// Hands the one result to every callback the service registered with the shadow scanner.
		for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) callback.onScanResult(1, result);
		waitFor(() -> server.reports.size() == 1);
		// Forty seconds without a sighting passes the beacon's timeout, so a leave report follows
		// the entry report.
		idle(40000);
		waitFor(() -> server.reports.size() == 2);
		System.out.println("Saved regions after the server's reply: " + application
				.getSharedPreferences("com.obberel", Context.MODE_PRIVATE).getString("beaconRegions", null));
		server.stop();
	}
}
