/*
 * Wraps android.util.Log and offers string-building helpers. The builder variants all reduce to
 * start and the pair variants to pair, so they differ only in name.
 */
package app.util;

import android.util.Log;

/**
 * Debug logging and the message builders the debug lines are made with.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    /**
     * The two parts are joined with no separator, so a null value prints as "null".
     */
    public static void d(String message, String value) {
        Log.d(TAG, message + value);
    }

    public static void logDebug(String message, String value) {
        d(message, value);
    }

    /**
     * The reason is appended to the caller's builder, changing it in place. The line is logged as
     * a warning under the caller's tag, not under DebugLog.
     */
    public static void logFailure(StringBuilder message, String reason, String tag) {
        Log.w(tag, message.append(reason).toString());
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilder(String text) {
        return start(text);
    }

    public static StringBuilder startBuilder(String text) {
        return start(text);
    }

    public static StringBuilder buildMessage(String text) {
        return start(text);
    }

    public static String pair(String key, Object value) {
        return key + value;
    }

    public static String concat(String key, Object value) {
        return pair(key, value);
    }

    public static String formatMessage(String message, Object value) {
        return pair(message, value);
    }
}
