package com.obberel.libwindpix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings kept in the SharedPreferences of the given name. Arrays and objects are stored as JSON
 * text.
 */
public class Settings {
	SharedPreferences preferences;

	public Settings(Context context, String name){
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String GetString(String key){
		return preferences.getString(key, null);
	}

	/**
	 * Returns null when the key is absent or does not hold a JSON array.
	 */
	public Object[] GetArray(String key){
		String value = preferences.getString(key, null);
		if (value == null)
			return null;
		try {
			JSONArray array = new JSONArray(value);
			Object[] Res = new Object[array.length()];
			for (int i = 0; i < Res.length; i++) Res[i] = array.get(i);
			return Res;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void SetArray(String key, String[] values){
		JSONArray array = new JSONArray();
		for (String value: values) array.put(value);
		preferences.edit().putString(key, array.toString()).commit();
	}

	/**
	 * Returns an empty object when the key is absent or does not hold a JSON object.
	 */
	public JSONObject GetJson(String key){
		String value = preferences.getString(key, null);
		if (value != null) {
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}
}
