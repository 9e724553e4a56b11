package fi.lanrovia.hbx.api.client.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows and hides the system UI (status and navigation bars) and the action bar of an activity,
 * for full-screen playback.
 */
public abstract class SystemUiHider
{
    /** Lay the content out behind the system bars. */
    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;

    /** Hide the status bar too when hiding. */
    public static final int FLAG_FULLSCREEN = 0x2;

    /** Hide the navigation bar too when hiding; implies FLAG_FULLSCREEN. */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener
    {
        void onVisibilityChange(boolean visible);
    }

    private static final OnVisibilityChangeListener sDummyListener = visible -> { };

    protected final AppCompatActivity mActivity;
    protected final View mAnchorView;
    protected final int mFlags;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    public static SystemUiHider getInstance(AppCompatActivity activity, View anchorView, int flags)
    {
        return new SystemUiHiderKitKat(activity, anchorView, flags);
    }

    protected SystemUiHider(AppCompatActivity activity, View anchorView, int flags)
    {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public void toggle()
    {
        if (isVisible())
            hide();
        else
            show();
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
    {
        mOnVisibilityChangeListener = listener != null ? listener : sDummyListener;
    }
}
