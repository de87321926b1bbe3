/*
 * Gives Unity code one shared entry point that creates Video players and drives them by integer
 * id. CreateVideo builds a Video, stores it in Videos under its Id and attaches a delegate that
 * turns each playback event into a UnitySendMessage to the "_LibVideo" object. Every other method
 * looks the id up in Videos and forwards the call to that Video. An id is usable from CreateVideo
 * until Unload removes it from the map.
 */
package com.ixnoro.libvideo;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LibVideo{
	/**
	 * Created lazily by whichever getInstance overload runs first; later calls return the same
	 * object and ignore any Activity passed in.
	 */
	private static LibVideo _instance = null;
	
	public Activity activity;
	Context context;
	
	/**
	 * Keyed by Video.Id; an entry is added by CreateVideo and removed only by Unload.
	 */
	Map<Integer,Video> Videos;
	
	protected LibVideo(){
		// The activity field has not been assigned yet at this point, so this constructor always
		// takes UnityPlayer.currentActivity.
		if(activity == null){
			activity = UnityPlayer.currentActivity;
		}
		context = activity.getApplicationContext();
		Videos = new HashMap<Integer,Video>();
	}
	
	protected LibVideo(Activity activity){
		this.activity = activity;
		context = activity.getApplicationContext();
		Videos = new HashMap<Integer,Video>();
	}
	
	public static LibVideo getInstance(){
		if(_instance == null){
			Util.TRACE("Creating libvideo object");
			_instance = new LibVideo();			
		}
		return _instance;
	}
	
	public static LibVideo getInstance(Activity activity){
		if(_instance == null){
			Util.TRACE("Creating libvideo object");
			_instance = new LibVideo(activity);			
		}
		return _instance;
	}
	
	public int CreateVideo(){
		final Video V = new Video(context,activity);
		Videos.put(Integer.valueOf(V.Id), V);
		// The delegate is attached before the id is returned, and a Video only raises events after
		// Load, so Unity receives every event for this id.
		V.delegate = new Video.VideoDelegate() {			
			@Override
			public void OnStop() {
				// OnStop, which Video raises when playback completes, is reported under the same
				// "_OnEnd" method name as OnEnd; the id travels as a decimal string such as "3".
				UnityPlayer.UnitySendMessage("_LibVideo", "_OnEnd", V.Id+"");
			}
			
			@Override
			public void OnPrepare() {
				UnityPlayer.UnitySendMessage("_LibVideo", "_OnPrepare", V.Id+"");
			}
			
			@Override
			public void OnLoad() {
				UnityPlayer.UnitySendMessage("_LibVideo", "_OnLoad", V.Id+"");
			}

			@Override
			public void OnFailLoad() {
				UnityPlayer.UnitySendMessage("_LibVideo", "_OnFailLoad", V.Id+"");				
			}
			
			@Override
			public void OnEnd() {
				UnityPlayer.UnitySendMessage("_LibVideo", "_OnEnd", V.Id+"");
			}

			@Override
			public void OnError(int Code, String Message) {
				// Unity receives a JSON string such as {"Id":3,"Code":...,"Message":"MediaPlayer
				// error: unknown io error"}, where Code is the player's extra error code.
				JSONObject Data = new JSONObject();
				try {
					Data.put("Id", V.Id);
					Data.put("Code", Code);
					Data.put("Message", Message);
					UnityPlayer.UnitySendMessage("_LibVideo", "_OnError", Data.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		return V.Id;
	}
	
	public void Load(int Id,String VideoPath){
		// Passes 0 as the texture id.
		Videos.get(Integer.valueOf(Id)).Load(VideoPath,0);
	}
	
	public void Setup(int Id){
		Videos.get(Integer.valueOf(Id)).SetupVideo();
	}
	
	public void Unload(int Id){
		// remove returns the Video before Unload runs, so the id is gone from the map even while
		// the player is being released; any later call with that id finds nothing.
		Videos.remove(Integer.valueOf(Id)).Unload();
	}
	
	public void Play(int Id){
		// Each forwarding method calls get directly, so an id that was never created or was
		// already unloaded gives null and the call throws NullPointerException.
		Videos.get(Integer.valueOf(Id)).Play();
	}
	
	public void Pause(int Id){
		Videos.get(Integer.valueOf(Id)).Pause();
	}
	
	public void Stop(int Id){
		Videos.get(Integer.valueOf(Id)).Stop();
	}
	
	public boolean IsPlaying(int Id){
		return Videos.get(Integer.valueOf(Id)).IsPlaying();
	}
	
	public int UpdateTexture(int Id){
		return Videos.get(Integer.valueOf(Id)).UpdateTexture();
	}
	
	public int GetTextureId(int Id){
		return Videos.get(Integer.valueOf(Id)).GetTextureId();
	}
	
	public int GetWidth(int Id){
		return Videos.get(Integer.valueOf(Id)).GetWidth();
	}
	
	public int GetHeight(int Id){
		return Videos.get(Integer.valueOf(Id)).GetHeight();
	}
	
	public float GetTotalTime(int Id){
		return Videos.get(Integer.valueOf(Id)).GetTotalTime();
	}
	
	public float GetCurrentTime(int Id){
		return Videos.get(Integer.valueOf(Id)).GetCurrentTime();
	}
	
	public void Seek(int Id,float Time){
		Videos.get(Integer.valueOf(Id)).Seek(Time);
	}
	
	public void SetVolume(int Id,float Vol){
		Videos.get(Integer.valueOf(Id)).SetVolume(Vol);
	}
	
	public float GetVolume(int Id){
		return Videos.get(Integer.valueOf(Id)).GetVolume();
	}
	
	public void Mute(int Id,boolean Muted){
		Videos.get(Integer.valueOf(Id)).Mute(Muted);
	}
	
	public void SetVelocity(int Id,float Vel){
		Videos.get(Integer.valueOf(Id)).SetVelocity(Vel);	
	}
	
	public float GetVelocity(int Id){
		return Videos.get(Integer.valueOf(Id)).GetVelocity();
	}
}
