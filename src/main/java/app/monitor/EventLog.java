/*
 * Static logging helpers. The logEvent, logComms, logInfo and logApiCall overloads build a
 * LogEvent with a category prefix and the current time, then route it through logEvent(Context,
 * ConfigStore, LogEvent). That method writes the event to logcat and, when a server URL is set,
 * adds it to EventBuffer and either sends it through DebugSender or queues it in RequestQueue
 * depending on login state. For API-call events, properties matching
 * DebugNetworkService.ATTRIBUTE_NAMES are dropped from the outgoing text only. Other helpers
 * format wrong-parameter errors, map-to-array conversion, snake_case caller names and colon-joined
 * SendEvent keys.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.debug.DebugSender;

import com.lannebex.vdc.DebugNetworkService;
import com.lannebex.vdc.LogEvent;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.RequestQueue;
import com.lannebex.vdc.SendEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class EventLog {

    /**
     * Logs at error level under the tag "MonitorAgent"; params are listed only when at least one
     * is given.
     */
    public static void logWrongParams(final String method, final String... params) {
        final StringBuilder error = new StringBuilder(" Method call with wrong params(Null object or empty string on required params):");
        error.append("\n Method: ").append(method);
        if (params != null && params.length != 0) {
            String par = Arrays.toString(params);
            // Example: "[id:, name:x]" becomes [id:"", name:x], and a trailing "[a:x, b:]" becomes
            // [a:x, b:""].
            par = par.replaceAll(":\\s*,", ":\"\",").replaceAll(":\\s*]", ":\"\"]"); // Shows empty values after a colon as empty string literals
            error.append(", params:").append(par);
        }
        error.append("\n_____________________________________________________________________________");

        Log.e("MonitorAgent", error.toString());
    }

    /**
     * The message gets the "[EVENT] " prefix and params is passed on as given.
     */
    public static void logEvent(final Context context, final ConfigStore configStore, final String msg, final String[] params) {
        final LogEvent log = new LogEvent("[EVENT] " + msg, System.currentTimeMillis(), params);
        logEvent(context, configStore, log);
    }

    public static void logEvent(final Context context, final ConfigStore configStore, final String msg) {
        logEvent(context, configStore, msg, new String[0]);
    }

    public static void logComms(final Context context, final ConfigStore configStore, final String msg) {
        logComms(context, configStore, msg, new String[0]);
    }

    public static void logComms(final Context context, final ConfigStore configStore, final String msg, final String[] params) {
        final LogEvent log = new LogEvent("[comms] " + msg, System.currentTimeMillis(), params);
        logEvent(context, configStore, log);
    }

    public static void logInfo(final Context context, final ConfigStore configStore, final String msg) {
        logInfo(context, configStore, msg, new String[0]);
    }

    public static void logInfo(final Context context, final ConfigStore configStore, final String msg, final String[] params) {
        final LogEvent log = new LogEvent("[info] " + msg, System.currentTimeMillis(), params);
        logEvent(context, configStore, log);
    }

    public static void logApiCall(final Context context, final ConfigStore configStore, final String msg) {
        logApiCall(context, configStore, msg, new String[0]);
    }

    public static void logApiCall(final Context context, final ConfigStore configStore, final String msg, final String[] params) {
        // Unlike the other overloads, null params are replaced by an empty array; the "VDC_API
        // CALL: " prefix is what the central logEvent checks to decide on property filtering.
        final LogEvent log = new LogEvent("VDC_API CALL: " + msg, System.currentTimeMillis(), params != null ? params : new String[0]);
        logEvent(context, configStore, log);
    }

    public static void logEvent(final Context context, final ConfigStore configStore, final LogEvent log) {
        // Defaults to true, so when the Foreground controller is not initialised the logcat line
        // never gets the background suffix.
        boolean appInForeground = true;
        try {
            final Foreground foreground = Foreground.instance;
            if (foreground == null) {
                throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised init/get");
            }
            appInForeground = foreground.foreground;
        } catch (final IllegalStateException | NullPointerException e) {
            // init not called for foreground controller
        }

        // Logcat always gets the unfiltered properties, including any an API-call event later
        // filters.
        String whole_msg = log.getName() + ' ' + Arrays.toString(log.getProperties());
        Log.i("c.f.a.l", appInForeground ? whole_msg : whole_msg + " (application in background)");

        // Only API-call events get the filtered property list; this text is what DebugSender and
        // RequestQueue receive.
        whole_msg =  log.getName() != null && log.getName().startsWith("VDC_API CALL: ") ?
                log.getName() + ' ' + Arrays.toString(filterProperties(log.getProperties()).toArray())
                : log.getName() + ' ' + Arrays.toString(log.getProperties());

        // With a null or empty server URL the event only reaches logcat: it is neither buffered
        // nor sent.
        final String server_url = MonitorAgent.getInstance().getServerUrl();
        if (!TextUtils.isEmpty(server_url)) {
            try {
                final EventBuffer buffer = EventBuffer.getInstance();
                // The buffer receives the original LogEvent with unfiltered properties, along with
                // the configured limit_value.
                buffer.add(log, configStore.getInteger("limit_value"));
            } catch (final IllegalStateException e) {
                Log.e("c.f.a.l", "Call MonitorAgent.init() method before use library", e);
            }

            // Logged in with debug_active set: send now. Login in progress: queue for later. Not
            // logged in and not attempting logon: the event stays only in the buffer.
            if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                if (configStore.getBoolean("debug_active")) {
                    // send to server immediately
                    DebugSender.send(context, server_url, whole_msg, configStore, null);
                }
            } else if (MonitorAgent.getInstance().getLoginManager().isAttemptingLogon()) {
                RequestQueue.getInstance().enqueue(new RequestQueue.DebugRequest(server_url, whole_msg));
            }
        }

    }


    /**
     * Drops each property whose text starts with any attribute name, ignoring case; e.g. if the
     * list held "id", both "ID:42" and "identity:x" would be dropped. Null or empty input gives an
     * empty list.
     */
    private static List<String> filterProperties(final String[] properties) {

        final List<String> filteredProperties = new ArrayList<>();
        if (properties != null && properties.length > 0) {
            for (final String prop : properties) {
                boolean isSensitiveInfo = false;
                for (final String sensitiveInfo : DebugNetworkService.ATTRIBUTE_NAMES) {
                    if (prop.toLowerCase().startsWith(sensitiveInfo.toLowerCase())) {
                        isSensitiveInfo = true;
                    }
                }

                if (!isSensitiveInfo) {
                    filteredProperties.add(prop);
                }
            }
        }

        return filteredProperties;
    }

    /**
     * Produces one "key:value" string per entry in the map's iteration order, e.g. {a=1} gives
     * ["a:1"]; a null value is formatted as "null", and a null or empty map gives an empty array.
     */
    public static String[] toStringArray(final Map<String, String> map) {

        final String[] properties;

        if (map == null || map.isEmpty()) {
            properties = new String[0];
        } else {
            properties = new String[map.size()];
            int index = 0;

            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final String property = String.format("%s:%s", entry.getKey(), entry.getValue());
                properties[index] = property;
                ++index;
            }

        }

        return properties;
    }

    /**
     * Takes the method name at stack index 3, so which method that is depends on how many frames
     * the runtime's getStackTrace puts ahead of the caller. Names are split before each uppercase
     * letter and lowercased: "sendUserEvent" gives "send_user_event", "getURL" gives "get_u_r_l".
     * Returns "" if the stack has fewer than four frames.
     */
    public static String getCallerNameSnakeCase() {
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String callerFunction = "";
        if (stackTraceElements.length > 3) {
            final StackTraceElement caller = stackTraceElements[3];
            callerFunction = caller.getMethodName();


            if (!TextUtils.isEmpty(callerFunction)) {
                final String[] parts = callerFunction.split("(?=\\p{Upper})");

                final StringBuilder strBuilder = new StringBuilder();
                for (final String part : parts) {
                    if (strBuilder.length() != 0) {
                        strBuilder.append("_");
                    }
                    strBuilder.append(part.toLowerCase());
                }
                callerFunction = strBuilder.toString();
            }
        }

        return callerFunction;
    }

    /**
     * Joins result0..result3 with ':'; a null field appears as "null".
     */
    public static String formatSecondaryKey(final SendEvent event) {
        return event.result0 + ":" +
                event.result1 + ":" +
                event.result2 + ":" +
                event.result3;
    }

    /**
     * Joins detail0..detail3 with ':', in the same layout as formatSecondaryKey.
     */
    public static String formatPrimaryKey(final SendEvent event) {
        return event.detail0 + ":" +
                event.detail1 + ":" +
                event.detail2 + ":" +
                event.detail3;
    }
}
