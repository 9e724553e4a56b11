package fi.lanrovia.hbx.api.client.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An implementation of {@link SystemUiHiderBase} that uses the immersive
 * system UI flags on API 19 and above.
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SystemUiHiderKitKat extends SystemUiHiderBase
{
    /**
     * Flags to pass to {@link View#setSystemUiVisibility(int)} to explicitly
     * request the system UI to be hidden.
     */
    public int hideFlags;
    
    /**
     * Builds the show and hide flag sets from the requested flags. hideFlags starts at 0, so the
     * first |= and = give the same result.
     */
    public SystemUiHiderKitKat(AppCompatActivity activity, View anchorView, int flags)
    {
        super(activity, anchorView, flags);
        
        mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        // On 19+ the sticky immersive flag is in both sets, so bars revealed by a swipe hide again
        // by themselves. Below 19 the bars are only dimmed with low profile.
        if (Build.VERSION.SDK_INT >= 19)
        {
            hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            mShowFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        else
        {
            hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        
        // The layout flags go into both sets, so the content stays laid out behind the status bar
        // and does not jump when bars appear or disappear.
        if ((mFlags & FLAG_FULLSCREEN) != 0)
        {
            // If the client requested fullscreen, add flags relevant to hiding
            // the status bar. Note that some of these constants are new as of
            // API 16 (Jelly Bean). It is safe to use them, as they are inlined
            // at compile-time and do nothing on pre-Jelly Bean devices.
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Only the hide set actually removes the status bar.
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            mTestFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        
        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0)
        {
            // If the client requested hiding navigation, add relevant flags.
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // Hidden navigation counts towards the test flags only on 19+.
            if (Build.VERSION.SDK_INT >= 19)
            {
                mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void hide()
    {
        // The listener runs before mVisible changes, so during the callback isVisible() still
        // reports the old state.
        mAnchorView.setSystemUiVisibility(hideFlags);
        mOnVisibilityChangeListener.onVisibilityChange(false);
        mVisible = false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible()
    {
        return mVisible;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setup()
    {
        super.setup();
        // The system visibility listener is registered only on 19+.
        if (Build.VERSION.SDK_INT >= 19)
        {
            mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void show()
    {
        // The listener runs before mVisible becomes true, the same order as in hide().
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mOnVisibilityChangeListener.onVisibilityChange(true);
        mVisible = true;
    }
}
