/*
 * Links the player's ad manager to the Adobe video heartbeat library. setAdobeHBTrackingData reads
 * two URLs from a parcel and applies a configuration map: a context, settings that override the
 * default fields, and metadata maps. It then builds the player, analytics and heartbeat plugins
 * and the Heartbeat that holds them. The private track methods send playback events to the player
 * plugin, and for load, ad start and chapter start they first hand the stored metadata to the
 * analytics plugin. The public get*Info methods read the ad manager under its lock and convert
 * milliseconds to seconds. execSDKAction maps onPause and onResume to lifecycle calls made by
 * reflection once a context has been supplied.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatConfig;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.telvinex.OSMPUtils.voLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses the base class for getParams, isLive, getContentDuration, the ad manager lock and the
 * current period and position queries read by the info getters.
 */
public class VOOSMPAdobeHBTrackingController extends VOOSMPTrackingAdaptorBase {
    public static final String TAG = "@@@VOOSMPAdobeHBTrackingController"; 

    /**
     * TAG1 marks the start and end traces of the track and info methods, while TAG marks errors
     * and GetTagString marks setup logs.
     */
    public static final String TAG1 = "HBTEST";
    public static final String mAdobeMobileConfigClassName = "com.adobe.mobile.Config";
    /**
     * Stays null until setContext loads the class by name, and pauseAction and resumeAction skip
     * their lifecycle calls while it is null.
     */
    public Class  mAdobeMobileConfigClass = null; 
 
    // Heartbeat and plugin instances
	public Heartbeat _heartbeat = null;
	public VideoPlayerPlugin _playerPlugin = null;
	public AdobeAnalyticsPlugin _aaPlugin = null;
	public AdobeHeartbeatPlugin _ahPlugin = null;

	// Tracked metadata objects
	public VideoInfo _videoInfo = null;
	public AdBreakInfo _adBreakInfo = null;
	public AdInfo _adInfo = null;
	public ChapterInfo _chapterInfo = null;
	public QoSInfo _qosInfo = null;

	// Configuration
	public Object _playerContext = null; 
	public String _streamUrl = null; 
	public String _adCallUrl = null;
    public String _playerName = null;	
	public String _videoId = null; 
	public String _videoName = null;
	/**
	 * These defaults stand unless the "configuration" map holds the matching key, and they are
	 * read only while the plugins are built, so later changes do not reach plugins that already
	 * exist.
	 */
	public String _trackingServer = "heartbeats.omtrdc.net";
	public String _publisher = "examplepublisher";
	public String _channel = "Example News";
	public String _ovp = "Native Android Player";
	public String _sdk = "1.5.1.0";

    //metadata
	public HashMap _videoMetadata;
	public HashMap _adMetadata;
	public HashMap _chapterMetadata;

	// metadata key
	public static final String PLAYERNAMESTR = "playerName";
	public static final String VIDEOIDSTR = "videoID";
	public static final String VIDEONAMESTR = "videoName";
	public static final String TRACKINGSERVERSTR = "trackingServer";
	public static final String PUBLISHERSTR = "publisher";
	public static final String CHANNELSTR = "channel";
	public static final String OVPSTR = "ovp";
	public static final String SDKSTR = "sdk";
	public static final String VIDEOMETASTR = "videoMetaData";
	public static final String ADMETASTR = "adMetaData";
	public static final String CHAPTERMETASTR = "chapterMetaData";
	public static final String CONTEXT = "context";
	public static final String CONFIGSTR = "configuration";

	public String GetTagString()
	{
		return TAG;
	}
	
