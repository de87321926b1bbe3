package com.obberel.libwindpix;

import org.json.JSONObject;

/**
 * Talks to the server at URL, which BeaconService sets from the "serverURL" setting.
 */
public class ServerProtocol {
	private static ServerProtocol _instance = null;

	public String URL;

	public static synchronized ServerProtocol getInstance(){
		if (_instance == null)
			_instance = new ServerProtocol();
		return _instance;
	}

	/**
	 * Posts the user info off the main thread; the reply or the error reaches the callback on that
	 * thread.
	 */
	public void sendUserInfo(JSONObject UserInfo, ClientConnection.CallBack Callback){
		new ClientConnection(URL, UserInfo, Callback).start();
	}
}
