/*
 * Stands in for Utils of the Android "DisplayingBitmaps" sample (com.google.android.displaybitmaps.util),
 * which no registry serves: platform-version checks.
 */
package com.google.android.displaybitmaps.util;

import android.os.Build;

public class Utils {
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
