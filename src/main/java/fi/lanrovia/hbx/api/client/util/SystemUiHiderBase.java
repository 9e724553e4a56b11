package fi.lanrovia.hbx.api.client.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The flag sets and visibility state of a {@link SystemUiHider}; system UI changes made by the
 * user (a swipe revealing the bars) are reported to the listener.
 */
public abstract class SystemUiHiderBase extends SystemUiHider
{
    protected int mShowFlags;
    protected int mTestFlags;
    protected boolean mVisible = true;

    protected final View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = vis -> {
        boolean visible = (vis & mTestFlags) == 0;
        if (visible != mVisible)
        {
            mOnVisibilityChangeListener.onVisibilityChange(visible);
            mVisible = visible;
        }
    };

    protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags)
    {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup()
    {
    }
}
