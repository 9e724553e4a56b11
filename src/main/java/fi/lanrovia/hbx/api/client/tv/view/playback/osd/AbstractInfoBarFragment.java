/*
 * Keeps on-screen overlay fragments refreshed and shows their logos. onCreate creates a Handler,
 * onStart schedules a Runnable that calls the subclass's update() every 500 ms and reschedules
 * itself, and onStop removes that Runnable again. setLogo loads a logo through Glide with a width
 * query parameter, and it clears the image when the logo is null or loading throws.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Base class for fragments having infobar-like general layout.
 */
public abstract class AbstractInfoBarFragment extends AbstractOSDFragment
{
    public static final String TAG = AbstractInfoBarFragment.class.getSimpleName();

    public Handler updateHandler;
    public Runnable updateRunnable;


    public abstract void update();


    public final void setPeriodicUpdate(boolean on)
    {
        if (on)
        {
            // Returning early while a runnable exists stops repeated calls from starting a second,
            // parallel update loop.
            if (updateRunnable != null) return;

            updateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    update();
                    // Rescheduling itself keeps the loop running until setPeriodicUpdate(false)
                    // removes the pending callback.
                    updateHandler.postDelayed(this, 500); // each half a second
                }
            };

            // Requires updateHandler, which is only set in onCreate, so this must not be called before
            // onCreate.
            updateHandler.postDelayed(updateRunnable, 500);
        }
        else if (updateHandler != null && updateRunnable != null)
        {
            updateHandler.removeCallbacks(updateRunnable);
            // Nulling the runnable lets a later setPeriodicUpdate(true) start a fresh loop instead
            // of returning early.
            updateRunnable = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        updateHandler = new Handler();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        setPeriodicUpdate(true);
    }


    @Override
    public void onStop()
    {
        // Removing the callback before super.onStop means no further update() call is scheduled
        // once the fragment stops.
        setPeriodicUpdate(false);

        super.onStop();
    }

    public void setLogo(String logo, ImageView imageView, int logoWidth) {
        if (logo == null) {
            imageView.setImageDrawable(null);
            return;
        }

        try {
            Uri logoUri = Uri.parse(logo).buildUpon()
                    .appendQueryParameter("width", String.valueOf(logoWidth))
                    .build();

            Glide.with(getContext())
                    .load(logoUri.toString())
                    .fitCenter()
                    .into(imageView);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set channel logo.", e);
            imageView.setImageDrawable(null);
        }
    }
}
