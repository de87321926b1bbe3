/*
 * Stand-in for Unity's engine class, which can't be had outside a Unity build. It holds only what
 * the plug-ins call: the game's activity, and UnitySendMessage, which logs each message under the
 * tag "Unity" so that a run shows what reached the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
