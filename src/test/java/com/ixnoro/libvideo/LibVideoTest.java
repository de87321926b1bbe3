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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibVideoTest {
	LibVideo lib;
	int width = 320;

	@Before
	public void setUp() {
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
		lib.Videos.get(id).NeedUpdateTexture = true;
		assertEquals(texture, lib.UpdateTexture(id));
		assertFalse(lib.Videos.get(id).NeedUpdateTexture);
		lib.Seek(id, 1.2345f);
		idle(0);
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
		idle(90500);
		assertTrue(sent().contains("_LibVideo._OnEnd(" + id + ")"));

		ShadowMediaPlayer released = player(id);
		lib.Unload(id);
		assertEquals(State.END, released.getState());
		assertNull(lib.Videos.get(id));
	}
}
