/*
 * Tests LibVideo under Robolectric with a shadow MediaPlayer whose media info and video size are
 * set per test. Each test resets the singleton, loads videos by path, advances the main looper
 * with idle, and checks the messages to the game in the "Unity" log and the player's state. The
 * tests cover the video life cycle, load failures and errors, stalled buffering, the gating of
 * player calls by status, and volume.
 */
package com.ixnoro.libvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibVideoTest {
	LibVideo lib;
	/**
	 * Read by the create listener when each player is made, so changing it affects only videos
	 * loaded afterwards.
	 */
	int width = 320;

	@Before
	public void setUp() {
		// Clears the singleton, so each test starts with a fresh LibVideo and fresh video ids.
		ReflectionHelpers.setStaticField(LibVideo.class, "_instance", null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		lib = LibVideo.getInstance();
		// The device: every source is a 90.5 s video of width x 180.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", width);
			ReflectionHelpers.setField(shadow, "videoHeight", 180);
		});
	}

	static List<String> sent() {
		List<String> Res = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) Res.add(item.msg);
		return Res;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Creates a video, loads the path and runs the posted preparation, then returns the new id.
	 */
	int loaded(String path) {
		int id = lib.CreateVideo();
		lib.Load(id, path);
		idle(0);
		return id;
	}

	ShadowMediaPlayer player(int id) {
		return shadowOf(lib.Videos.get(id).Player);
	}

	@Test
	public void videoLifeFromCreateToUnload() {
		int first = lib.CreateVideo();
		// Ids are expected to run one after another, so the next CreateVideo, inside loaded,
		// yields first + 1.
		int id = first + 1;
		assertEquals(id, loaded("apk://clip.mp4"));
		assertTrue(sent().contains("_LibVideo._OnPrepare(" + id + ")"));

		lib.Setup(id);
		assertTrue(sent().contains("_LibVideo._OnLoad(" + id + ")"));
		assertEquals(320, lib.GetWidth(id));
		assertEquals(180, lib.GetHeight(id));
		int texture = lib.GetTextureId(id);
		assertTrue(texture != 0);

		lib.Play(id);
		assertTrue(lib.IsPlaying(id));
		// Forces the flag on, so the test shows that UpdateTexture returns the texture id and
		// clears it.
		lib.Videos.get(id).NeedUpdateTexture = true;
		assertEquals(texture, lib.UpdateTexture(id));
		assertFalse(lib.Videos.get(id).NeedUpdateTexture);
		lib.Seek(id, 1.2345f);
		idle(0);
		// 1.2345 s becomes 1234 ms, truncated rather than rounded, and reads back as 1.234 s.
		assertEquals(1234, player(id).getCurrentPositionRaw());
		assertEquals(1.234f, lib.GetCurrentTime(id), 0.0001f);
		assertEquals(90.5f, lib.GetTotalTime(id), 0.0001f);
		lib.SetVelocity(id, 1.5f);
		assertEquals(1.5f, lib.GetVelocity(id), 0f);

		lib.Pause(id);
		assertFalse(lib.IsPlaying(id));
		lib.Stop(id);
		idle(0);
		assertEquals(0f, lib.GetCurrentTime(id), 0f);
		lib.Play(id);
		// 90500 ms is the whole clip, so playing from 0 reaches the end message.
		idle(90500);
		assertTrue(sent().contains("_LibVideo._OnEnd(" + id + ")"));

		ShadowMediaPlayer released = player(id);
		lib.Unload(id);
		// Unload is expected to release the player, leaving its shadow in END, and to drop the id
		// from Videos.
		assertEquals(State.END, released.getState());
		assertNull(lib.Videos.get(id));
	}

	@Test
	public void loadFailuresAndErrors() throws Exception {
		// A missing apk file fails the load, yet the same id can be loaded again with a valid
		// path.
		int missing = loaded("apk://missing.mp4");
		assertTrue(sent().contains("_LibVideo._OnFailLoad(" + missing + ")"));
		lib.Load(missing, "apk://clip.mp4");
		idle(0);
		assertTrue(sent().contains("_LibVideo._OnPrepare(" + missing + ")"));

		// A player that reports width 0 is expected to fail the load and never send _OnPrepare.
		width = 0;
		int noWidth = loaded("/sdcard/clip.mp4");
		assertTrue(sent().contains("_LibVideo._OnFailLoad(" + noWidth + ")"));
		assertFalse(sent().contains("_LibVideo._OnPrepare(" + noWidth + ")"));

		width = 320;
		int system = loaded("apk://clip.mp4");
		// MEDIA_ERROR_UNKNOWN with this extra counts as a failed load, not as a runtime error.
		player(system).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
		assertTrue(sent().contains("_LibVideo._OnFailLoad(" + system + ")"));

		int other = loaded("apk://clip.mp4");
		player(other).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
		// Any other error arrives as JSON inside _OnError(...). The id, the extra as Code and a
		// readable message are checked.
		JSONObject error = new JSONObject(sent().get(sent().size() - 1).replaceFirst("^_LibVideo._OnError\\((.*)\\)$", "$1"));
		assertEquals(other, error.getInt("Id"));
		assertEquals(MediaPlayer.MEDIA_ERROR_IO, error.getInt("Code"));
		assertEquals("MediaPlayer error: server died io error", error.getString("Message"));
	}

	// Instrumented, the package reads the Robolectric clock from System.currentTimeMillis.
	@Test
	@Config(instrumentedPackages = "com.ixnoro.libvideo")
	public void stalledBufferingFailsTheLoad() {
		// A 60 s preparation delay keeps the video unprepared while buffering updates arrive by
		// hand.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90500, 60000));
		int id = loaded("http://example.invalid/clip.mp4");
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(lib.Videos.get(id).Player, "mOnBufferingUpdateListener");
		String failed = "_LibVideo._OnFailLoad(" + id + ")";
		buffering.onBufferingUpdate(null, 40);
		// Progress moves from 40 to 50 at 9 s, then stays at 50.
		idle(9000);
		buffering.onBufferingUpdate(null, 50);
		idle(9000);
		buffering.onBufferingUpdate(null, 50);
		// At 18 s the percentage has not changed for 9 s, and the load is still alive.
		assertFalse(sent().contains(failed));
		idle(1000);
		buffering.onBufferingUpdate(null, 50);
		// At 19 s the same 50 has lasted 10 s, and the load is expected to fail.
		assertTrue(sent().contains(failed));
	}

	@Test
	public void statusGatesPlayerCalls() {
		int id = lib.CreateVideo();
		Video video = lib.Videos.get(id);
		// Before any load, Play, Seek and SetVelocity are expected to change nothing. The getters
		// give 0 total time and velocity 1.
		lib.Play(id);
		lib.Seek(id, 3f);
		lib.SetVelocity(id, 2f);
		assertEquals(Video.STATUS.NOT_LOAD, video.Status);
		assertEquals(0f, lib.GetTotalTime(id), 0f);
		assertEquals(1f, lib.GetVelocity(id), 0f);
		// Unloading a video that was never loaded must not throw.
		lib.Unload(lib.CreateVideo());

		lib.Load(id, "apk://clip.mp4");
		// While loading, Play leaves the status at LOADING and the current time at 0.
		lib.Play(id);
		assertEquals(Video.STATUS.LOADING, video.Status);
		assertEquals(0f, lib.GetCurrentTime(id), 0f);

		idle(0);
		lib.Pause(id);
		lib.Stop(id);
		assertEquals(Video.STATUS.LOAD, video.Status);

		// Play then Pause gives PAUSE. Velocity can still be set while paused and reads back.
		lib.Play(id);
		lib.Pause(id);
		lib.SetVelocity(id, 2f);
		assertEquals(Video.STATUS.PAUSE, video.Status);
		assertFalse(lib.IsPlaying(id));
		assertEquals(2f, lib.GetVelocity(id), 0f);
	}

	@Test
	public void volumeIsAFractionOfTheMusicStream() {
		int id = loaded("apk://clip.mp4");
		AudioManager audio = (AudioManager) lib.context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		lib.SetVolume(id, 0.5f);
		// The fraction is applied to the music stream's maximum and truncated. With a maximum of
		// 15, 0.5 gives 7, and GetVolume reads 7/15.
		assertEquals((int) (max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals((float) (int) (max * 0.5f) / max, lib.GetVolume(id), 0.0001f);
		lib.Mute(id, true);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
