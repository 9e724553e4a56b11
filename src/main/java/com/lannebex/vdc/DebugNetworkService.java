/*
 * Sends one debug message to a server with an HTTP GET on the IntentService worker thread.
 * onHandleIntent accepts only event type 9, unpacks the device id, message, URLs, timeout and
 * timestamp from the extras, and passes them to sendDebugToServer. That method builds the URL from
 * the server URL, or from the MDS URL plus "log/" when no server URL is given. It adds a protocol
 * when the URL is not absolute, then appends the encoded device id and a timestamped message
 * query. A non-200 reply is only logged; nothing is retried.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.monitor.ConfigStore;
import app.monitor.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DebugNetworkService extends IntentService
{
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_PARAM_1 = "event_param_1";
    public static final String EVENT_PARAM_2 = "event_param_2";
    public static final String EVENT_PARAM_3 = "event_param_3";
    public static final String EVENT_PARAM_4 = "event_param_4";
    public static final String EVENT_PARAM_5 = "event_param_5";
    public static final String EVENT_PARAM_6 = "event_param_6";

    /**
     * Senders must put this value in the EVENT_TYPE extra, or the intent is rejected in the
     * default branch.
     */
    public static final int FLAG_DEBUG_TO_SERVER = 9;

    public static final String TAG = DebugNetworkService.class.getSimpleName();

    public static final String[] ATTRIBUTE_NAMES = new String[]{
            "consumptionMethod",
            "genericAttributes"
    };

    public DebugNetworkService()
    {
        super(DebugNetworkService.class.getSimpleName());
    }

    /**
     * Looks up the MonitorAgent singleton on every call instead of caching it.
     */
    public final ConfigStore getConfig()
    {
        return MonitorAgent.getInstance().getConfigStore();
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // A missing extra gives -1, which falls to the default branch.
        int what = intent.getIntExtra(EVENT_TYPE, -1);
        switch (what)
        {
            case FLAG_DEBUG_TO_SERVER:
                String message = intent.getStringExtra(EVENT_PARAM_2);
                String serverUrl = intent.getStringExtra(EVENT_PARAM_3);
                String mdsServerUrl = intent.getStringExtra(EVENT_PARAM_4);
                // Without the extras, the timeout defaults to 60000 and the timestamp to 0. A
                // timestamp of 0 later means the current time is used.
                int timeout = intent.getIntExtra(EVENT_PARAM_5, 60000);
                long timestamp = intent.getLongExtra(EVENT_PARAM_6, 0);
                sendDebugToServer(intent.getStringExtra(EVENT_PARAM_1), message, serverUrl, mdsServerUrl, timeout, timestamp);
                break;
            default:
                Log.e(TAG, "Unsupported event type " + what);
                break;
        }
    }

    public void sendDebugToServer(String deviceId, String message, String originalServerUrl, String originalMdsServerUrl, int timeout, Long timestamp)
    {
        StringBuilder sb = new StringBuilder();
        // A non-empty server URL takes precedence; the MDS URL is used only when it is empty.
        boolean useServerMonitor = !TextUtils.isEmpty(originalServerUrl);

        boolean validServer = true;
        if (useServerMonitor)
        {
            String debugUrl = "Debug original server url: " + originalServerUrl;
            if (!HttpHelper.isAbsoluteUrl(originalServerUrl))
            {
                if (getConfig().hasServerProtocol())
                {
                    originalServerUrl = new StringBuilder().append(getConfig().serverProtocol).append("://").append(originalServerUrl).toString();
                }
                else
                {
                    originalServerUrl = "http://" + originalServerUrl;
                }
            }
            sb.append(originalServerUrl);
            // Adds a separator only when one is missing, so the device id follows exactly one
            // slash.
            if (!originalServerUrl.substring(originalServerUrl.length() - 1).equals("/"))
            {
                sb.append("/");
            }
        }
        else if (!TextUtils.isEmpty(originalMdsServerUrl))
        {
            String mdsDebugUrl = "MDS original server url: " + originalMdsServerUrl;

            if (!HttpHelper.isAbsoluteUrl(originalMdsServerUrl))
            {
                if (getConfig().hasServerProtocol())
                {
                    originalMdsServerUrl = new StringBuilder().append(getConfig().serverProtocol).append("://").append(originalMdsServerUrl).toString();
                }
                else
                {
                    originalMdsServerUrl = "http://" + originalMdsServerUrl;
                }
            }
            sb.append(originalMdsServerUrl);
            if (!originalMdsServerUrl.substring(originalMdsServerUrl.length() - 1).equals("/"))
            {
                sb.append("/");
            }
            // On the MDS route the request goes to base/log/<deviceId>.
            sb.append("log/");
        }
        else
        {
            // With neither URL set, no request is made.
            validServer = false;
        }

        if (validServer)
        {
            String msg = "Send DEBUG TO SERVER. Message: " + message;

            if (!TextUtils.isEmpty(deviceId))
            {
                try
                {
                    // If encoding fails, the request still goes out, without the device id
                    // segment.
                    sb.append(MonitorUtils.urlEncode(deviceId));
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, "Error while encoding param 'device_id'", e);
                }
            }

            if (!TextUtils.isEmpty(message))
            {
                try
                {
                    sb.append("?message=");
                    // "kk" is the hour from 1 to 24 and "z" the time-zone name. The date and
                    // message are encoded together as a single query value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);
                    // A null or non-positive timestamp uses the current time. From onHandleIntent
                    // the value is autoboxed from a long, so it is never null there.
                    Date date = (timestamp != null) && (timestamp > 0) ? new Date(timestamp) : new Date(System.currentTimeMillis());
                    sb.append(MonitorUtils.urlEncode(sdf.format(date) + " " + message));
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, "Error while encoding param 'message'", e);
                }
            }

            String sendDebugUrl = "sendDebug url: " + sb.toString();

            // The request is sent only once. A status of -2 is not logged, and any other non-200
            // status is logged and then dropped.
            HttpHelper.Response resp = HttpHelper.httpGet(sb.toString(), timeout, "application/json");
            // -2 marks a request that could not be made at all
            if (resp.statusCode != -2 && resp.statusCode != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + resp.statusCode);
            }
        }
    }
}
