/*
 * Provides the listener handling that concrete LanroviaMediaPlayer implementations share. Each
 * setter only stores its listener in a protected field, and subclasses raise an event by calling
 * that field directly. Every field starts as one shared, stateless object, so a subclass can call
 * any field without a null check before a setter has run. A setter given null stores null, and
 * that field then needs a check. resizeVideo and preferredPeakBitRate do nothing here, so a player
 * that cannot apply them need not override them.
 */
package fi.lanrovia.hbx.mediaplayer;

/**
 * Keeps the listeners of a LanroviaMediaPlayer. Until a listener is set, its events go to a no-op.
 */
public abstract class LanroviaMediaPlayerBase implements LanroviaMediaPlayer {

    protected OnPreparedListener mOnPreparedListener = NoListener.INSTANCE;
    protected OnCompletionListener mOnCompletionListener = NoListener.INSTANCE;
    protected OnBufferingUpdateListener mOnBufferingUpdateListener = NoListener.INSTANCE;
    protected OnSeekCompleteListener mOnSeekCompleteListener = NoListener.INSTANCE;
    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener = NoListener.INSTANCE;
    protected OnErrorListener mOnErrorListener = NoListener.INSTANCE;
    protected OnInfoListener mOnInfoListener = NoListener.INSTANCE;

    @Override
    public void setOnHBPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnBHCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnHBSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnHBVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnHBErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnHBInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void resizeVideo(int aWidth, int aHeight, int aOffsetX, int aOffsetY) {
    }

    @Override
    public void preferredPeakBitRate(int bitRate) {
    }

    /**
     * One object implements every listener type so it can be the default for all seven fields. Its
     * two boolean callbacks, onError and onInfo, return false, and its other callbacks do nothing.
     */
    private static final class NoListener implements OnPreparedListener, OnCompletionListener,
            OnBufferingUpdateListener, OnSeekCompleteListener, OnVideoSizeChangedListener,
            OnErrorListener, OnInfoListener {
        /**
         * It holds no state, so all players and all fields can share this single instance.
         */
        static final NoListener INSTANCE = new NoListener();

        @Override
        public void onPrepared() {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onBufferingUpdate(int percent) {
        }

        @Override
        public void onSeekComplete() {
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public boolean onError(int errorCode, int msg_arg) {
            return false;
        }

        @Override
        public void setErrorMessage(String errorMessage) {
        }

        @Override
        public boolean onInfo(int infoType, int msg) {
            return false;
        }
    }
}
