/*
 * Records whether an activity of the application is resumed by registering itself for the
 * lifecycle callbacks and flipping a flag on resume and pause.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether one of the application's activities is resumed.
 */
public final class Foreground implements Application.ActivityLifecycleCallbacks {
    public static Foreground instance;

    public boolean foreground;

    /**
     * Only the first call registers. Later calls return the same instance, even when they pass
     * another Application.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Android pauses the old activity before it resumes the next one, so the flag is briefly
        // false during a switch between activities.
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
