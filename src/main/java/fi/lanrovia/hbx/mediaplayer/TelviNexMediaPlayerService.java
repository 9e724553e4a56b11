/*
 * Runs media playback inside an Android service. onCreate sets up the behaviour manager and a stop
 * receiver, and onStartCommand takes the source URI from an ACTION_PLAY intent. initPlayer,
 * playVideo or initAudioPlayer then build the player and start it. Player callbacks arrive in
 * onEvent and behaviour requests in behaviorDelegate, and both end in messages that messageHandler
 * passes on to forwardMessage. A return code passed to checkError that is not success goes to
 * onError, which picks a reason text and hands a stop, download-failure or 501 message to the
 * handler at once. stopVideo and suspendPlayer mark the player for restart; resumePlayback later
 * restarts it once the surface is attached, or builds a new player when none exists.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.ViewPager;

import app.media.player.receiver.UserPresentReceiver;

import com.telvinex.AppBehavior.AppBehaviorManager;
import com.telvinex.AppBehavior.AppBehaviorManagerDelegate;
import com.telvinex.AppBehavior.AppBehaviorManagerImpl;
import com.telvinex.AppBehavior.BaseItemImpl;
import com.telvinex.AppPlayerCommonFeatures.APPCommonPlayerAssetHelper;
import com.telvinex.AppPlayerCommonFeatures.APPCommonPlayerAssetHelper.AssetStatus;
import com.telvinex.AppPlayerCommonFeatures.APPCommonPlayerAssetHelper.AssetType;
import com.telvinex.AppPlayerCommonFeatures.APPCommonPlayerControlHelper;
import com.telvinex.AppPlayerCommonFeatures.CommonFunc;
import com.telvinex.AppPlayerCommonFeatures.UIPlayer;
import com.telvinex.AppPlayerCommonFeatures.voLog;
import com.telvinex.AppUI.FeatureManager;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DISPLAY_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SEI_INFO_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base service that owns one TelviNex UIPlayer and its VOCommonPlayer. It turns player
 * and behaviour events into MSG_* messages on messageHandler and leaves reacting to them to
 * subclasses through forwardMessage. Pause, resume and restart state lives in public fields that
 * callers share.
 */
public abstract class TelviNexMediaPlayerService extends Service implements UIPlayer.APPUIEventListener {
	/**
	 * Bundle key under which stop and error messages carry their readable reason; onError and the
	 * REQUEST_STOP branch both fill it.
	 */
	public static final String KEY_REASON = "reason";
	/**
	 * Message ids for messageHandler, each of which subclasses see in forwardMessage; onError can
	 * also send what = 501, which has no constant here.
	 */
	public static final int MSG_SHOW_CONTROLLER = 1;
	public static final int MSG_HIDE_CONTROLLER = 2;
	public static final int MSG_UPDATE_UI = 3;
	public static final int MSG_PLAYCOMPLETE = 5;
	public static final int MSG_STARTPLAY = 10;
	public static final int MSG_PLAYER_STOP = 30;
    public static final int MSG_PLAYER_PREPARED = 17;
    public static final int MSG_BUFFERING = 15;
    public static final int MSG_BUFFERING_DONE = 16;
    public static final int MSG_SWITCH_ENGINE = 19;
    public static final int MSG_PROGRAM_CHANGED = 20;
    public static final int MSG_SEEK_COMPLETE = 18;
    public static final int MSG_DOWNLOAD_FAILED = 44;
    public static final String ACTION_PLAY = "fi.lanrovia.hbx.action.PLAY";
    public static final String ACTION_PLAY_RADIO = "fi.lanrovia.hbx.action.PLAY_RADIO";
    public static final String ACTION_DELETE = "fi.lanrovia.hbx.action.STOP_RADIO_INTENT";
	/**
	 * Id of the ongoing radio notification posted by initAudioPlayer; onStartCommand removes it
	 * again through cancelAll.
	 */
	public static final int VO_RADIO_NOTIFICATION_ID = 2;
	/**
	 * uiPlayer and player are set together by initPlayer and cleared together by uninitPlayer;
	 * player is the engine obtained from uiPlayer.
	 */
	public UIPlayer uiPlayer = null;
	public VOCommonPlayer player = null;
	/**
	 * Set to true only by the REQUEST_STOP behaviour event, and back to false by REQUEST_PLAY or
	 * REQUEST_PAUSE.
	 */
	public boolean stopped;
	public boolean pendingResume;
	/**
	 * Seek target held while the player is not ready. getPosition reports it, and onEvent applies
	 * it on PLAYER_PREPARED and then resets it to 0. Because 0 means "none", a pending seek to
	 * position 0 is not remembered.
	 */
	public long pendingSeekPosition = 0;
	public final Handler messageHandler;
	public SurfaceView surfaceView = null;
	public SurfaceHolder surfaceHolder = null;
	public boolean paused = false;
	/**
	 * Shared across SubtitleTrackImpl instances, so a new track list knows whether to read back
	 * the playing subtitle or to start on the none entry.
	 */
	public boolean subtitleSelected = false;

	public APPCommonPlayerAssetHelper assetHelper = null;
    /**
     * Registered in onCreate for ACTION_DELETE and unregistered in onDestroy.
     */
    public BroadcastReceiver stopRadioReceiver;

