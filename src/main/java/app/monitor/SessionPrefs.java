/*
 * Lazily created process-wide holder of a private SharedPreferences file named after the package,
 * used here to record a "sending_in_progress" flag.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {
    public SharedPreferences prefs;

    public static volatile SessionPrefs instance = null;

    /**
     * Double-checked locking over the volatile field; the first caller's context picks the file,
     * and later contexts are ignored.
     */
    public static SessionPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionPrefs.class) {
                if (instance == null) {
                    instance = new SessionPrefs(context);
                }
            }
        }

        return instance;
    }

    public SessionPrefs(Context context) {
        prefs = context.getSharedPreferences(
                context.getPackageName() + ".myverspective.vdc", Context.MODE_PRIVATE);
    }

    public void setSendingInProgress(boolean isSendingInProgress) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("sending_in_progress", isSendingInProgress);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failure.
        prefsEditor.apply();
    }
}
