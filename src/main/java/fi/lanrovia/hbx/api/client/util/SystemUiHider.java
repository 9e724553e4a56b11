/*
 * Holds the activity, anchor view and flags for a full-screen system UI controller. getInstance
 * returns the KitKat subclass whatever the flags, and toggle asks isVisible to choose between hide
 * and show.
 */
package fi.lanrovia.hbx.api.client.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows and hides the system UI (and with it the on-screen controls) of a full-screen activity.
 */
public abstract class SystemUiHider
{
    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;
    public static final int FLAG_FULLSCREEN = 0x2;
    /**
     * Includes the FLAG_FULLSCREEN bit, so asking to hide navigation also asks for full screen:
     * the value is 0x6.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    protected AppCompatActivity mActivity;
    protected View mAnchorView;
    protected int mFlags;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = visible -> { };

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
        {
            hide();
        }
        else
        {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
    {
        // A null listener is replaced by a no-op, so subclasses can call
        // mOnVisibilityChangeListener without a null check.
        mOnVisibilityChangeListener = listener != null ? listener : visible -> { };
    }

    public interface OnVisibilityChangeListener
    {
        void onVisibilityChange(boolean visible);
    }
}
