/*
 * Adapts a bound MediaPlayerService to the LanroviaMediaPlayerBase player interface. bindVideo
 * starts and binds the service with a URI, and serviceConnection records the service and its bound
 * state once connected. Making the SurfaceView visible then leads to surfaceCallback, which hands
 * the surface to the service, applies any queued seek and resumes playback. Status messages from
 * the service arrive on messageHandler and are turned into the base class listener callbacks.
 * releaseService undoes the binding, and most calls check bound first because mediaService is only
 * set while connected.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Uses MediaPlayerService for playback.
 */
public class TelviNexServiceMediaPlayer extends LanroviaMediaPlayerBase
							  implements AudioManager.OnAudioFocusChangeListener {
	public static final String TAG = TelviNexServiceMediaPlayer.class.getSimpleName();
	
	public SurfaceView surfaceView;
	public SurfaceHolder surfaceHolder;
	public MediaPlayerService mediaService;
	public Context context;
	/**
	 * True only between onServiceConnected and releaseService or onServiceDisconnected, the span
	 * in which mediaService may be used.
	 */
	public boolean bound = false;
	/**
	 * Set when playVideo is requested and cleared by MSG_PLAYER_PREPARED or MSG_PLAYER_STOP; while
	 * set, surfaceCreated does not resume playback.
	 */
	public boolean preparing = false;
	public Uri videoUri = null;
	public boolean audioOnly = false;
	/**
	 * -1 means no seek is queued; seekTo stores a position here while unbound, and surfaceCreated
	 * applies it once the service is bound and a surface exists.
	 */
	public long pendingSeekPosition = -1;
	public boolean connecting;
	
	
	
	public TelviNexServiceMediaPlayer(AppCompatActivity activity) {
		context = activity;
	}
	
	
	public TelviNexServiceMediaPlayer(Context activityCtx, SurfaceView sv) {
		context = activityCtx;
		surfaceView = sv;
	}
	
	
	public TelviNexServiceMediaPlayer(Context activityCtx, boolean audioOnly) {
		this.audioOnly = audioOnly;
		context = activityCtx;
	}

	
	public void setSurfaceView(SurfaceView sv) {
		surfaceView = sv;
	}
	
	
	/**
	 * Clears bound before making the surface GONE, so surfaceDestroyed, which checks bound, does
	 * not call suspendPlayer on a service that is being torn down.
	 */
	public final void releaseService() {
		if (bound == false || serviceConnection == null) {
			return;
		}
		else {
			bound = false;
			mediaService.stopVideo();
			mediaService.uninitPlayer();
			if (! audioOnly) {
				// Needs surfaceHolder from an earlier setupSurfaceView in video mode.
				surfaceHolder.setSizeFromLayout();
				surfaceHolder.removeCallback(surfaceCallback);
				surfaceView.setVisibility(SurfaceView.GONE);
			}
			context.unbindService(serviceConnection);
			// The service was also started with startService, so unbinding alone would not stop
			// it.
			context.stopService(new Intent(context, MediaPlayerService.class));
			return;
		}
	}
	
	
	public void bindVideo() {
		bindVideo(null);
		setupSurfaceView();
	}
	
	
	/**
	 * Does nothing when both url and videoUri are null, or when already bound; a non-null url
	 * replaces the stored videoUri.
	 */
	public void bindVideo(Uri url) {
		if (url == null && videoUri == null) {
			return;
		}
		if (! bound) {
			Intent serviceIntent = new Intent(context, MediaPlayerService.class);
			if (url != null) {
				serviceIntent.setData(url);
				videoUri = url;
			}
			else if (videoUri != null) {
				serviceIntent.setData(videoUri);
			}				
			setupSurfaceView();
			
			serviceIntent.setAction("fi.lanrovia.hbx.action.PLAY");
			context.startService(serviceIntent);
			// The connection result arrives later in serviceConnection.onServiceConnected, so
			// bound is still false when this method returns.
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	
	@Override
	public void destroy() {
		if (surfaceHolder != null) {
			surfaceHolder.removeCallback(surfaceCallback);
		}
	}


	@Override
	public void enableSubtitle(boolean enable) {
		if (bound) {
			mediaService.enableSubtitle(enable);
		}
	}
	
	
	@Override
	public AudioTrackCapability getAudioTrackCapability() {
		if (bound) {
			return mediaService.getAudioTrackCapability();
		}
		return null;
	}
	
	
	
	/**
	 * While unbound this returns the queued seek, so -1 when none is queued and 5000 after
	 * seekTo(5000).
	 */
	@Override
	public int getCurrentPosition() {
		if(!bound){
			return (int) pendingSeekPosition;
		}
		return (int) mediaService.getPosition();
	}
	
	
	@Override
	public int getDuration() {
		if (!bound) {
			return -1; 
		}
		return (int) mediaService.getDuration();
	}
	
	
	@Override
	public int getSelectedTrack(int trackType) {
		return 0;
	}
	
	
	@Override
	public SubtitleCapability getSubtitleCapability() {
		if (bound) {
			return mediaService.getSubtitleCapability();
		}
		return null;
	}
	
	
	@Override
	public int getTrackCount(int trackType) {
		return 0;
	}
	
	
	@Override
	public LanroviaTrackInfo getTrackInfo(int idx) {
		Log.w(TAG, "getTrackInfo not implemented");
		return null;
	}
	
 	@SuppressWarnings("rawtypes")
	@Override
	public List getTracksInfo(int trackType) {
 		Log.w(TAG, "getTracksInfo not implemented");
		List <Object> list = new ArrayList<Object>();
		return list;
	}

	
	@Override
	public void initMediaPlayer(Context context) {
		
	}
	
	
	/**
	 * Playing is derived only from the service not being paused, so an idle, unpaused service also
	 * counts as playing.
	 */
	@Override
	public boolean isPlaying() {
		if (! bound) {
			return false;
		}
		return ! mediaService.isPaused();
	}
	
	
	/**
	 * Every focus change, gains included, releases the service through suspend.
	 */
	@Override
	public void onAudioFocusChange(int focusChange){
		suspend();
	}
	
	
	/**
	 * Only acts in audio-only mode: when unbound it binds, and onServiceConnected calls back here,
	 * now bound, to initialise the audio player.
	 */
	@Override
	public void openVideo() {
		if (audioOnly) {
			if (bound) {
				mediaService.initAudioPlayer();
			}	
			else if (videoUri != null) {
				bindVideo(videoUri);
			}
		}		
	}
	
	
	@Override
	public void pause() {
		if (bound) {
			mediaService.playerPauseRestart();
		}
	}
	
	
	@Override
	public void release(boolean cleartargetstate) {
		if (bound) {
			releaseService();
		}		
	}
	
	
	@Override
	public void resume() {
		if (! bound) {
			bindVideo();
		}		
	}
	
	
	@Override
	public void scaleVideoView() {

	}
	
	
	/**
	 * While unbound the position is only queued; when bound, a seek to the current position is
	 * skipped.
	 */
	@Override
	public void seekTo(int pos) {
		if(!bound) {
			pendingSeekPosition=pos;
		}else {
			if (mediaService.getPosition() != pos) {
				mediaService.seek(pos);
			}
		}
	}
	
	
	@Override
	public void setSelectedTrack(int trackType, int idx) {
		
	}

	/**
	 * When bound, the current video is stopped before the new one is played, and preparing holds
	 * back resumePlayback in surfaceCreated until MSG_PLAYER_PREPARED.
	 */
	@Override
	public void setVideoURI(Uri path) {
		if (bound) {
			videoUri=path;
			mediaService.stopVideo();
			preparing = true;
			mediaService.playVideo(path.toString());	
		} else {
			bindVideo(path);
		}		
	}
	
	
	/**
	 * The header map is not used; the bindVideo call returns at once when already bound, so it
	 * only takes effect on the unbound path.
	 */
	@Override
	public void setVideoURI(Uri path, Map<String, String> header) {
		if (bound) {
			videoUri = path;
			preparing = true;
			mediaService.playVideo(path.toString());
		}
		bindVideo(path);
	}
	
	
	@Override
	public void setupSurfaceView() {
		if (surfaceView != null) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(surfaceCallback);
			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		}
	}
	
	
	@Override
	public void start() {
		// If the service is not bound or the player is not initialised, the service is released and
		// bound again with the last URI.
		if(bound && mediaService.isPlayerInitialized()) {
			mediaService.startPlayback();
		} else if (videoUri != null) {
			releaseService();
			bindVideo(videoUri);
		}
	}
	
	
	@Override
	public void stopPlayback() {
		releaseService();
	}
	
	
	@Override
	public void suspend() {
		if (bound) {
			releaseService();
		}
	}
	
	
	@Override
	public String toggleDebug() {
		if (! bound) {
			return "Enable debug";
		}
		return mediaService.toggleDebug();
	}
	
	
	@Override
	public String buildTrackName(int type,int streamIndex){
		return null;
	}


	@Override
	public boolean canSeekBackward() {
		if (!bound) {
			return false;
		}
		return !mediaService.isLiveStreaming();
	}


	@Override
	public boolean canSeekForward() {
		if (!bound) {
			return false;
		}
		return !mediaService.isLiveStreaming();
	}

	
	/**
	 * Links the binder to this wrapper: the Messenger routes service messages to messageHandler.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;
			connecting = false;
			mediaService = ((MediaPlayerService.VideoBinder)service).getService();
			mediaService.setMessenger(new Messenger(messageHandler)); 
			if (audioOnly ) {
				openVideo();
			}
			else {
				if (surfaceView.getVisibility() == SurfaceView.VISIBLE || SurfaceView.INVISIBLE == surfaceView.getVisibility()) {
					// surface already visible or invisible
				}
				// Making the surface visible leads to surfaceCreated, which passes the surface to
				// the service and resumes playback.
				surfaceView.setVisibility(SurfaceView.VISIBLE);
			}
			
		}
		
		// Reached when the service connection is lost; the wrapper resets its state and cancels
		// every notification of this app.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
			connecting = false;
			if (! audioOnly) {
				surfaceView.setVisibility(SurfaceView.GONE);
			}
			else {
				mediaService.stopVideo();
			}
			mediaService.uninitPlayer();
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			mediaService.setMessenger(null);
			mediaService = null;
		}			
	};
	
	
	@SuppressLint("HandlerLeak") 
	public final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stay at MEDIA_ERROR_UNKNOWN and 0 unless a stop reason can be parsed.
			int error = MEDIA_ERROR_UNKNOWN;
			int extra = 0;
			switch (msg.what) {
			case TelviNexMediaPlayerService.MSG_SHOW_CONTROLLER:
			case TelviNexMediaPlayerService.MSG_HIDE_CONTROLLER:
				return;
			case TelviNexMediaPlayerService.MSG_UPDATE_UI:
			case TelviNexMediaPlayerService.MSG_SWITCH_ENGINE:
			case TelviNexMediaPlayerService.MSG_PROGRAM_CHANGED:
				mOnInfoListener.onInfo(MEDIA_INFO_METADATA_UPDATE, msg.what);
				return;
			case TelviNexMediaPlayerService.MSG_PLAYCOMPLETE:
				mOnCompletionListener.onCompletion();
				return;
			case TelviNexMediaPlayerService.MSG_STARTPLAY:
				mOnInfoListener.onInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
				return;
			case TelviNexMediaPlayerService.MSG_BUFFERING:
				// Guards against dividing by zero; position 30000 with duration 120000 reports 25
				// percent.
				if (mediaService.getDuration() > 0) {
					mOnBufferingUpdateListener.onBufferingUpdate((int) (mediaService.getPosition() * 100 / mediaService.getDuration()));
				}
				return;
			case TelviNexMediaPlayerService.MSG_BUFFERING_DONE:
				mOnBufferingUpdateListener.onBufferingUpdate(100);
				return;
			case TelviNexMediaPlayerService.MSG_PLAYER_PREPARED:
				preparing = false;
				mOnPreparedListener.onPrepared();
				return;
			case TelviNexMediaPlayerService.MSG_SEEK_COMPLETE:
				mOnSeekCompleteListener.onSeekComplete();
				return;
			case TelviNexMediaPlayerService.MSG_PLAYER_STOP:
				// The service is released before the error is reported, so listeners see an
				// unbound player.
				preparing = false;
				releaseService(); 
				Bundle b2 = msg.getData();
				if (b2.containsKey("reason")) {
					try {
						String reason = b2.getString("reason");
						mOnErrorListener.setErrorMessage(reason);
						// The greedy prefix matches up to the last ']' that is followed by two
						// space-separated numbers; "x]100 5" gives error 100 and extra 5, and no
						// match leaves the defaults.
						Pattern p = Pattern.compile("^.*\\](\\d+) (\\d+)");
						Matcher m2 = p.matcher(reason);
						// reason ends with "]<what> <extra>"
						if (m2.find()) {
							error = Integer.parseInt(m2.group(1));
							extra = Integer.parseInt(m2.group(2));
						}
					} catch (IndexOutOfBoundsException | NullPointerException | IllegalStateException e) {
						// On a parsing failure the raw reason text is set again as the error
						// message.
						mOnErrorListener.setErrorMessage(b2.getString("reason"));
					}
				}				
				mOnErrorListener.onError(error, extra);
				return;
			case TelviNexMediaPlayerService.MSG_DOWNLOAD_FAILED:
				Bundle bundle = msg.getData();
				mOnErrorListener.setErrorMessage(bundle.getString("reason"));
				mOnErrorListener.onError(MEDIA_ERROR_IO, 0);
				return;
			// This message code is passed on unchanged as the error code.
			case MEDIA_DRM_REQUIRE_RELOGIN:
				Bundle data = msg.getData();
				mOnErrorListener.setErrorMessage(data.getString("reason"));
				mOnErrorListener.onError(MEDIA_DRM_REQUIRE_RELOGIN, 0);
				return;
			default:
				Log.w(TAG, "Unexpected message received: " + msg.what);
				return;
			}
		}
	};
	
	
	/**
	 * Keeps the service's rendering in step with the life of the SurfaceView's surface.
	 */
	public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (bound) {
				mediaService.setSurfaceChangeFinished();
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (bound) {
				mediaService.setSurfaceView(surfaceView);
				if (! preparing) {
					// Only positive positions are applied, so a queued seek to 0 is dropped.
					if(pendingSeekPosition>0L){
						mediaService.seek(pendingSeekPosition);
						pendingSeekPosition=-1L;
					}
					mediaService.resumePlayback();
				}
			}				
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// A queued seek is discarded once the surface goes away, so it is not applied to a
			// later surface.
			pendingSeekPosition=-1;
			if (bound) {
				// Passes the holder so the service can suspend rendering to this surface.
				mediaService.suspendPlayer(holder, false);
			}
			return;
		}
	};	
}