	/**
	 * Receives requests from the behaviour manager that onCreate creates. Each branch updates the
	 * stopped and paused flags around its action, and every event, handled or not, returns
	 * VO_OSMP_ERR_NONE.
	 */
	public AppBehaviorManagerDelegate behaviorDelegate = new AppBehaviorManagerDelegate() {
		@Override
		public VO_OSMP_RETURN_CODE handleBehaviorEvent(AppBehaviorManager.APP_BEHAVIOR_EVENT_ID behaviorID, String msg) {
            String logMessage = behaviorID.name() + ": " + msg;
			switch (behaviorID) {
				// Stopping first sets needsRestart. The following resumePlayback therefore
				// restarts on the current surface if it is attached, or otherwise builds a new
				// player from sourceUrl.
				case BEHAVIOR_EVENT_RESUMEDEVICE:
					pendingResume = false;
					stopVideo();
					resumePlayback();
					break;
				// Only the flags change here; nothing is started in this branch.
				case BEHAVIOR_EVENT_REQUEST_PLAY:
					stopped = false;
					paused = false;
					break;
				// uiPlayer must be non-null here, since pause is called with no check.
				case BEHAVIOR_EVENT_REQUEST_PAUSE:
					stopped = false;
					uiPlayer.pause();
					paused = true;
					break;
				// The player is destroyed before the message is sent, so when forwardMessage sees
				// MSG_PLAYER_STOP, uiPlayer and player are already null. The behaviour text
				// becomes the reason.
				case BEHAVIOR_EVENT_REQUEST_STOP:
					stopped = true;
					stopVideo();
					uninitPlayer();
					Message m = messageHandler.obtainMessage(MSG_PLAYER_STOP);
					Bundle b = new Bundle();
					b.putString(KEY_REASON, msg);
					m.setData(b);
					messageHandler.sendMessage(m);
					break;
			}
			return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
		}
	};
    /**
     * Checked by resumePlayback, needsResume first: needsResume resumes the engine on the surface,
     * while needsRestart starts uiPlayer again. stopVideo and suspendPlayer set needsRestart.
     */
    public boolean needsRestart = false;
    public boolean needsResume = false;
    /**
     * Last media URI, set from ACTION_PLAY intents and by initPlayer. initAudioPlayer and
     * resumePlayback use it to rebuild the player, and a null or blank value means there is no
     * source.
     */
    public String sourceUrl = "";
    /**
     * Set by EVENT_VIDEOSIZE_CHANGED and reset to 0 by resetVideoSize whenever playback stops or
     * the player is released.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    public AppBehaviorManager behaviorManager = null;
    public BroadcastReceiver userPresentReceiver = null;
    /**
     * Current step of the cycle that toggleDebug walks through.
     */
    public VO_OSMP_DISPLAY_TYPE analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_NULL;

    static {
        new HashMap<String, String>() {{
            put(String.valueOf(AppBehaviorManagerImpl.OPTION_ID.OPTION_AD_CALL_URL.getValue()), "ad_url.txt");
            put(String.valueOf(AppBehaviorManagerImpl.OPTION_ID.OPTION_ANALYTICSADDINFO_ID.getValue()), "as_info.txt");
        }};
    }

