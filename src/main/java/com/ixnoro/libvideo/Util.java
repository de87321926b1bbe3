/*
 * Writes debug and error messages to the Android log under one tag.
 */
package com.ixnoro.libvideo;

import android.util.Log;

public class Util {
	private static final String TAG = "LibVideo";
	
	public static void TRACE(String m){
		Log.d(TAG, m);
	}
	
	public static void ERROR(String m){
		Log.e(TAG, m);
	}
}