	private String GetHBTrackTag()
	{
		return TAG1;
	}

    
    @Override
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String action) {
    	
        // Null, empty and unmatched actions all give VO_OSMP_AD_ERR_UNKNOWN, while either
        // lifecycle action gives VO_OSMP_AD_ERR_NONE even if its reflective call only logged an
        // error.
        if(action == null ||action.isEmpty() )
        {
            voLog.e( TAG,"Action is null or empty");
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
        
        // compareTo equal to zero means an exact match, so "onpause" falls through to the unknown
        // branch.
        if(action.compareTo("onPause") == 0)
        {
        	pauseAction();
        	return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        }
        else if ( action.compareTo("onResume") == 0 )
        {
            resumeAction();
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        }
        else
        {
            voLog.e( TAG, "Unknown action '" + action + "'" );
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
    }
    
    private String getCurrStreamType() {
      if(isLive() == true) {
        return "live";
      } else {
        return "vod";
      }
    }
 
    /**
     * Walks the top-level map in HashMap order, which is unspecified, so the context may be
     * applied before or after the other entries. Entries with a null key or value are skipped, and
     * a map under an unknown key is ignored.
     */
    private void setConfigurationMetaData(HashMap configurationMetadata) {
      if (configurationMetadata == null) return;
      Iterator it = configurationMetadata.entrySet().iterator();
      String key;
      Object value;
      while (it != null && it.hasNext()) {
        Map.Entry pairs = (Map.Entry)it.next();
        value = pairs.getValue();
        key = (String)pairs.getKey();
        if (key == null || value == null) continue;
        // The context is handled before the map cast below, because a context object is not a
        // HashMap and the cast would reject it.
        if (key.compareTo(CONTEXT) == 0) {
          //Time to set up the context
          setContext(value);
          continue;
        }
        try {
	        HashMap config;
	        voLog.i(GetTagString(), "setConfigurationMetaData key: " + key); 
	        // every other entry is expected to hold a map
	        config = (HashMap)value;
		        if (key.compareTo(CONFIGSTR) == 0) {
		          setConfiguration(config);
		        }
		        else if (key.compareTo(VIDEOMETASTR) == 0) {
		          _videoMetadata = config;
		        }
		        else if (key.compareTo(ADMETASTR) == 0) {
		          _adMetadata = config;
		        }
		        else if (key.compareTo(CHAPTERMETASTR) == 0) {
		          _chapterMetadata = config;
		        }
        } catch (ClassCastException e) {
        	voLog.i(GetTagString(), "Type of key or value is not correct");
        	
        } 
      }
    }
    
    /**
     * Copies recognised keys into the fields used to build the plugins and leaves defaults alone
     * for keys that are absent. A null key or value skips the entry, and unknown keys are ignored.
     */
    private void setConfiguration(HashMap configuration) {
      if (configuration == null) return;
      Iterator it = configuration.entrySet().iterator();
      Object key, value;
      while (it != null && it.hasNext()) {
        Map.Entry pairs = (Map.Entry)it.next();
        value = pairs.getValue();
        key = pairs.getKey();
        if (key == null || value == null) continue;
        try {
        	// toString lets values of any type be used, so a number stored under "sdk" still
        	// becomes its text form.
        	String keyName = key.toString();
        	String valueText = value.toString();
	        if (keyName.compareTo(PLAYERNAMESTR) == 0) {
	          _playerName = valueText;
	        } else if (keyName.compareTo(VIDEOIDSTR) == 0) {
	          _videoId = valueText;
	        } else if (keyName.compareTo(VIDEONAMESTR) == 0) {
	          _videoName = valueText;
	        }
	        else if (keyName.compareTo(TRACKINGSERVERSTR) == 0) {
	          _trackingServer = valueText;
	        }
	        else if (keyName.compareTo(PUBLISHERSTR) == 0) {
	          _publisher = valueText;
	        }
	        else if (keyName.compareTo(CHANNELSTR) == 0) {
	          _channel = valueText;
	        }
	        else if (keyName.compareTo(OVPSTR) == 0) {
	          _ovp = valueText;
	        }
	        else if (keyName.compareTo(SDKSTR) == 0) {
	          _sdk =valueText;
	        }
        } catch (ClassCastException e) {
        	voLog.i(GetTagString(), "Type of key or value is not correct");
      }

      }
    }
    
    private void setContext(Object context)
    {
    	if (context == null) {
            voLog.e( TAG, "Player context is null");
            return;
          }
    	// Stored before the reflection, so pause and resume see a context even when the lookup
    	// below fails, but they still need the class field to be set.
    	_playerContext = (Object)context;
        try {
    	  // Looking the class up at run time means the controller still runs without that library,
    	  // and only logs that the class was not found.
    	  mAdobeMobileConfigClass = Class.forName(mAdobeMobileConfigClassName);
    	  final Method setContextMethod = 
              mAdobeMobileConfigClass.getMethod("setContext", Context.class);
    	  
    	  // A null receiver works because the method is called as a static method of the config
    	  // class.
    	  setContextMethod.invoke(null, _playerContext);
        } catch (ClassNotFoundException ex) {
            voLog.e( TAG, "Could not find class " + mAdobeMobileConfigClassName);
        } catch (NoSuchMethodException ex) {
            voLog.e( TAG, "Cannot get Method " + "setContext");
        } catch (InvocationTargetException ex) {
            voLog.e( TAG, "Invoke " + "setContext" + " fails");
        } catch (IllegalAccessException ex) {
            voLog.e( TAG, "Access " + "setContext" + " fails");
        } 
    }
    
    
private void initVideoInfo() {
    voLog.i(GetTagString(), "start initVideoInfo");
    
    // Built only once, so id, name, player name and length are fixed at the first call, and later
    // changes to those fields are not picked up.
    if (_videoInfo == null) {
      _videoInfo = new VideoInfo();
      setVideoId();
      setVideoName();
      _videoInfo.playerName = _playerName;
      // The duration is in milliseconds and is divided to give seconds, so 90000 becomes 90.0.
      _videoInfo.length = getContentDuration()/1000.0;
      // The value set here is replaced by getCurrStreamType on every getVideoInfo call.
      _videoInfo.streamType = "live"; //Initialize as live. Verify at every getVideoInfo. 
      _videoInfo.playhead = 0;
    }
    voLog.i(GetTagString(), "end initVideoInfo");
}
  
private void setVideoId() {
    // The configured video id comes first, then the stream URL, then the ad call URL, and if all
    // are null the id is left unset.
    if (_videoId != null) {
      _videoInfo.id = _videoId;
      voLog.i(GetTagString(), "Configuration video id is taken: " + _videoId);
    }
    else if (_streamUrl != null) {
      _videoInfo.id = _streamUrl;
      voLog.i(GetTagString(), "Content url is taken: " + _streamUrl);
    } 
    else if (_adCallUrl != null) {
      _videoInfo.id = _adCallUrl;
      voLog.i(GetTagString(), "Ad url is taken: " + _adCallUrl);
    }
    else {
      voLog.i(GetTagString(), "Video Id is not available");
    }
  }
  
  private void setVideoName() {
    // Null when the configuration had no "videoName" entry.
    _videoInfo.name = _videoName;
  }
  
  private void pauseAction() {
	  // Does nothing unless a context entry was supplied and the config class was loaded, and
	  // failures inside are only logged.
	  if (_playerContext == null) {
          voLog.e( TAG, "Player context is not set");
          return;
        }
	  if (mAdobeMobileConfigClass != null) {
		  try { 
		      final Method pauseCollectingLifecycleDataMethod = 
		          mAdobeMobileConfigClass.getMethod("pauseCollectingLifecycleData"); 
		      pauseCollectingLifecycleDataMethod.invoke(null); 
		    } catch (NoSuchMethodException ex) {
		        voLog.e( TAG, "Cannot get Method " + "pauseCollectingLifecycleData");
		    } catch (InvocationTargetException ex) {
		        voLog.e( TAG, "Invoke " + "pauseCollectingLifecycleData" + " fails");
		    } catch (IllegalAccessException ex) {
		        voLog.e( TAG, "Access " + "pauseCollectingLifecycleData" + " fails");
		    } 
	  }
  }
  
  private void resumeAction() {  
	  if (_playerContext == null) {
          voLog.e( TAG, "Player context is not set");
          return;
        }
	  if (mAdobeMobileConfigClass != null) {
		  try { 
		      final Method collectLifecycleDataMethod = 
		          mAdobeMobileConfigClass.getMethod("collectLifecycleData",new Class[]{Activity.class});
		      collectLifecycleDataMethod.invoke(null, _playerContext); 
		    } catch (NoSuchMethodException ex) {
		        voLog.e( TAG, "Cannot get Method " + "collectLifecycleData");
		    } catch (InvocationTargetException ex) {
		        voLog.e( TAG, "Invoke " + "collectLifecycleData" + " fails");
		    } catch (IllegalAccessException ex) {
		        voLog.e( TAG, "Access " + "collectLifecycleData" + " fails");
		    } 
	  }
  }
  private boolean isDebug() {
    // Follows the player's own log switch, and since it is called once per plugin and once for the
    // Heartbeat, it logs its state four times per setup.
    boolean isDebug = voLog.enablePrintLog();
    String debugMessage = isDebug ? "on" : "off";
    voLog.i(GetTagString(), "Heartbeats debug is " + debugMessage);
    return isDebug;
  }

    private void setAdobeHBTrackingData(Parcel parcel)
    {
    	// The configuration map comes from the base class's getParams.
    	HashMap adobeTrackingMap = getParams();
    	setAdobeHBTrackingDataWithHashMap(parcel, adobeTrackingMap);
    	
    }
    private void setAdobeHBTrackingDataWithHashMap(Parcel parcel, HashMap adobeTrackingMap)
    {
    	
    	voLog.i(GetHBTrackTag(), "start setAdobeHBTrackingData");
    	
    	// Rewinds the parcel so the reads start at its beginning, whatever was read from it
    	// before.
    	parcel.setDataPosition(0);
		
		// The parcel must hold the stream URL first and then the ad call URL, because swapping the
		// writer's order would swap these fields.
		_streamUrl = parcel.readString(); 
		_adCallUrl = parcel.readString();
		
		// Must run before the plugins are built, since channel, tracking server, publisher, ovp
		// and sdk are read from the fields below.
		setConfigurationMetaData(adobeTrackingMap);
	
		List list = new ArrayList<>();
		
		// Each call makes new plugin and Heartbeat instances that replace the earlier ones, and
		// the player plugin's delegate is given this controller.
		_playerPlugin = new VideoPlayerPlugin(new VOOSMPVideoPlayerPluginDelegate(this));
		
		VideoPlayerPluginConfig videoConfig = new VideoPlayerPluginConfig();
		videoConfig.debugLogging = isDebug();
		_playerPlugin.configure(videoConfig);
		
		list.add(_playerPlugin);
		 
		_aaPlugin = new AdobeAnalyticsPlugin(new VOOSMPAdobeAnalyticsPluginDelegate());
		
		AdobeAnalyticsPluginConfig aaConfig = new AdobeAnalyticsPluginConfig();
		aaConfig.channel = _channel;
		aaConfig.debugLogging = isDebug();
		_aaPlugin.configure(aaConfig);
			
		list.add(_aaPlugin);
		
		_ahPlugin = new AdobeHeartbeatPlugin(new VOOSMPAdobeHeartbeatPluginDelegate());
		AdobeHeartbeatPluginConfig ahConfig = new AdobeHeartbeatPluginConfig(_trackingServer,
		      _publisher);
		ahConfig.ovp = _ovp;
		ahConfig.sdk = _sdk;
		ahConfig.debugLogging = isDebug();
		_ahPlugin.configure(ahConfig);
		
		list.add(_ahPlugin);
		
		// The plugins are registered in the order they were added to the list: player, analytics,
		// heartbeat.
		_heartbeat = new Heartbeat(new VOOSMPHeartbeatDelegate(), list);
		HeartbeatConfig config = new HeartbeatConfig();
		config.debugLogging = isDebug();
		_heartbeat.configure(config);
		
		voLog.i(GetHBTrackTag(), "end setAdobeHBTrackingData");
    }

    private void trackVideoLoad()
    {
    	voLog.i(GetHBTrackTag(), "start trackVideoLoad()");
    	// Metadata is attached before the load is tracked so the load event carries it, and every
    	// track method needs setAdobeHBTrackingData to have run first or the plugin fields are
    	// null.
    	_aaPlugin.setVideoMetadata(_videoMetadata);
    	_playerPlugin.trackVideoLoad();
      
    	voLog.i(GetHBTrackTag(), "end trackVideoLoad()");
    }
    
    private void trackVideoUnload()
    {
    	voLog.i(GetHBTrackTag(), "start trackVideoUnload()");
    
    	_playerPlugin.trackVideoUnload();
    	
    	voLog.i(GetHBTrackTag(), "end trackVideoUnload()");
    }
    
    private void trackAdStart()
    {
    	
    	voLog.i(GetHBTrackTag(), "start trackAdStart");
    	
    	// Ad metadata is set before the ad start is tracked, in the same way as for video load.
    	_aaPlugin.setAdMetadata(_adMetadata);
		
		_playerPlugin.trackAdStart();
		
		voLog.i(GetHBTrackTag(), "end trackAdStart");
		
    }
    
    private void trackAdComplete()
    {
		voLog.i(GetHBTrackTag(), "start trackAdComplete");
		
		_playerPlugin.trackAdComplete();
		
		voLog.i(GetHBTrackTag(), "end trackAdComplete");
    }
    
    private void trackChapterStart()
    {
    	voLog.i(GetHBTrackTag(), "start trackChapterStart");
    	
    	// Chapter metadata is set before the chapter start is tracked, in the same way as for
    	// video load.
    	_aaPlugin.setChapterMetadata(_chapterMetadata);
    	
    	_playerPlugin.trackChapterStart();
    	
    	voLog.i(GetHBTrackTag(), "end trackChapterStart");
    }
    private void trackChapterComplete()
    {
    	voLog.i(GetHBTrackTag(), "start trackChapterComplete");
  
    	_playerPlugin.trackChapterComplete();
    	
    	voLog.i(GetHBTrackTag(), "end trackChapterComplete");
    }
    private void trackBufferStart()
    { 
    	voLog.i(GetHBTrackTag(), "start trackBufferStart");
    	
    	_playerPlugin.trackBufferStart();
    	
    	voLog.i(GetHBTrackTag(), "end trackBufferStart");
    }
    
    private void trackBufferComplete()
    {
    	voLog.i(GetHBTrackTag(), "start trackBufferComplete");
    	
    	_playerPlugin.trackBufferComplete();
    	
    	voLog.i(GetHBTrackTag(), "end trackBufferComplete");
    }
    
    private void trackPlay()
    {
    	voLog.i(GetHBTrackTag(), "start trackPlay");
    	
    	_playerPlugin.trackPlay();
    	
    	voLog.i(GetHBTrackTag(), "end trackPlay");
    }
    
    
    private void trackPause()
    {
    	voLog.i(GetHBTrackTag(), "start trackPause");
    	
    	_playerPlugin.trackPause();
    	
    	voLog.i(GetHBTrackTag(), "end trackPause");
    }
    
    private void trackSeekStart()
    {
    	voLog.i(GetHBTrackTag(), "start trackSeekStart");
    	
    	_playerPlugin.trackSeekStart();
    	
    	voLog.i(GetHBTrackTag(), "end trackSeekStart");
    }
    
    private void trackSeekComplete()
    {
    	voLog.i(GetHBTrackTag(), "start trackSeekComplete");
        
    	_playerPlugin.trackSeekComplete();
    	
    	voLog.i(GetHBTrackTag(), "end trackSeekComplete");
    }
    
    private void trackComplete()
    {
    	voLog.i(GetHBTrackTag(), "start trackComplete");
    	// The completion callback ignores its data and returns null, so nothing waits on the
    	// result of completion.
    	ICallback callback = new ICallback() {
	          @Override
	          public Object call(Object data) {

	            return null;
	          }
	        };
        
	    _playerPlugin.trackComplete(callback);
    	voLog.i(GetHBTrackTag(), "end trackComplete");
    }

    
    /**
     * Returns null outside an ad period. Otherwise it builds a new AdInfo each call, stores it in
     * _adInfo, and replaces an empty id or title with "N/A".
     */
    public AdInfo getAdInfo()
    {
    	try {
			voLog.i(GetHBTrackTag(), "start getAdInfo");

			lockAdsMgr();
			if (currPeriodIsAd() == true) {
				_adInfo = new AdInfo();
				_adInfo.id = getCurrAdID();
				if (_adInfo.id.isEmpty()) {
					_adInfo.id = "N/A";
				}

				// Milliseconds are converted to seconds, so a 15000 ms ad gives 15.0.
				_adInfo.length = getCurrAdDuration() / 1000.0;
				_adInfo.position = getCurrAdPosInPod();
				_adInfo.name = getCurrAdTitle();
				if(_adInfo.name.isEmpty()) {
					_adInfo.name = "N/A";
				}
				voLog.i(GetHBTrackTag(), "getAdInfo: length = " + _adInfo.length 
							+ " position = " +	_adInfo.position + " period title = " + _adInfo.name);
				return _adInfo;
			} else {
				return null;
			}
    		
		} finally {
			// The finally block releases the lock on every path, including both returns.
			unlockAdsMgr();
			voLog.i(GetHBTrackTag(), "end getAdInfo");
		}
    }

    /**
     * Never returns null, and the break name is set only during an ad, staying null during
     * content.
     */
    public AdBreakInfo getAdBreakInfo()
    {
		try {
			voLog.i(GetHBTrackTag(), "start getAdBreakInfo");
			lockAdsMgr();
			
			_adBreakInfo = new AdBreakInfo();
			
			_adBreakInfo.playerName = _playerName;
			_adBreakInfo.position = getCurrAdBreakIdx();
			boolean isAdPeriod = currPeriodIsAd();
			
			if (isAdPeriod == true) {
				_adBreakInfo.name = getCurrAdTitle();
			} else {
				// During content the reported position is one above the current break index, so an
				// index of 2 is reported as 3.
				_adBreakInfo.position++;
			}
			voLog.i(GetHBTrackTag(), "getAdBreakInfo: position = " + _adBreakInfo.position + " _adBreakInfo.name = " + (isAdPeriod == true? _adBreakInfo.name: "N/A (Content)"));
			return _adBreakInfo;
			
		} finally {
    		unlockAdsMgr();
    		voLog.i(GetHBTrackTag(), "end getAdBreakInfo");
    	}
    }
    
    /**
     * Returns null during an ad period and otherwise builds a new ChapterInfo from the current
     * content period.
     */
    public ChapterInfo getChapterInfo()
    {
		try {
			voLog.i(GetHBTrackTag(), "start getChapterInfo");
			lockAdsMgr();
			
			if (currPeriodIsAd() == false) {
				_chapterInfo = new ChapterInfo();
				// Duration and start are converted from milliseconds, so a start of 60000 ms gives
				// 60.0.
				_chapterInfo.length = getCurrContentPeriodDuration() / 1000.0;
				_chapterInfo.position = getCurrPartNumber();
				_chapterInfo.startTime = getCurrContentPeriodStartPos() / 1000.0;
				voLog.i(GetHBTrackTag(), "getChapterInfo: length = " + _chapterInfo.length 
						+ " position = " + _chapterInfo.position + " startTime = " + _chapterInfo.startTime);
				return _chapterInfo;
			} else {
				return null;
			}
			
		} finally {
    		unlockAdsMgr();
    		voLog.i(GetHBTrackTag(), "end getChapterInfo");
    	}
    }

    public QoSInfo getQosInfo()
    {
    	voLog.i(GetHBTrackTag(), "getQosInfo");

    	// Returns null on every call without building a QoSInfo.
    	return null;
    }
    
    public VideoInfo getVideoInfo()
    {
		try {
			voLog.i(GetHBTrackTag(), "start getVideoInfo");
			lockAdsMgr();
			
			// Creates the video info on the first call only, after which only stream type and
			// playhead are refreshed.
			initVideoInfo();
			_videoInfo.streamType = getCurrStreamType();
			// The playhead is taken from the content position in seconds, while the log line also
			// prints the combined ad-or-content position, which is not stored.
			_videoInfo.playhead = getCurrContentPos() / 1000.0;
			voLog.i(GetHBTrackTag(), "getVideoInfo: streamType = " + _videoInfo.streamType 
								  + " playerName = " + _videoInfo.playerName + " getPlayingTime = " 
								  + getCurrAdOrContentPos() + " playhead = " + _videoInfo.playhead
								  + " id = " + _videoInfo.id);
			return _videoInfo;
			
		} finally {
    		unlockAdsMgr();
    		voLog.i(GetHBTrackTag(), "end getVideoInfo");
    	}
	}


}