    /**
     * The Handler is made with no Looper argument, so it binds to the Looper of the thread that
     * constructs the service, normally the main thread.
     */
    public TelviNexMediaPlayerService() {
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int msgId = msg.what;
				switch (msgId) {
					// Play completion stops uiPlayer before the subclass sees the message, so
					// forwardMessage finds it stopped whenever a player exists.
					case MSG_PLAYCOMPLETE:
                        if(uiPlayer != null) {
                            uiPlayer.stop();
                            voLog.v("@@@OSMP+Player", "Seek to 0, after play completed, loop.");
                        }
						break;
				}

				// Every message, including MSG_PLAYCOMPLETE, reaches the subclass after the
				// switch.
				forwardMessage(msg);
			}
		};
	}

    /**
     * Does nothing when sourceUrl is null or blank. Otherwise it posts the ongoing radio
     * notification, builds a player on a fresh SurfaceView if none exists, and starts the stream
     * through playAudio.
     */
    public void initAudioPlayer() {
        if(sourceUrl!=null && sourceUrl.trim().length()>0) {
            // Tapping the notification and dismissing it both broadcast ACTION_DELETE, which the
            // receiver registered in onCreate turns into stopVideo followed by uninitPlayer.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this).setTicker("Playing ")
                            .setSmallIcon(R.drawable.selector_btn_play)
                            .setOngoing(true)
                            .setAutoCancel(true)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText("Playing: Radio")
                            .setWhen(new Date().getTime())
                            .setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_DELETE), 0))
                            .setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_DELETE), 0));

            // Sets an ID for the notification
            int mNotificationId = VO_RADIO_NOTIFICATION_ID;
            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mBuilder.setSmallIcon(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? R.drawable.selector_btn_play: R.drawable.ic_launcher);
            // The small icon set in the builder chain was just replaced: above API 21 it stays the
            // play selector, and on 21 or below the launcher icon is used.
            Notification notification=mBuilder.build();
            // The flags are OR-ed on top of the builder's own. FLAG_NO_CLEAR keeps the entry
            // through a clear-all, and FLAG_ONGOING_EVENT marks it as ongoing.
            notification.flags|= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
            mNotifyMgr.notify(mNotificationId, notification);

            // The SurfaceView made here is never added to a layout, so isAttachedToWindow reports
            // false for it and resumePlayback skips its resume and restart branch for this view.
            if(uiPlayer == null) {
                initPlayer(sourceUrl);
                final SurfaceView surfaceView = new SurfaceView(this);
                surfaceView.setLayoutParams(new ViewPager.LayoutParams());
                setSurfaceView(surfaceView);
                resetView();

            }
            // playAudio returns without doing anything if uiPlayer is still null.
            playAudio(sourceUrl);
        }
    }

    /**
     * Hook for subclasses, with no action in the base. It runs on the handler's thread for queued
     * messages, and on the caller's thread when onError calls handleMessage directly.
     */
    public void forwardMessage(Message msg) {
    }

	/**
	 * Returns false only when there is no engine. Otherwise it polls every 10 ms until the state
	 * leaves UNINITIALIZED and then returns true, blocking the calling thread all the while.
	 * Interrupts are swallowed and there is no time limit.
	 */
	public boolean isPlayerInitialized() {
		if (player == null)
			return false;
		while (player.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
			// Keep waiting
			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
        // An IllegalStateException from unregistering is logged and leaves the field set; the
        // radio receiver is then unregistered before the base teardown.
        if(userPresentReceiver!=null) {
            try {
                unregisterReceiver(userPresentReceiver);
                userPresentReceiver = null;
            } catch (IllegalStateException e) {
                Log.w("@@@OSMP+Player", e.getMessage(), e);
            }
        }
        if(stopRadioReceiver!=null) {
            unregisterReceiver(stopRadioReceiver);
            stopRadioReceiver = null;
        }
        super.onDestroy();
	}

	/**
	 * Every start clears all of this app's notifications, the radio one included. Only ACTION_PLAY
	 * intents go further: they take the URI, remove stale files, copy cap.xml and swap in a fresh
	 * user-present receiver. The return value comes from the base Service.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
        if(intent !=null && ACTION_PLAY.equals(intent.getAction())) {
            Uri url = intent.getData();
            if(url!=null) {
                sourceUrl = url.toString();
                voLog.v("@@@OSMP+Player","Source URI: "+sourceUrl);
            } else {
                voLog.i("@@@OSMP+Player","No source selected");
            }

            voLog.v("@@@OSMP+Player", "Video source is " + sourceUrl);
            // This overload is Context.deleteFile, which removes a file from the app's private
            // files directory; the next two lines use the static Uri overload on the user path
            // instead.
            if(deleteFile("voVidDec.dat")) {
                voLog.i("@@@OSMP+Player","Deleted old license file");
            }
            deleteFile(Uri.parse(CommonFunc.getUserPath(this) + "/voVidDec.dat"));
            deleteFile(Uri.parse(CommonFunc.getUserPath(this) + "/appcfg.xml"));
            CommonFunc.copyfile(this,"cap.xml", "cap.xml");
            // Any earlier user-present receiver is unregistered first, so repeated play intents
            // leave only one registered.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_PRESENT");
            if(userPresentReceiver!=null) {
                unregisterReceiver(userPresentReceiver);
            }
            userPresentReceiver = new UserPresentReceiver(this);
            registerReceiver(userPresentReceiver, filter);
        }

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * With a player and an attached surface, it resumes the engine (needsResume) or restarts
	 * uiPlayer (needsRestart) and returns; with neither flag set it does nothing. Otherwise, when
	 * a source exists and no player does, it builds one and plays. Every path that does not return
	 * early ends with the UUID check, which reports code 501 through onError when the saved
	 * identifier differs.
	 */
	public void resumePlayback() {
		if (uiPlayer != null && isAttachedToWindow(surfaceView)) {
			if (needsResume) {
				// player is non-null here because initPlayer sets it together with uiPlayer.
				checkError(player.resume(surfaceView));
				checkError(player.start());
				needsResume = false;
				paused = false;
			} else if (needsRestart) {
				uiPlayer.setPlayView(surfaceView);
				checkError(uiPlayer.start());
				needsRestart = false;
			}
			return;
		} else if(sourceUrl!=null && sourceUrl.trim().length()>0) {
            if(uiPlayer==null) {
                initPlayer(sourceUrl);
                playVideo(sourceUrl);
            }

		}
        if(isPlayerUUIDChanged()){
            onError(501, 0);
        }
	}

	/**
	 * Hands the default shared preferences to CommonFunc, then writes the server address and port
	 * from string resources, so after any call the stored values match the resources.
	 * FeatureManager.getInstance is called last.
	 */
	public static void applyCommonSettings(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        CommonFunc.setApplicationSharedPreference(sp);
        String message = "Setting vcas ip: " + context.getString(R.string.vcas_ip);
        CommonFunc.saveStringPreferenceValue("Lannebex_VCAS_Server_IP", context.getString(R.string.vcas_ip));
        CommonFunc.saveStringPreferenceValue("Lannebex_VCAS_Server_Port", context.getString(R.string.vcas_ip_port));
        FeatureManager.getInstance(context);
    }

    /**
     * Uses only the path part of the URI. A missing file is skipped without a log entry, and a
     * failed delete is only logged at debug level.
     */
    public static void deleteFile(Uri fileUri) {
        File file = new File(fileUri.getPath());
        if (file.exists()) {
            if (file.delete()) {
                voLog.i("@@@OSMP+Player", "File removed :" + fileUri.getPath());
            } else {
                voLog.d("@@@OSMP+Player", "File not deleted :" + fileUri.getPath());
            }
        }
    }

	/**
	 * Creates a temporary engine just to read its DRM identifier. Settings are applied first so
	 * CommonFunc has its preferences, license content from the voVidDec.dat asset is loaded, and
	 * the engine is destroyed before returning. The identifier is saved when it differs from the
	 * stored one, and isPlayerUUIDChanged compares against that stored value.
	 */
	public static String getPlayerUUID(Context context) {
		String vcasUUID = "";
        applyCommonSettings(context);
        VOCommonPlayer player = APPCommonPlayerControlHelper.createPlayer(context,VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER);
        // A single read call fills up to 32 * 1024 = 32768 bytes, and the whole array goes to
        // setLicenseContent whatever count the read returns.
        byte[] buffer = new byte[32 * 1024];
        try {
            InputStream is = context.getAssets().open("voVidDec.dat");
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.setLicenseContent(buffer);
        vcasUUID = player.getDRMUniqueIdentifier();
		String savedUUID = CommonFunc.getStringPreferenceValue("VCAS_UUID");
		if (!savedUUID.equals(vcasUUID)) {
            String message = "Updating VCAS UUID: " + vcasUUID;
			CommonFunc.saveStringPreferenceValue("VCAS_UUID", vcasUUID);
		}
        player.destroy();
		return vcasUUID;
	}
	/**
	 * Loads the behaviour config into a separate manager to find the option item. It then stores
	 * cuid in the default preferences under that item's id written as a string, so id 12 becomes
	 * key "12". Nothing is written if the option is absent.
	 */
	public static void setPlayerCUID(Context context, String cuid) {
		AppBehaviorManager m = new AppBehaviorManagerImpl(context);
		m.loadCfgFile();
		BaseItemImpl it = m.getOptionItemByID(AppBehaviorManagerImpl.OPTION_ID.OPTION_SETANALYTICSAGENTCUID_ID.getValue());
		if (it != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String message = "Analytics add info item id: " + String.valueOf(it.getId());
			sp.edit().putString(String.valueOf(it.getId()), cuid).apply();
		}
	}

	public final void resetVideoSize() {
		videoHeight = 0;
		videoWidth = 0;
	}

	/**
	 * The enum's integer value becomes what, with extra 0. Because onError returns true in every
	 * case, the result is true exactly when a failure was reported and false on success.
	 */
	public boolean checkError(VO_OSMP_RETURN_CODE status) {
		if (VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE != status)
			return onError(status.getValue(), 0);
		else
			return false;
	}

	public void enableSubtitle(boolean enable) {
		if (uiPlayer != null)
			uiPlayer.enableSubtitle(enable);
	}

	/**
	 * Each call builds a new snapshot of the current audio tracks.
	 */
	public AudioTrackCapability getAudioTrackCapability() {
		return new AudioTrackImpl();
	}

	/**
	 * Reports the right edge of the seekable range, the same value as getMaxPosition, or 0 when
	 * there is no ready player.
	 */
	public long getDuration() {
		if (uiPlayer != null
				&& uiPlayer.getPlayerState() != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
			return uiPlayer.getRightPosition();
		}
		return 0;
	}

	public long getMaxPosition() {
        if (uiPlayer != null
                && uiPlayer.getPlayerState() != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return uiPlayer.getRightPosition();
        }
        return 0;
    }

    /**
     * Left edge of the seekable range, or 0 when there is no ready player.
     */
    public long getMinPosition() {
        if (uiPlayer != null
                && uiPlayer.getPlayerState() != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return uiPlayer.getLeftPosition();
        }
        return 0;
    }

    /**
     * Reads the identifier from the live engine without saving it, and returns an empty string
     * when there is no player.
     */
    public String getPlayerUUID() {
        if(player!=null) {
            return player.getDRMUniqueIdentifier();
        } else {
            return "";
        }
    }

    /**
     * A pending seek takes priority over the engine position. After seek(90000) on a player that
     * is not ready, this returns 90000 until PLAYER_PREPARED applies the seek.
     */
    public long getPosition() {
		if (pendingSeekPosition > 0) {
			return pendingSeekPosition;
		}
        if (uiPlayer != null
                && uiPlayer.getPlayerState() != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return uiPlayer.getCurrentPosition();
        }
        return 0;
    }

    public SubtitleCapability getSubtitleCapability() {
        return new SubtitleTrackImpl();
    }

    /**
     * Order matters here. The behaviour manager from onCreate is attached before createPlayer, and
     * the engine and asset helper are fetched only after it. DRM is set up on the engine last,
     * after applyCommonSettings. Callers in this class only invoke it when uiPlayer is null.
     */
    public void initPlayer(String source) {
        sourceUrl = source;
        uiPlayer = new UIPlayer(this);
        uiPlayer.setBehavior(behaviorManager);
        uiPlayer.createPlayer();
        player = uiPlayer.getCommplayer();
        uiPlayer.setUIListener(this);
        assetHelper = uiPlayer.getAssetHelper();
        // surfaceView may still be null at this point, as in initAudioPlayer, which sets the view
        // afterwards and calls resetView again.
        resetView();
        applyCommonSettings(this);
        FeatureManager fm = FeatureManager.getInstance(this);
        fm.setupDRM(player, CommonFunc.getCDownloader());
        String message = "Player DRM UUID: " + uiPlayer.getDRMUniqueIdentifier();
    }

	/*
	 * Checks through the hidden mAttachInfo field whether the view is
	 * attached to a window.
	 */
	public boolean isAttachedToWindow(View surface) {
		// A missing field or blocked access becomes an unchecked RuntimeException, which
		// resumePlayback does not catch.
		try {
			Field field = View.class.getDeclaredField("mAttachInfo");
			field.setAccessible(true);
			if (field.get(surface) != null) {
				return true;
			} else {
				return false;
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns false when there is no player.
	 */
	public boolean isLiveStreaming() {
		if(player!=null) {
			return player.isLiveStreaming();
		}
		return false;
	}

	public boolean isPaused() {
		return paused;
	}

    /**
     * Compares the live engine's identifier with the saved UUID preference without updating it;
     * with no player, the live value is the empty string. On a change it removes vstore.dat from
     * the user path before returning true.
     */
    public boolean isPlayerUUIDChanged() {
        String vcasUUID = getPlayerUUID();
        String message = "Using VCAS UUID: " + vcasUUID;
        boolean isChanged = !CommonFunc.getStringPreferenceValue("VCAS_UUID").equals(vcasUUID);
        if(isChanged){
            deleteFile(Uri.parse(CommonFunc.getUserPath(this) + "/vstore.dat"));
            Log.w("@@@OSMP+Player", "VCAS UUID has changed!");
        }
        return isChanged;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if(uiPlayer!=null && videoHeight!=0 && videoWidth!=0) {
            super.onConfigurationChanged(newConfig);

        } else {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Creates the behaviour manager before anything else so that initPlayer can pass it to
     * UIPlayer. It also registers the receiver that stops and releases the player on
     * ACTION_DELETE, and onDestroy undoes that registration.
     */
    @Override
	public void onCreate() {
		super.onCreate();

        voLog.v("@@@OSMP+Player", "Player onCreate");

        behaviorManager = new AppBehaviorManagerImpl(this);
        behaviorManager.setPlayerDelegate(behaviorDelegate);
        behaviorManager.loadCfgFile();

        resetVideoSize();

        final IntentFilter radioFilter = new IntentFilter();
        radioFilter.addAction(ACTION_DELETE);
        stopRadioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopVideo();
                uninitPlayer();
            }
        };
        registerReceiver(stopRadioReceiver, radioFilter);


    }

	/**
	 * Maps the code to a string resource. Later checks overwrite earlier ones, and unmatched codes
	 * keep the generic text. The message is MSG_PLAYER_STOP with arg1 = 1 unless one of the cases below replaces
	 * it. The log appends the code in hex, so what = 4099 gives "1003".
	 */
	public boolean onError(int what, int extra) {
		voLog.v("@@@OSMP+Player", "Error message, what is " + what + " extra is " + extra);

		// Starts from the generic error text and a MSG_PLAYER_STOP message; the 30 passed to
		// Bundle is only an initial capacity.
		String errorMessage = getString(R.string.VO_OSMP_CB_ERROR);
		Bundle data = new Bundle(30);
		Message msg = messageHandler.obtainMessage(MSG_PLAYER_STOP);
		msg.arg1 = 1;

		// extra is only examined for adaptive-streaming errors; every other check tests what
		// alone.
		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR
				.getValue()) {
			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL);
			}

			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED);
			}

			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED);
			}

			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL);
                // Sent as MSG_DOWNLOAD_FAILED, with arg1 = 100.
                data = new Bundle(MSG_DOWNLOAD_FAILED);
                msg = messageHandler.obtainMessage(MSG_DOWNLOAD_FAILED);
                msg.arg1 = 100;
            }

			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR);
			}

			if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR
					.getValue()) {
				errorMessage = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR);
			}
		}

		// The callback id and the return code for license failure map to the same text, so an
		// event and a failed call through checkError read alike.
		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL.getValue()
				|| what == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_CB_LICENSE_FAIL);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_CB_ERROR);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_DRM_FAIL);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_DOWNLOAD_FAIL);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_REJECTED.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_CONNECTION_REJECTED);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_NOT_SECURE.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_DRM_NOT_SECURE);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL);
		}

		if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL.getValue()) {
			errorMessage = getString(R.string.VO_OSMP_SRC_CB_CONNECTION_FAIL);
		}

		String error = errorMessage + "\nError code is "+ Integer.toHexString(what);
		Log.e("@@@OSMP+Player", error);
        // The 501 case replaces the whole reason, hex code included, with the UUID-changed text.
        // It also uses a fresh message whose what is 501 and arg1 is 0, which drops any
        // download-failed message chosen above.
        if(what == 501){
            error = getString(R.string.error_drm_uuid_changed);
            msg = messageHandler.obtainMessage(501);
        }
        data.putString(KEY_REASON, error);
        msg.setData(data);

        // handleMessage is called directly rather than sent, so the switch and forwardMessage run
        // on the calling thread before onError returns, and the message never enters the queue.
        messageHandler.handleMessage(msg);

		return true;
	}

	/**
	 * Translates UI events into handler messages. Both surface events are ignored, and unlisted
	 * events also return VO_OSMP_ERR_NONE.
	 */
	@Override
	public VO_OSMP_RETURN_CODE onEvent(UIPlayer.APP_UI_EVENT_ID uiEventID, int arg1, int arg2, Object obj) {
		switch (uiEventID) {
			case EVENT_VIDEOSIZE_CHANGED:
				{
					// Width comes in arg1 and height in arg2; MSG_UPDATE_UI is queued only after
					// both are stored.
					videoWidth = arg1;
					videoHeight = arg2;
					messageHandler.sendEmptyMessage(MSG_UPDATE_UI);
				}
				break;
			case EVENT_SURFACECREATED:
                break;
			case EVENT_SURFACECHANGED:
				break;
			case EVENT_PLAYCOMPLETE:
				{
					messageHandler.sendEmptyMessage(MSG_PLAYCOMPLETE);
				}
				break;
			// A subtitle or video becoming available ends buffering, while begin and update both
			// report buffering.
			case EVENT_SUBTITLE_AVAILABLE:
			case EVENT_VIDEO_AVAILABLE:
				{
					messageHandler.sendEmptyMessage(MSG_BUFFERING_DONE);
				}
				break;
			case EVENT_BUFFERING_BEGIN:
			case EVENT_BUFFERING_UPDATE:
				{
					messageHandler.sendEmptyMessage(MSG_BUFFERING);
				}
				break;
            case EVENT_PLAYER_PREPARED:
                messageHandler.sendEmptyMessage(MSG_PLAYER_PREPARED);
                // MSG_PLAYER_PREPARED is only queued, so the pending seek issued here runs before
                // the subclass handles that message.
                if(pendingSeekPosition>0) {
                    uiPlayer.seekTo(pendingSeekPosition);
                    pendingSeekPosition = 0;
                }

                break;
			case EVENT_SUBTITLECHANGED:
			case EVENT_AUDIOCHANGED:
				{
					messageHandler.sendEmptyMessage(MSG_PROGRAM_CHANGED);
				}
				break;
		}

		return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

    /**
     * Unlike playVideo, it never builds a player, so initPlayer must already have run.
     */
    public void playAudio(String mediaURL) {


        if(uiPlayer==null) {
            return;
        }

        uiPlayer.setPlayerURL(mediaURL);
        checkError(uiPlayer.start());
    }

	/**
	 * Builds the player on demand from the same URL, then sets the URL and starts; the start
	 * result goes through checkError.
	 */
	public void playVideo(String mediaURL) {

		if(uiPlayer==null) {
			initPlayer(mediaURL);
		}
        uiPlayer.setPlayerURL(mediaURL);
        checkError(uiPlayer.start());
	}

	/**
	 * Toggles on the paused flag, not on the engine state. The flag flips even when the call
	 * fails, after onError has reported the failure.
	 */
	public void playerPauseRestart() {
		if (player != null) {
			if (!paused) {
				checkError(player.pause());
				paused = true;
			} else {
				checkError(player.start());
				paused = false;
			}
		}
	}

	/**
	 * Rebinds uiPlayer to the current surfaceView and marks the surface change as finished; it
	 * does nothing when there is no player.
	 */
	public void resetView() {
		if (uiPlayer == null) {
			return;
		}

		uiPlayer.setPlayView(surfaceView);
		uiPlayer.setSurfaceChangeFinished();
	}

	/**
	 * With a ready player, the position is set and MSG_SEEK_COMPLETE is queued straight away,
	 * whatever position the engine returns. Otherwise the target waits in pendingSeekPosition.
	 */
	public void seek(long to) {
        if (uiPlayer != null
                && uiPlayer.getPlayerState() != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            long real = player.setPosition(to);
            voLog.i("@@@OSMP+Player", "Seeking, got new position: " + real + ", target: " + to);
            messageHandler.sendEmptyMessage(MSG_SEEK_COMPLETE);
        } else {
            pendingSeekPosition = to;
        }
	}

    /**
     * Maps a slider position to media time as duration * nCurrent / nMax plus the minimum
     * position. For duration 600000, nCurrent 30 and nMax 100 this gives 180000, plus a minimum of
     * 5000 for 185000. It returns -1 when there is no player or nMax is 0, and otherwise whatever
     * the engine returns for the seek.
     */
    public long setPosition(int nCurrent, int nMax) {
		if (player == null) {
			return -1;
		}

		if (nMax == 0) {
			return -1;
		}

		long pos = player.getDuration();
		pos = (pos * nCurrent) / nMax;
		pos += player.getMinPosition();

        voLog.v("@@@OSMP+Player", "Seek to  nCurrent = " + nCurrent + "  max = " + player.getMaxPosition()
                + " min = " + player.getMinPosition() + "  nMax = " + nMax);
        voLog.v("@@@OSMP+Player", "Seek To " + pos);

		// The SEI query at the current position only logs whether timing info exists; it has no
		// effect on the seek.
		if(player.getSEIInfo(player.getPosition(), VO_OSMP_SEI_INFO_FLAG.VO_OSMP_SEI_INFO_PIC_TIMING) == null){
			voLog.v("@@@OSMP+Player", "getSEIInfo SEI INFO return is null");
		} else {
			voLog.v("@@@OSMP+Player", "getSEIInfo SEI INFO successful.");
		}
		return player.setPosition(pos);
    }

	public void setSurfaceChangeFinished() {
        if(uiPlayer!=null) {
            uiPlayer.setSurfaceChangeFinished();
        }
    }

	/**
	 * Passing the current view again does nothing. Otherwise the holder is refreshed and the view
	 * is marked secure, which keeps its content out of screenshots and non-secure displays;
	 * setSecure needs API 17, hence the TargetApi annotation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void setSurfaceView(SurfaceView surface) {
		if (surfaceView == surface)
			return;

		surfaceView = surface;

		surfaceHolder = surfaceView.getHolder();

		voLog.i("@@@OSMP+Player","setSecure(true), add screenshots secure. sdk level is %d", Build.VERSION.SDK_INT);
		surfaceView.setSecure(true);
	}

	/**
	 * Starts only from PAUSED or STOPPED and leaves other states as they are. player must be
	 * non-null. The result is true in every case, because errors are reported through checkError
	 * instead.
	 */
	public boolean startPlayback() {
		boolean result = true;

		VO_OSMP_STATE state = player.getPlayerState();
		if (state == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED
				|| state == VO_OSMP_STATE.VO_OSMP_STATE_STOPPED) {
			checkError(player.start());
			paused = false;
		}

		return result;
	}

	/**
	 * The flags are reset even without a player, so a later resumePlayback takes the restart
	 * branch once a player and an attached surface exist.
	 */
	public void stopVideo() {
		paused = false;
		needsRestart = true;
		needsResume = false;
		if (uiPlayer != null) {
            uiPlayer.stop();
			resetVideoSize();
			voLog.v("@@@OSMP+Player", "MediaPlayer stopped.");
        }
	}

	/**
	 * Stops only when forced or when holder is the one this service draws into, so callbacks for
	 * any other surface are ignored. needsRestart then lets resumePlayback start playback again.
	 */
	public void suspendPlayer(SurfaceHolder holder, boolean force) {
		if (uiPlayer == null)
			return;

		if (force || holder == surfaceHolder) {
			uiPlayer.stop();
			needsRestart = true;
		}
	}

	/**
	 * Cycles the analytics overlay through NULL, PLAYER, SOURCE, RENDER and back to NULL,
	 * returning the label of the new state. uiPlayer must exist for every branch that changes the
	 * state.
	 */
	public String toggleDebug() {
		if (analyticsDisplayType == VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_NULL) {
			uiPlayer.setAnalyticsDisplayType(VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_PLAYER);
			analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_PLAYER;
			return "Analytics Player";
		}

		if(analyticsDisplayType == VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_PLAYER){
			uiPlayer.setAnalyticsDisplayType(VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_SOURCE);
			analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_SOURCE;
			return "Analytics Source";
		}

		if(analyticsDisplayType == VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_SOURCE){
			uiPlayer.setAnalyticsDisplayType(VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_RENDER);
			analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_RENDER;
			return "Analytics Render";
		}

		if(analyticsDisplayType == VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_RENDER){
			uiPlayer.setAnalyticsDisplayType(VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_NULL);
			analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_NULL;
		}
		return "Analytics Null";
	}

	/**
	 * Destroys uiPlayer and drops both references so later calls see no player; a second call does
	 * nothing.
	 */
	public void uninitPlayer() {
		if (uiPlayer != null) {
			uiPlayer.destroyPlayer();
			uiPlayer = null;
			player = null;
			voLog.v("@@@OSMP+Player", "MediaPlayer released.");
			resetVideoSize();
        }

	}

	public enum PlayerStatus {
		STATUS_NOT_INITIALIZED, STATUS_INITIALIZING, STATUS_LOADING, STATUS_PLAYING, STATUS_PAUSED, STATUS_STOPPED, STATUS_ERROR
	}

	/**
	 * Snapshot of the audio assets taken at construction; reflecting later changes needs a new
	 * instance from getAudioTrackCapability.
	 */
	public class AudioTrackImpl implements AudioTrackCapability {
		public List audioTracks = new LinkedList();
		/**
		 * Asset index of the playing audio track; it stays 0 when there is no asset helper or no
		 * audio.
		 */
		public int selectedAudioIndex;

		public AudioTrackImpl() {

			if (assetHelper != null) {
				int count = assetHelper.getAssetCount( AssetType.Asset_Audio);

				if (count != 0) {
					for (int i = 0, idx = 0; i < count; ++i) {
						VOOSMPAssetProperty assetProperties = assetHelper.getAssetProperty( AssetType.Asset_Audio, i);

						// idx advances together with i, so fallback names run A0, A1 and so on in
						// asset order.
						String name = "A" + Integer.toString(idx++);
						String code = "";

						if (assetProperties.getPropertyCount() > 0) {
							// Property 1 is split at its first hyphen into code and name.
							// "en-English" gives code "en" and name "English", "fi" gives "fi" for
							// both, and "pt-BR-x" gives code "pt" and name "BR-x".
							String[] array = ((String) assetProperties.getValue(1)).split("-", 2);
							if (array.length == 1) {
								name = array[0];
								code = array[0];
							}
							if (array.length > 1) {
								code = array[0];
								name = array[1];
							}
						}
						// Each entry has type 1 and carries the asset index i as its id, which
						// setCurrentAudioTrack passes back to selectAsset.
						audioTracks.add(new LocalizedAsset(
                                1, name, code, i));
					}
					selectedAudioIndex = assetHelper.getAssetIndex( AssetType.Asset_Audio,
							AssetStatus.Asset_Playing);
				}
			}
		}

		@Override
		public void setCurrentAudioTrack(LocalizedAsset asset) {
			if (player == null)
				return;

			if (assetHelper == null)
				return;

			try {
				assetHelper
						.selectAsset( AssetType.Asset_Audio,
								asset.getId());
				checkError(assetHelper
						.commitSelection());
			} catch (IllegalStateException e) {
				e.getCause();
			}
		}

		@Override
		public List getAvailableAudioTracks() {
			return audioTracks;
		}

		/**
		 * Linear search for the id equal to selectedAudioIndex. With duplicate ids the last match
		 * wins, and null is returned when nothing matches, for example on an empty list.
		 */
		@Override
		public LocalizedAsset getCurrentAudioTrack() {
			LocalizedAsset result = null;
			Iterator i = audioTracks.iterator();
			while (i.hasNext()) {
				LocalizedAsset asset = (LocalizedAsset) i.next();
				if (asset.getId() == selectedAudioIndex) {
					result = asset;
				}
			}

			return result;
		}
	}

	/**
	 * Snapshot like AudioTrackImpl, but the list always begins with a none entry whose id is -1,
	 * so it is never empty.
	 */
	public class SubtitleTrackImpl implements SubtitleCapability {
		/**
		 * -1 stands for the none entry, and it stays -1 when there are no subtitle assets.
		 */
		public int selectedSubtitleIndex = -1;
		public LocalizedAsset noneSubtitle = new LocalizedAsset(
                2, getString(R.string.movie_language_none),
				"disabled", -1);
		public List subtitleTracks = new LinkedList();

		public SubtitleTrackImpl() {
			subtitleTracks.add(noneSubtitle);

            if(assetHelper != null ) {
                int count = assetHelper.getAssetCount(AssetType.Asset_Subtitle);

                if (count != 0) {

                    for (int i = 0, idx = 0; i < count; ++i) {
                        VOOSMPAssetProperty assetProperties = assetHelper
                                .getAssetProperty(AssetType.Asset_Subtitle, i);

                        // Fallback names run Subt0, Subt1 and so on; the hyphen split below works
                        // as in AudioTrackImpl.
                        String name = "Subt" + (idx++);
                        String code = "";

                        if (assetProperties.getPropertyCount() > 0) {
                            String[] languageArray = ((String) assetProperties.getValue(1))
                                    .split("-", 2);
                            if (languageArray.length == 1) {
                                name = languageArray[0];
                                code = languageArray[0];
                            }
                            if (languageArray.length > 1) {
                                code = languageArray[0];
                                name = languageArray[1];
                            }
                        }
                        subtitleTracks.add(new LocalizedAsset(
                                2, name, code, i));
                    }

                    // When a subtitle was on, the playing index is read back, and an index of -1
                    // or less turns subtitleSelected off. getCurrentSubtitleTrack then finds the
                    // none entry only if the index is exactly -1, and returns null for anything
                    // lower.
                    if (subtitleSelected) {
                        selectedSubtitleIndex = assetHelper.getAssetIndex(AssetType.Asset_Subtitle,
                                AssetStatus.Asset_Playing);
                        if (selectedSubtitleIndex <= noneSubtitle.getId()) {
                            subtitleSelected = false;
                        }
                    } else {
                        selectedSubtitleIndex = noneSubtitle.getId();
                    }
                }
            }
		}

		@Override
		public void setCurrentSubtitleTrack(LocalizedAsset asset) {

			if (player == null || assetHelper == null) {
				return;
			}

			try {
				if (asset.getId() == noneSubtitle.getId()) {
					player.enableSubtitle(false);
					subtitleSelected = false;
					selectedSubtitleIndex = noneSubtitle.getId();
				} else {
					assetHelper.selectAsset(AssetType.Asset_Subtitle,
                            asset.getId());
					checkError(assetHelper
                            .commitSelection());
					player.enableSubtitle(true);
					subtitleSelected = true;
					selectedSubtitleIndex = asset.getId();
				}


			} catch (IllegalStateException e) {
				e.getCause();
			}
		}

		@Override
		public List getAvailableSubtitleTracks() {
			return subtitleTracks;
		}

		@Override
		public LocalizedAsset getCurrentSubtitleTrack() {
			LocalizedAsset result = null;
			Iterator i = subtitleTracks.iterator();
			while (i.hasNext()) {
				LocalizedAsset asset = (LocalizedAsset) i.next();
				if (asset.getId() == selectedSubtitleIndex) {
					String message = "Selected asset: " + asset;
					result = asset;
				}
			}

			return result;
		}
	}
}
