/*
 * Defines the playback contract that the radio service drives: an implementation takes a context,
 * receives listener callbacks, loads a URI with optional headers, and is then opened, started,
 * paused, sought and released, with track, subtitle and bitrate controls alongside. The integer
 * codes declared here travel back to callers through OnErrorListener and OnInfoListener. Each
 * nested single-method listener carries one asynchronous event from the player to whoever
 * registered for it.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * Player contract used by LanroviaMediaPlayerService. The service calls initMediaPlayer once, then
 * registers its error and prepared listeners, then sets the URI.
 */
public interface LanroviaMediaPlayer {

    /**
     * Error codes arrive as the first argument of OnErrorListener.onError; the service logs the
     * pair and tears playback down, so no single code gets special handling there.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;
    public static final int MEDIA_DRM_ERROR = 500;
    public static final int MEDIA_DRM_REQUIRE_RELOGIN = 501;

    /**
     * Info codes arrive as the first argument of OnInfoListener.onInfo; the buffering, metadata
     * and subtitle groups share that one callback and are told apart only by this value.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;

    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;



    public void setOnHBPreparedListener(OnPreparedListener listener);
    public void setOnBHCompletionListener(OnCompletionListener listener);
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    public void setOnHBSeekCompleteListener(OnSeekCompleteListener listener);
    public void setOnHBVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    public void setOnHBErrorListener(OnErrorListener listener);
    public void setOnHBInfoListener(OnInfoListener listener);
    public void initMediaPlayer(Context context);
    public void setupSurfaceView();
    /**
     * The service calls this for every new stream, after calling stopPlayback when it reuses an
     * existing player.
     */
    public void setVideoURI(Uri uri);
    public void setVideoURI(Uri uri, Map<String, String> headers);
    /**
     * In the service, openVideo follows setVideoURI, and start is called only later, from the
     * OnPreparedListener.onPrepared callback.
     */
    public void openVideo();
    public void resizeVideo(int aWidth, int aHeight, int aOffsetX, int aOffsetY);
    public void scaleVideoView();
    public void start();
    public void pause();
    public void resume();
    public void suspend();
    public void stopPlayback();
    /**
     * The service always passes true here.
     */
    public void release(boolean releaseDisplay);
    public void destroy();
    public int getDuration();
    public int getCurrentPosition();
    public void seekTo(int msec);
    public boolean isPlaying();
    public boolean canSeekBackward();
    public boolean canSeekForward();
    public int getTrackCount(int trackType);
    public int getSelectedTrack(int trackType);
    public void setSelectedTrack(int trackType, int keyIndex);
    public List getTracksInfo(int trackType);
    public String buildTrackName(int trackIndex, int trackType);
    public String toggleDebug();
    public void preferredPeakBitRate(int bitRate);
    public void enableSubtitle(final boolean bEnable);
    public AudioTrackCapability getAudioTrackCapability();
    public SubtitleCapability getSubtitleCapability();
    public LanroviaTrackInfo getTrackInfo(final int index);
    /**
     * Interface fields are implicitly public static final, so these two track constants are as
     * visible to implementers and callers as the ones marked public above.
     */
    static final int TRACK_DEFAULT = 0;
    static final int TRACK_DISABLED = -1;


    public static interface OnBufferingUpdateListener {
        public void onBufferingUpdate(int percent);
    }

    public static interface OnSeekCompleteListener {
        public void onSeekComplete();
    }

    public static interface OnCompletionListener {
        public void onCompletion();
    }

    public static interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(int width, int height);
    }

    public static interface OnPreparedListener {
        public void onPrepared();
    }

    public static interface OnErrorListener {
        /**
         * The service's implementation always returns true, after logging both values and
         * releasing the player.
         */
        public boolean onError(int errorCode, int msg_arg);
        /**
         * The service's implementation ignores the text it receives here.
         */
        public void setErrorMessage(String errorMessage);
    }

    public static interface OnInfoListener {
         public boolean onInfo(int infoType, int msg);
    }
}
