/*
 * Stand-in for the TelviNex SDK's logger (com.telvinex.OSMPUtils.voLog), over android.util.Log.
 * Print logging is on when the tag "OSMP" is loggable at DEBUG.
 */
package com.telvinex.OSMPUtils;

import android.util.Log;

public class voLog {

    public static boolean enablePrintLog() {
        return Log.isLoggable("OSMP", Log.DEBUG);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
