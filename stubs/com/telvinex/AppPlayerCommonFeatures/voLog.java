/*
 * Stand-in for the TelviNex SDK's logger (com.telvinex.AppPlayerCommonFeatures.voLog), over
 * android.util.Log.
 */
package com.telvinex.AppPlayerCommonFeatures;

import android.util.Log;

public class voLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
