package com.ixnoro.libvideo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Video{
	public enum STATUS{
		NOT_LOAD,
		LOADING,
		LOAD,
		PLAY,
		PAUSE,
		STOP;
	}
	public interface VideoDelegate{
		void OnLoad();
		void OnPrepare();
		void OnFailLoad();
		void OnEnd();
		void OnStop();
		void OnError(int Code,String Message);
	}
	
	public VideoDelegate delegate;
	
	boolean NeedUpdateTexture = false;
	ExternalTexture Texture;
	
	/**
	 * NOT_LOAD, then LOADING in Load, then LOAD in onPrepared or SetupVideo, then PLAY, PAUSE or
	 * STOP. Load ignores calls while LOADING; a failed load goes back to NOT_LOAD.
	 */
	STATUS Status = STATUS.NOT_LOAD;
	int LoadingTry = 3;
	/**
	 * Taken from the static NextId counter, so ids are 0, 1, 2… in creation order across all
	 * Videos in the process.
	 */
	int Id;
	int Width,Height;
	float Velocity = 1.0f;
	
	SurfaceTexture SurfaceTex;
	Surface surface;
	
	/**
	 * In milliseconds: a load fails once buffering has shown no progress for 10 seconds.
	 */
	private final long MAX_WAIT_TIME = 10000;
	private long startTime;
	private int lastPercentage = 0;
	
	static int NextId=0;
	
	String VideoPath;
	
	MediaPlayer Player;	
	Context context;
	Activity activity;
	
	
	private boolean prepared = false;
	private final int MEDIA_ERROR_SYSTEM = Integer.MIN_VALUE;
	
	public Video(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		Id = NextId++;
		Util.TRACE("Creating video "+Id);
	}
	
	/**
	 * Releases the previous player and textures first, so Reload can run repeatedly on one Video.
	 */
	void ResetPlayer(){
		if(Player != null)
			Player.release();		
		if(SurfaceTex != null)
			SurfaceTex.release();
		
		Util.TRACE("Creating media player");
		Player = new MediaPlayer();
		Player.reset();
		
		// Freed before Reload replaces Texture with a new ExternalTexture.
		if(Texture != null)
			Texture.FreeResources();
		
		Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {				
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String cause = "";
				// Example: what = MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_IO yields
				// "MediaPlayer error: server died io error", and OnError receives extra as its
				// code.
				switch(extra){
					case MediaPlayer.MEDIA_ERROR_IO:
						cause = "io error";
						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						cause = "malformed";
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						cause = "time out";
						break;
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						cause = "unsupported";
						break;
					default:
						cause = "internal";
						break;
				}
				String ErrorString;
				Util.ERROR(what+"->"+extra+", is playing: "+Player.isPlaying());
				//an unknown system error is reported as a failed load instead of an error
				if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MEDIA_ERROR_SYSTEM && delegate != null) {
                    Util.TRACE("MediaPlayer error: unknown error");
                    // If delegate is null, this branch is skipped and the error takes the logging
                    // path below.
                    OnFailLoad();
                }else{
                    ErrorString = "MediaPlayer error: "+(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED?"server died":"unknown")+" "+cause;
                    Util.ERROR(ErrorString);
                    if(delegate != null)
                        delegate.OnError(extra, ErrorString);
                }
				// Returning false tells MediaPlayer the error was not handled, so it also calls
				// the completion listener, once SetupVideo has set one.
				return false;
			}
		});
		Player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Only rising percentages restart the clock. Example: 30 then 40 restarts it; if
				// later updates still report 40 ten seconds on, the check below fails the load.
				if(percent > lastPercentage) {
					lastPercentage = percent;
					startTime = System.currentTimeMillis();
				}
					
				// Checked only when a buffering update arrives; with no updates, no timeout fires.
				// The failed load leaves LOADING, so it is reported once.
				if(!prepared && Status == STATUS.LOADING && System.currentTimeMillis() - startTime >= MAX_WAIT_TIME) {
					Util.ERROR("Max waiting time to play");
					OnFailLoad();
				}
			}
		});
	}
	
	public void Load(String Path,int TextureId){
        // Any status except LOADING starts a new load, including PLAY, which replaces the current
        // player.
        if (Status != STATUS.LOADING){
			VideoPath = Path;
			Status = STATUS.LOADING;

			Util.TRACE("Loading video "+Id +": "+VideoPath);
			Reload();
		}	
	}
	
	
	void OnFailLoad(){
		Status = STATUS.NOT_LOAD;
		if(delegate != null)
			delegate.OnFailLoad();
	}
	
	public void Reload(){
		ResetPlayer();
		
		try{		
			if(VideoPath.startsWith("apk://")){
				AssetFileDescriptor afd = context.getAssets()
						.openFd(VideoPath.substring(6,VideoPath.length()));
				Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
			}else{
                // Any other path is parsed as a URI and opened with these extra headers.
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("rtsp_transport", "tcp");
                headers.put("max_analyze_duration", "500");
				Player.setDataSource(context, Uri.parse(VideoPath), headers);
			}
			
			Util.TRACE("Create ExternalTexture...");
			Texture = new ExternalTexture();
			// The SurfaceTexture is built on the GL texture name held by Texture, so frames the
			// player decodes are delivered to that texture.
			SurfaceTex = new SurfaceTexture(Texture.ExternalTexture);
			Util.TRACE("SurfaceTexture->"+SurfaceTex.toString());
			SurfaceTex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					// Set on the frame callback thread and cleared by UpdateTexture, both under the
					// Video's lock. updateTexImage must run on the thread whose GL context owns the
					// texture.
					synchronized(Video.this){
						NeedUpdateTexture = true;
					}
				}
			});
		
			surface = new Surface(SurfaceTex);
			Util.TRACE("Surface->"+surface.toString());
			Player.setSurface(surface);
			surface.release();
			
			Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {	
					// Zero width is treated as a failed load.
					if(Player.getVideoWidth() == 0 ) {
						Util.ERROR("Video width is 0");
						OnFailLoad();
						return;
					}
					
					// Status is already LOAD here; SetupVideo sets it again.
					Status = STATUS.LOAD;
					Width = Player.getVideoWidth();
					Height = Player.getVideoHeight();
					
					Util.TRACE("Media player prepared "+Width+"x"+Height);
					
					if(delegate != null)
						delegate.OnPrepare();
					prepared = true;
				}
			});		
			
			// The timeout state is reset before prepareAsync, so the buffering check measures from
			// this attempt rather than from a previous one.
			startTime = System.currentTimeMillis();
			prepared = false;
			lastPercentage = 0;
			
			Player.prepareAsync();
			Util.TRACE("Preparing player...");
		}catch(IOException e){
			e.printStackTrace();	
			OnFailLoad();
		}catch(IllegalStateException e){
			e.printStackTrace();
			OnFailLoad();
		}catch(RuntimeException e){
	    	e.printStackTrace();
	    	OnFailLoad();
	    }
	}
	
	public void SetupVideo(){
		Util.TRACE("SetupVideo "+Id+" "+Width+"*"+Height+"...");		
		// Texture is only created by Reload, and Width and Height only by onPrepared, so this call
		// belongs after OnPrepare; before any Load, Texture is null.
		Texture.Initialize(Width, Height);				
		
		Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				Util.TRACE("Player stopped");
				Status = STATUS.STOP; 
				if(delegate != null)
					delegate.OnStop();
			}
		});
		Status = STATUS.LOAD;
		if(delegate != null)
			delegate.OnLoad();
	}
	
	public void Unload(){	
		Util.TRACE("Unloading "+Id+"...");
		// Stop acts only from PLAY or PAUSE; Unload then frees the texture, the SurfaceTexture and
		// the player without changing Status.
		Stop();
		if (Texture != null)
			Texture.FreeResources();
		if (SurfaceTex != null)
			SurfaceTex.release();
		if (Player != null)
			Player.release();
		Util.TRACE("Unload");
	}
	
	public void Play(){
		Util.TRACE("Play "+Id+"...");
		// Play acts from LOAD, PAUSE or STOP, then reapplies the stored speed.
		if(Status != STATUS.NOT_LOAD && Status != STATUS.LOADING){
			Util.TRACE("Playing");
			Status = STATUS.PLAY;
			Player.start();
			ApplyVelocity();
		}
	}
	
	public void Pause(){
		Util.TRACE("Pause "+Id+"...");
		if(Status == STATUS.PLAY){
			Util.TRACE("Paused");
			Status = STATUS.PAUSE;
			Player.pause();	
		}
	}
	
	public void Stop(){
		Util.TRACE("Stopping "+Id+"...");
		// Pausing and seeking to 0 keeps the player prepared, so Play can start it again from the
		// beginning.
		if(Status == STATUS.PLAY || Status == STATUS.PAUSE){
			Util.TRACE("Stoppped...");
			Status = STATUS.STOP;
			Player.pause();
			Player.seekTo(0);
		}
	}
	
	public boolean IsPlaying(){
		return Player.isPlaying();
	}
	
	public int UpdateTexture(){
		// Outside PLAY, no new frame is taken, so the texture keeps its last frame.
		if(Status != STATUS.PLAY)
			return GetTextureId();
		
		synchronized(this){
			if (NeedUpdateTexture){
				SurfaceTex.updateTexImage();	
				NeedUpdateTexture = false;
				Texture.DrawToTexture2D();	
			}
		}
		return GetTextureId();		
	}
	
	public int GetTextureId(){
		return Texture.Texture;
	}
	
	public int GetWidth(){
		return Width;
	}
	
	public int GetHeight(){
		return Height;
	}
	
	public float GetTotalTime(){
		if(Status == STATUS.NOT_LOAD || Status== STATUS.LOADING)
			return 0.0f;
		// Milliseconds to seconds: a duration of 90500 gives 90.5.
		return Player.getDuration()/1000.0f;
	}
	
	public float GetCurrentTime(){
		if(Status == STATUS.NOT_LOAD || Status== STATUS.LOADING)
			return 0.0f;
		return Player.getCurrentPosition()/1000.0f;
	}
	
	public void Seek(float Time){
		if(Status == STATUS.NOT_LOAD || Status== STATUS.LOADING)
			return;
		// Seconds to milliseconds, truncated: 12.3456 becomes 12345.
		Player.seekTo((int)(Time*1000.0f));
	}
	
	public void SetVolume(float Vol){
		// This changes the device's music stream, which every Video shares. Vol is a fraction of
		// the maximum: with a maximum of 15 and Vol 0.5, the level is set to 7.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int MaxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(MaxVol*Vol), 0);

	}
	
	public float GetVolume(){
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int MaxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Float division gives a fraction: level 7 of 15 returns about 0.467.
		return ((float)audio.getStreamVolume(AudioManager.STREAM_MUSIC)/MaxVol);		
	}
	
	public void Mute(boolean Muted){
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamMute(AudioManager.STREAM_MUSIC, Muted);		
	}
	
	/**
	 * A speed set while paused or stopped is kept and applied by Play, since a speed change starts
	 * a paused player.
	 */
	public void SetVelocity(float Vel){
		// Before a load completes, the call is ignored and the previous speed is kept.
		if(Status == STATUS.NOT_LOAD || Status== STATUS.LOADING)
			return;
		Velocity = Vel;
		if(Status == STATUS.PLAY)
			ApplyVelocity();
	}
	
	void ApplyVelocity(){
		// Only the speed is set; the player keeps its other playback parameters.
		Player.setPlaybackParams(new PlaybackParams().setSpeed(Velocity));
	}
	
	public float GetVelocity(){
		return Velocity;
	}
}
