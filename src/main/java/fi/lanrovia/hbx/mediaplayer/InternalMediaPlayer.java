/*
 * Shows video with Android's VideoView and exposes it through the LanroviaMediaPlayer interface.
 * The constructors register the view as the VideoView's prepared and error callback and install
 * internalPreparedListener, so playback starts as soon as preparation ends. onPrepared keeps the
 * VideoView's MediaPlayer and attaches the size, seek, info and buffering callbacks to it; these
 * and the error callback forward to the listener fields set through the setOnHB... methods. Track
 * queries read that captured MediaPlayer and so need preparation to have happened. scaleVideoView
 * fits the view to the display, while resizeVideo pins an explicit size and position that
 * onMeasure then reports.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal android default media player implementation
 */
public class InternalMediaPlayer extends VideoView implements LanroviaMediaPlayer,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    public static final String TAG = InternalMediaPlayer.class.getSimpleName();

    /**
     * onPrepared calls this without a null check; the constructors fill it with
     * internalPreparedListener, and setOnHBPreparedListener replaces it, which also drops the
     * automatic start.
     */
    public OnPreparedListener preparedListener;
    public OnErrorListener errorListener;
    public OnInfoListener infoListener;
    public OnSeekCompleteListener seekCompleteListener;
    public OnBufferingUpdateListener bufferingUpdateListener;
    /**
     * Width divided by height, read by scaleVideoView and set in onVideoSizeChanged.
     */
    public float aspectRatio;
    public boolean videoSizeKnown = false;
    /**
     * Null until onPrepared stores the VideoView's player, so getTracksInfo, getSelectedTrack and
     * subtitle selection depend on preparation having happened.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Set only by resizeVideo; while either one is 0, onMeasure takes the sizes offered by the
     * parent.
     */
    public int videoHeight = 0;
    public int videoWidth = 0;
    public Context context;

    /**
     * Starts playback as soon as the player is prepared.
     */
    public final OnPreparedListener internalPreparedListener = new OnPreparedListener() {
        @Override
        public void onPrepared() {
            start();
        }
    };


    public InternalMediaPlayer(final Context context) {
        super(context);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(internalPreparedListener);
        this.context = context;
    }

    public InternalMediaPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(internalPreparedListener);
        this.context = context;
    }

    public InternalMediaPlayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(internalPreparedListener);
        this.context = context;
    }


    @Override
    public void preferredPeakBitRate(int bitRate) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void scaleVideoView() {

        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize gives the full display size without subtracting window decorations; it and
        // removeRule below need API 17, hence the TargetApi annotation.
        wm.getDefaultDisplay().getRealSize(point);

        float windowAspect = (float) point.x / point.y;
        // The cast requires the view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // In landscape the view is centred vertically with no top margin; in portrait it sits
        // below a top margin the height of the action bar.
        if (point.x > point.y) {//Horizontal layout
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = 0;
        } else {
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.actionbar_default_height);
        }
        // MATCH_PARENT is kept when videoSizeKnown is false; otherwise the branch below overwrites
        // both sizes.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;


        //Check we have the information we need.
        if (videoSizeKnown) {
            // Fits the video along its limiting side. With aspectRatio 16/9 (about 1.778) on a
            // 1080x1920 portrait display, windowAspect is 0.5625, so the first branch gives width
            // 1080 and height (int)(1080 / 1.778) = 607; on a 1920x1080 landscape display the
            // ratios are equal and the first branch gives 1920x1080.
            if (aspectRatio >= windowAspect) {
                //Window is taller than player;
                lp.width = point.x;
                lp.height = (int) (lp.width / aspectRatio);

            } else if (aspectRatio < windowAspect) {
                // warning this returns an integer value which can lead to errors
                //Window is wider than player.
                lp.height = point.y;
                lp.width = (int) (lp.height * aspectRatio);


            }

        }
        setLayoutParams(lp);

    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // MediaPlayer reports 0 when there is no video or its size is not yet known, and
        // scaleVideoView then falls back to MATCH_PARENT.
        if (width != 0 && height != 0) {
            videoSizeKnown = true;
        } else {
            videoSizeKnown = false;
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        }

        aspectRatio = (float) 16 / 9;

        // Re-applied on every size report so the layout follows each change.
        scaleVideoView();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // Attached here because the MediaPlayer is only reachable once VideoView has created and
        // prepared it.
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Runs after the callbacks are attached, so a listener that starts playback also gets the
        // size, seek, info and buffering events.
        preparedListener.onPrepared();
    }

    /**
     * MEDIA_TRACK_TYPE_UNKNOWN acts as a wildcard in getTracksInfo(int), so this returns every
     * track.
     */
    private List<LanroviaTrackInfo> getTracksInfo() {
        return getTracksInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
    }

    @Override
    public List getTracksInfo(int type) {
        List<LanroviaTrackInfo> tracks = new ArrayList<LanroviaTrackInfo>();

        // Needs onPrepared to have set mediaPlayer.
        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
        if (trackInfos == null) {
            return tracks;
        }
        // Each entry's id is its position in MediaPlayer's track array, the index selectTrack
        // expects; for tracks [video, audio, subtitle] and type SUBTITLE the result holds one
        // entry with id 2.
        for (int i = 0; i < trackInfos.length; i++) {
            MediaPlayer.TrackInfo trackInfo = trackInfos[i];
            if (trackInfo.getTrackType() == type || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN) {
                tracks.add(new LanroviaTrackInfo(trackInfo.getTrackType(), i, trackInfo.getLanguage()));
            }
        }
        return tracks;
    }

    @Override
    public int getTrackCount(final int trackType) {
        List<LanroviaTrackInfo> validTracks = getTracksInfo(trackType);
        return validTracks.size();
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(final int trackIndex) {
        List<LanroviaTrackInfo> tracks = getTracksInfo();
        for (LanroviaTrackInfo track : tracks) {
            // Since ids are array positions, this yields the track at trackIndex, or null when the
            // index is negative or past the end.
            if (track.getId() == trackIndex) {
                return track;
            }
        }
        return null;
    }

    @Override
    public int getSelectedTrack(final int type) {
        // getSelectedTrack exists only from API 21; older devices get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mediaPlayer.getSelectedTrack(type);
        }
        return -1;
    }

    @Override
    public void setSelectedTrack(final int trackIndex, final int type) {
    }

    @Override
    public AudioTrackCapability getAudioTrackCapability() {
        return null;
    }

    /**
     * Non-static so that setCurrentSubtitleTrack selects through the enclosing view's current
     * mediaPlayer; the track list is a snapshot taken when getSubtitleCapability builds it.
     */
    public class SubtitleTracks implements SubtitleCapability {
        public List<LocalizedAsset> subtitleTracks = new ArrayList<>();

        public SubtitleTracks(final List<LanroviaTrackInfo> subtitleTracksInfo) {
            for (LanroviaTrackInfo tmp : subtitleTracksInfo) {
                // The track language fills both string arguments, and the array position becomes
                // the id that setCurrentSubtitleTrack later passes to selectTrack.
                subtitleTracks.add(new LocalizedAsset(2, tmp.getLanguage(),
                        tmp.getLanguage(), tmp.getId()));
            }
        }

        @Override
        public List<LocalizedAsset> getAvailableSubtitleTracks() {
            return subtitleTracks;
        }

        @Override
        public LocalizedAsset getCurrentSubtitleTrack() {
            return null;
        }

        @Override
        public void setCurrentSubtitleTrack(final LocalizedAsset localizedAsset) {
            try {
                // The platform throws IllegalStateException when the player's state does not allow
                // a selection, and that selection is then dropped.
                mediaPlayer.selectTrack(localizedAsset.getId());
            } catch (IllegalStateException e) {
                // Track selection is ignored when the player is in an invalid state
            }
        }
    }

    @Override
    public SubtitleCapability getSubtitleCapability() {
        // Built anew on each call, so it reflects the tracks present at that moment.
        List<LanroviaTrackInfo> subtitleTracksInfo = getTracksInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);

        return new SubtitleTracks(subtitleTracksInfo);
    }

    @Override
    public void enableSubtitle(boolean enable) {

    }

    @Override
    public String buildTrackName(final int type, final int index) {
        return "Not available";
    }

    @Override
    public String toggleDebug() {
        return "";
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            // The listener's return value passes straight through and decides whether the event
            // counts as handled.
            return infoListener.onInfo(what, extra);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (errorListener != null) {
            // Likewise the listener's result goes back to VideoView as the handled flag; with no
            // listener the error is reported as unhandled.
            return errorListener.onError(what, extra);
        }
        return false;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Until resizeVideo sets both dimensions, the sizes of the measure specs are taken as given.
        if (videoWidth == 0 || videoHeight == 0) {
            // MeasureSpec.getSize takes the offered size whatever the mode, so the view fills the
            // space it is given.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            setMeasuredDimension(videoWidth, videoHeight);
        }

    }

    /**
     * Override default VideoView functionality for LanroviaMediaPlayer interface
     */

    @Override
    public void setupSurfaceView() {

    }

    @Override
    public void openVideo() {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void initMediaPlayer(final Context context) {
        // No init, using MediaPlayer provided by VideoView
    }

    @Override
    public void setOnHBPreparedListener(final OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnHBErrorListener(final OnErrorListener errorListener) {

        this.errorListener = errorListener;
    }

    @Override
    public void setOnHBInfoListener(final OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void setOnHBSeekCompleteListener(final OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener bufferingUpdateListener) {
        this.bufferingUpdateListener = bufferingUpdateListener;
    }

    @Override
    public void setOnHBVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {

    }

    @Override
    public void setOnBHCompletionListener(final OnCompletionListener onCompletionListener) {
        // The listener is wrapped because VideoView expects a MediaPlayer.OnCompletionListener; it
        // is only called when playback completes.
        setOnCompletionListener(mp -> onCompletionListener.onCompletion());
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
    }

    @Override
    public void release(final boolean cleartargetstate) {
        // cleartargetstate is not read; VideoView.stopPlayback releases the underlying player.
        stopPlayback();
    }

    @Override
    public void resizeVideo(int paddingLeft, int paddingTop, int videoWidth, int videoHeight) {

        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;

        // Makes the surface buffer match the requested size rather than the view's measured size.
        getHolder().setFixedSize(videoWidth, videoHeight);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Without CENTER_IN_PARENT, the left and top margins set below decide the position.
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);

        layoutParams.leftMargin = paddingLeft;
        layoutParams.topMargin = paddingTop;

        setLayoutParams(layoutParams);
        // requestLayout makes onMeasure run again, and it now reports videoWidth and videoHeight.
        requestLayout();
        invalidate();
    }

}
