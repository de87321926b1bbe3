/*
 * Sends one JSON POST on its own thread and hands the parsed JSON reply, or an error text, to the
 * callback on that thread. The caller builds the object with the URL, body and callback, then
 * calls start. A status other than 200, a network failure and a reply that is not a JSON object
 * all go to OnError. Only a parsed reply goes to OnSuccess.
 */
package com.obberel.libwindpix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One HTTP request on its own thread: posts a JSON object and hands the JSON reply, or the error,
 * to the callback.
 */
public class ClientConnection extends Thread {
	public interface CallBack {
		void OnSuccess(JSONObject Res);
		void OnError(String Error);
	}

	final String Url;
	final JSONObject Data;
	final CallBack Callback;

	public ClientConnection(String Url, JSONObject Data, CallBack Callback){
		this.Url = Url;
		this.Data = Data;
		this.Callback = Callback;
	}

	@Override
	public void run(){
		JSONObject Res;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(Url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(Data.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reading the status sends the request and waits for the reply.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Callback.OnError("HTTP " + code);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			}
			// A body that is not a JSON object throws here and is reported through the catch.
			Res = new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Obberel.TRACE("Server error: " + e);
			Callback.OnError(e.toString());
			return;
		}
		// Kept outside the try, so an exception thrown by OnSuccess is not turned into an OnError
		// call.
		Callback.OnSuccess(Res);
	}
}
