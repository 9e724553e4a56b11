/*
 * Plays audio through one android MediaPlayer that it creates itself. It registers itself as that
 * player's prepared, info, completion, buffering and error callback and passes each event on to
 * the matching listener field inherited from the base class, when that field is set.
 * initMediaPlayer must run first; setVideoURI then gives the player its source, openVideo prepares
 * it asynchronously and start plays it. suspend resets the player, and resume sets the remembered
 * URI and headers again, prepares synchronously and starts, so those two fields carry the source
 * across a reset.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternalAudioPlayer extends LanroviaMediaPlayerBase implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener {

    @SuppressWarnings("unused")
    public static final String TAG = InternalAudioPlayer.class.getSimpleName();

    /**
     * Created by initMediaPlayer and set to null by release, so any method that touches it needs
     * initMediaPlayer to have run since the last release.
     */
    public MediaPlayer mediaPlayer;
    public Context context;
    /**
     * Remembered by setVideoURI so that resume can set the same source again after suspend or
     * stopPlayback has reset the player.
     */
    public Uri uri;
    public Map headers;

    @Override
    public void initMediaPlayer(final Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(final int millis) {
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public void release(final boolean cleartargetstate) {
        // A released MediaPlayer cannot be used again, so the field is cleared and initMediaPlayer
        // has to build a new one; cleartargetstate is not read.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public int getTrackCount(final int trackType) {
        return 0;
    }

    @Override
    public List getTracksInfo(final int trackType) {
        return new ArrayList();
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(final int index) {
        return null;
    }

    @Override
    public int getSelectedTrack(final int trackType) {
        return 0;
    }

    @Override
    public void setSelectedTrack(final int index, final int trackType) {
    }

    @Override
    public AudioTrackCapability getAudioTrackCapability() {
        return null;
    }

    @Override
    public SubtitleCapability getSubtitleCapability() {
        return null;
    }

    @Override
    public void enableSubtitle(final boolean enable) {
    }

    @Override
    public String buildTrackName(final int type, final int index) {
        return null;
    }

    @Override
    public void preferredPeakBitRate(final int bitRate) {
    }

    @Override
    public String toggleDebug() {
        return "";
    }

    /**
     * MediaPlayer Listeners
     */

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(what, extra);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(what, extra);
        }
        // Returning false tells MediaPlayer the error was not handled, which by the platform
        // contract makes it call onCompletion next, so mOnCompletionListener also fires after
        // mOnErrorListener.
        return false;
    }

    @Override
    public void setupSurfaceView() {
        // No need for surface view
    }

    @Override
    public void openVideo() {
        try {
            // prepareAsync returns at once and the result arrives through onPrepared; without a
            // data source from setVideoURI it throws IllegalStateException, which is swallowed
            // here.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            // Ignored when the player is not in a state that allows preparing
        }
    }

    @Override
    public void scaleVideoView() {
        // No need to scale video view
    }

    @Override
    public void stopPlayback() {
        // stop followed by reset brings the player back to its idle state, the only state in which
        // setDataSource is accepted again, as resume and setVideoURI need.
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    @Override
    public void resume() {
        try {
            // Assumes the player was reset by suspend or stopPlayback; unlike openVideo, prepare
            // blocks until the source is ready, so start can follow directly.
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                // An IOException carries no MediaPlayer error code, so MEDIA_ERROR_UNKNOWN is
                // passed as both what and extra, and the return skips start.
                mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
            return;
        }
        mediaPlayer.start();
    }

    @Override
    public void suspend() {
        // reset drops the source and prepared state but keeps the player object, so resume can
        // reuse it.
        mediaPlayer.reset();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setVideoURI(final Uri uri) {
        this.uri = uri;
        // Headers are cleared so that a later resume does not resend the headers of an earlier
        // two-argument call.
        this.headers = null;
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }
    }

    @Override
    public void setVideoURI(final Uri uri, final Map headers) {
        this.uri = uri;
        this.headers = headers;
        try {
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }
    }
}
