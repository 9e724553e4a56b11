/*
 * Helpers for Android TV screens: one checks whether the device's UI mode type is television, the
 * other loads a blurred image into a leanback BackgroundManager. The background URL gets width and
 * blur query parameters, with the blur value read from an integer resource. Glide then loads it
 * asynchronously into a SimpleTarget, which hands the manager either the decoded bitmap or the
 * default background drawable.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import fi.lanrovia.hbx.api.client.R;

public class AndroidTvUtil
{
    /**
     * @param context
     * @return If Device is an Android TV
     */
    public static boolean isTVDevice(Context context)
    {
        // Only the current UI mode type is compared, so any other type, such as normal or car,
        // gives false.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
    
    /**
     * Set blurred background
     *
     * @param context
     * @param backgroundManager
     * @param url
     * @param width                set width
     * @param height               set height
     */
    public static void setBackground(final Context context, final BackgroundManager backgroundManager, Uri url, final int width, final int height)
    {
        // With no manager there is nothing to draw into, so the method returns before reading
        // resources or starting a load.
        if (backgroundManager == null)
        {
            return;
        }
        
        final Drawable mDefaultBackground = ContextCompat.getDrawable(context, R.drawable.tv_default_background);
        
        final int blurRadius = context.getResources().getInteger(R.integer.tv_background_blur);
        
        // A null URL clears the background to no bitmap; the default drawable is used only as
        // Glide's fallback and error image, not here.
        if (url == null)
        {
            backgroundManager.setBitmap(null);
            return;
        }
        
        // Any existing query is kept and the new parameters are appended; with width 1920 and a
        // blur resource of 10 the URL gains width=1920&blur=10. Height is not sent, only used as
        // the target size.
        url = url.buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("blur", String.valueOf(blurRadius))
                .build();
        
        // The bitmap is center-cropped to width by height, the size given to the SimpleTarget, and
        // the callbacks run later, after this method has returned.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .centerCrop()
                .fallback(mDefaultBackground)
                .error(mDefaultBackground)
                .into(new SimpleTarget<Bitmap>(width, height)
                {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation)
                    {
                        showBitmap(resource);
                    }

                    // On a failed load the error drawable replaces the current background.
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable)
                    {
                        backgroundManager.setDrawable(errorDrawable);
                    }
                    
                    private void showBitmap(Bitmap bitmap)
                    {
                        backgroundManager.setBitmap(bitmap);
                    }
                });
    }
}
