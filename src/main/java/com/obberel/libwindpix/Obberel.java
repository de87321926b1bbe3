package com.obberel.libwindpix;

import android.util.Log;

/**
 * Logs under the tag "Obberel", the tag the beacon and push classes use.
 */
public class Obberel {
	private static final String TAG = "Obberel";

	public static void TRACE(String m){
		Log.d(TAG, m);
	}
}
