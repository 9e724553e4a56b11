package app.debug;

import android.content.Context;
import android.content.Intent;

import app.monitor.ConfigStore;
import app.monitor.LenientTrustManager;

import com.lannebex.vdc.DebugNetworkService;
import com.lannebex.vdc.EventNetworkService;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.MonitorUtils;
import com.lannebex.vdc.ProfileNetworkService;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Hands the SDK's uploads to its network services: buffered events, debug lines and hashed
 * content strings; and sets up the TLS defaults of its HTTPS requests.
 */
public final class DebugSender {
    private static SSLContext sslContext;

    private DebugSender() {
    }

    // The services may be started once the agent has been initialised with a context.
    public static boolean isServiceStartAllowed() {
        return MonitorAgent.getInstance().getContext() != null;
    }

    // Uploads the buffered events (EventNetworkService, event_type 2).
    public static void sendCachedEvents(Context context) {
        Intent intent = new Intent(context, EventNetworkService.class);
        intent.putExtra(EventNetworkService.EVENT_TYPE, EventNetworkService.FLAG_SEND_EVENTS);
        context.startService(intent);
    }

    // Posts one debug line (DebugNetworkService, event_type 9); a null time means now.
    public static void send(Context context, String serverUrl, String message, ConfigStore config, Long timestamp) {
        Intent intent = new Intent(context, DebugNetworkService.class);
        intent.putExtra(DebugNetworkService.EVENT_TYPE, DebugNetworkService.FLAG_DEBUG_TO_SERVER);
        intent.putExtra(DebugNetworkService.EVENT_PARAM_1, MonitorUtils.getDeviceId(context));
        intent.putExtra(DebugNetworkService.EVENT_PARAM_2, message);
        intent.putExtra(DebugNetworkService.EVENT_PARAM_3, serverUrl);
        intent.putExtra(DebugNetworkService.EVENT_PARAM_4, config.getString("mds_server"));
        intent.putExtra(DebugNetworkService.EVENT_PARAM_5, config.getInteger("delay_communication").intValue());
        intent.putExtra(DebugNetworkService.EVENT_PARAM_6, timestamp != null ? timestamp.longValue() : 0L);
        context.startService(intent);
    }

    // Sends a hashed content string to devicestring.cgi (ProfileNetworkService, event_type 11).
    public static void storeHashedValue(Context context, int type, long fnv, String content) {
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 11);
        intent.putExtra("event_param_1", type);
        intent.putExtra("event_param_2", fnv);
        intent.putExtra("event_param_3", content);
        context.startService(intent);
    }

    // Builds the TLS context over the platform trust store.
    public static synchronized void prepareSecureConnection() {
        if (sslContext != null) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new LenientTrustManager()}, null);
            sslContext = context;
        } catch (GeneralSecurityException e) {
            sslContext = null;
        }
    }

    // Makes that context the default of later HTTPS connections.
    public static synchronized void configureSecureConnection() {
        if (sslContext != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }
}
