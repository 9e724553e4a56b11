/*
 * Reports whether the app holds a runtime permission, by comparing ContextCompat's self-permission
 * check with PERMISSION_GRANTED.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class AndroidUtil {
    private AndroidUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
