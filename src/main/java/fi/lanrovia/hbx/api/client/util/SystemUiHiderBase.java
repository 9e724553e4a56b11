package fi.lanrovia.hbx.api.client.util;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The common state of the system UI hiders: the flags to show with, the flags whose presence means
 * hidden, and the listener that follows system UI visibility changes and the action bar with them.
 */
public abstract class SystemUiHiderBase extends SystemUiHider
{
    protected int mShowFlags;
    protected int mTestFlags;
    protected boolean mVisible = true;

    protected final View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = vis -> {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if ((vis & mTestFlags) != 0)
        {
            if (actionBar != null)
                actionBar.hide();
            mOnVisibilityChangeListener.onVisibilityChange(false);
            mVisible = false;
        }
        else
        {
            mAnchorView.setSystemUiVisibility(mShowFlags);
            if (actionBar != null)
                actionBar.show();
            mOnVisibilityChangeListener.onVisibilityChange(true);
            mVisible = true;
        }
    };

    protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags)
    {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup()
    {
        if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0)
        {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
