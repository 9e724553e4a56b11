/*
 * Sends buffered monitoring events to the monitor server on the IntentService worker thread. For
 * event type 2, sendStoredEvents loads the events from EventBuffer and posts them one at a time
 * through sendEvent. Failed sends are retried with a linearly growing sleep. An event that
 * succeeds is deleted from the "events" table, and one that fails stays there for a later run. The
 * sending-in-progress flag in SessionPrefs is cleared at the end of sendStoredEvents and again in
 * onDestroy.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.monitor.ConfigStore;
import app.monitor.EventBuffer;
import app.monitor.EventLog;
import app.monitor.HttpHelper;
import app.monitor.JsonUtils;
import app.monitor.ResponseParser;
import app.monitor.SessionPrefs;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public final class EventNetworkService extends IntentService
{
    public static final String EVENT_TYPE = "event_type";

    /**
     * Must match the EVENT_TYPE extra set by senders; any other value is only logged.
     */
    public static final int FLAG_SEND_EVENTS = 2;

    public static final String TAG = EventNetworkService.class.getSimpleName();

    public EventNetworkService()
    {
        super(EventNetworkService.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        // Also clears the flag when the service ends without running sendStoredEvents, such as
        // after an unsupported event type.
        SessionPrefs.getInstance(getApplicationContext()).setSendingInProgress(false);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int what = intent.getIntExtra(EVENT_TYPE, -1);
        switch (what)
        {
            case FLAG_SEND_EVENTS:
                Context context = getBaseContext();
                sendStoredEvents(context, MonitorAgent.getInstance().getConfigStore());
                break;
            default:
                Log.e(TAG, "Unsupported event type " + what);
                break;
        }
    }

    public void sendStoredEvents(Context context, ConfigStore configStore)
    {
        boolean failure = false;
        long holdoff;
        long holdoffLimit;
        // Starts empty so that, if loadEvents throws IllegalStateException, nothing is sent.
        List<SendEvent> sendEvents = new ArrayList<SendEvent>();

        int failCount;

        try
        {
            EventBuffer buffer = EventBuffer.getInstance();
            sendEvents = buffer.loadEvents(context, configStore);

            for (SendEvent se : sendEvents) {
                Log.i(TAG+" retrieve : ",String.valueOf(se.eventId));
            }
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
        }

        if (!sendEvents.isEmpty())
        {
            // loop over events; once one times out, the remaining events are not attempted
            for (SendEvent ev : sendEvents)
            {
                boolean success = false;
                // The retry count restarts for each event, but the failure flag does not.
                failCount = 0;

                // loop over event retries
                while (!success && !failure)
                {
                    // loop over attempts to send event
                    success = sendEvent(context, ev, configStore);

                    if (!success)
                    {
                        failCount++;
                        // The sleep grows linearly. With holdoff 2000, holdoff_limit 10000 and
                        // delay_communication 30000, it sleeps 2000, 4000, 6000 and 8000 after the
                        // first four failures. The fifth failure gives 10000, which reaches the
                        // limit and stops retries after five attempts.
                        holdoff = failCount * configStore.getLong("holdoff");
                        holdoffLimit = configStore.getLong("holdoff_limit");
                        long delayCommunication = configStore.getLong("delay_communication");

                        // Whichever of holdoff_limit or delay_communication is smaller caps the
                        // retries.
                        if ((holdoff >= holdoffLimit) || (holdoff >= delayCommunication))
                        {
                            failure = true;
                            EventLog.logComms(context, configStore, "EVENT TIMEOUT: " + holdoff + " ms");
                        }
                        else
                        {
                            // wait for holdoff time
                            EventLog.logComms(context, configStore, "EVENT HOLDOFF: " + holdoff + " ms");
                            // Sleeps the growing holdoff computed above.
                            SystemClock.sleep(holdoff);
                            EventLog.logComms(context, configStore, "EVENT RETRIED: " + failCount + ": name=" + ev.name);
                        }
                    }
                }
                // Only events that were sent are deleted. An event that ran out of retries, and
                // every event after it, stays buffered.
                if (success)
                {
                    try
                    {
                        EventBuffer buffer = EventBuffer.getInstance();
                        // Rows are matched by the pair of timestamp and event id. The database is
                        // opened and closed separately for each deleted event.
                        buffer.getDatabase().delete("events", "timestamp=? AND event_id=?", new String[]{ev.timestamp + "", ev.eventId + ""});
                        buffer.closeDatabase();
                    }
                    catch (IllegalStateException e)
                    {
                        Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                    }
                }
            }
        }
        // Runs whether the events succeeded, failed or were never loaded.
        SessionPrefs.getInstance(context).setSendingInProgress(false);
    }

    /**
     * Left-pads the lowercase hex to 8 digits by keeping the last 8 characters, so 0xAB becomes
     * "000000ab". A value with more than 8 hex digits loses its high digits: 0x123456789 gives
     * "23456789", and any negative value keeps only its low 32 bits.
     */
    public static String paddedHexDetail(long detail) {
        String hexString = Long.toHexString(detail);

        return ("00000000" + hexString).substring(hexString.length());
    }

    /**
     * Uses the same 8-digit padding and truncation as paddedHexDetail.
     */
    public static String paddedHexResult(long result) {
        String hexString = Long.toHexString(result);

        return ("00000000" + hexString).substring(hexString.length());
    }

    public boolean sendEvent(Context context, SendEvent ev, ConfigStore configStore)
    {
        String request = "SendEvent request (" + ev.name + " ts=" + ev.timestamp + ")";
        StringBuilder sb = new StringBuilder();
        // The server address gets a protocol and a trailing slash by the same rules as in
        // DebugNetworkService.
        String server = configStore.getString("monitor_server_ip");
        if (!HttpHelper.isAbsoluteUrl(server))
        {
            if (configStore.hasServerProtocol())
            {
                server = configStore.serverProtocol + "://" + server;
            }
            else
            {
                server = "http://" + server;
            }
        }
        sb.append(server);
        if (!server.endsWith("/"))
        {
            sb.append("/");
        }
        // When flagOffset is positive, df is the hex sum of flagOffset and severity, so 0x100 plus
        // 0x30000 gives "30100"; otherwise df is the severity alone.
        sb.append("mirimon/cgi-bin/sigevent.pl")
          .append("?a=").append("se")
          .append("&m=").append(configStore.meId)
          .append("&di=").append(ev.eventId)
          .append("&df=").append(ev.flagOffset > 0 ? Long.toHexString(ev.flagOffset+ev.severity) : Long.toHexString(ev.severity))
          .append("&dt=").append(ev.detailType)
          .append("&dms=").append(ev.durationMs)
          .append("&d0=").append(paddedHexDetail(ev.detail0))
          .append("&d1=").append(paddedHexDetail(ev.detail1))
          .append("&d2=").append(paddedHexDetail(ev.detail2))
          .append("&d3=").append(paddedHexDetail(ev.detail3))
          .append("&r0=").append(paddedHexResult(ev.result0))
          .append("&r1=").append(paddedHexResult(ev.result1))
          .append("&r2=").append(paddedHexResult(ev.result2))
          .append("&r3=").append(paddedHexResult(ev.result3));

        // dlt is the event's age in milliseconds at send time. It is clamped to 0 when the event
        // timestamp is ahead of the clock.
        long currentTimeDiff = System.currentTimeMillis() - ev.timestamp;
        if (currentTimeDiff < 0)
        {
            currentTimeDiff = 0;
        }

        sb.append("&dlt=").append(currentTimeDiff);

        String jsonString = "";
        try
        {
            // Null attributes are replaced by an empty table before conversion. If conversion
            // throws, the body stays the empty string and the post still goes out.
            if (ev.attributes == null) {
                ev.attributes = new Hashtable<>();
            }

            jsonString = JsonUtils.toJsonObject(ev.attributes).toString();
        }catch (Exception e)
        {
            Log.e(TAG, "Error in sendEvent method. mapToJson error", e);
        }

        String sendEventUrl = "sendEvent url: " + sb.toString();

        // The same setting is the HTTP timeout here and a retry cap in sendStoredEvents.
        int delayCommunication = configStore.getInteger("delay_communication");

        HttpHelper.Response resp = HttpHelper.httpPost(
                sb.toString(),
                delayCommunication,
                jsonString,
                "application/x-www-form-urlencoded");

        // -2 marks a request that could not be made at all
        if (resp.statusCode != -2)
        {
            if (resp.statusCode != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + resp.statusCode);
            }
            else
            {
                ResponseParser.EventSendResponse esr = ResponseParser.parseSendResponse(resp.body);
                // Success requires HTTP 200 and a parsed status of exactly "success". Every other
                // outcome falls through to return false, which makes the caller retry.
                if (!TextUtils.isEmpty(esr.status) && "success".equals(esr.status))
                {
                    String successMessage = "send event to server success (" + ev.name + ")";

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);
                    String f = "UNKNOWN";
                    // Only exact matches on the steps from 0 to 0x80000 (one every 0x10000) get a
                    // name; any other severity is logged as UNKNOWN. The check uses severity
                    // alone, without flagOffset.
                    if (0x0L == ev.severity) {
                        f = "EMERGENCY";
                    } else if (0x10000L == ev.severity) {
                        f = "ALERT";
                    } else if (0x20000L == ev.severity) {
                        f = "CRITICAL";
                    } else if (0x30000L == ev.severity) {
                        f = "ERROR";
                    } else if (0x40000L == ev.severity) {
                        f = "WARNING";
                    } else if (0x50000L == ev.severity) {
                        f = "NOTICE";
                    } else if (0x60000L == ev.severity) {
                        f = "INFO";
                    } else if (0x70000L == ev.severity) {
                        f = "DEBUG";
                    } else if (0x80000L == ev.severity) {
                        f = "CLEARANCE";
                    }
                    // The primary and secondary keys appear in the message text and are also
                    // passed separately as the "d:" and "r:" entries.
                    EventLog.logComms(context, configStore, "Event sent: " + ev.name + " [" + "timestamp: " + ev.timestamp +
                                     ", date: " + format.format(new Date(ev.timestamp)) +
                                     ", severity: " + ev.severity +
                                     ",id:" + ev.eventId +
                                     ", f:" + f + "] [" +
                                     EventLog.formatPrimaryKey(ev) + "][" +
                                     EventLog.formatSecondaryKey(ev) + "]", new String[]{"d:[" + EventLog.formatPrimaryKey(ev) + "]", "r:[" + EventLog.formatSecondaryKey(ev) + "]"});

                    return true;
                }
            }
        }

        String errorMessage = "send event to server error (" + ev.name + ")";
        return false;
    }
}
