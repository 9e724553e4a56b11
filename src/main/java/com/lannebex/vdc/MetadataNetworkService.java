/*
 * Runs on the IntentService worker thread. It reads the metadata server from the agent's
 * configuration and builds import XML from the JSON metadata and the media and identification
 * types in the extras. It then posts the XML with the stream's name, hash and handle as query
 * parameters. Any other event type, or a missing server, only logs an error. The reply status goes
 * to the comms log.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.monitor.ConfigStore;
import app.monitor.EventLog;
import app.monitor.HttpHelper;
import app.monitor.ImportXmlBuilder;
import app.monitor.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends a stream's content metadata to the metadata server as import XML (event_type 6).
 */
public final class MetadataNetworkService extends IntentService {
    public static final String TAG = MetadataNetworkService.class.getSimpleName();

    public MetadataNetworkService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra("event_type", -1);
        if (type != 6) {
            Log.e(TAG, "Unsupported event type " + type);
            return;
        }
        ConfigStore config = MonitorAgent.getInstance().getConfigStore();
        String server = config.getString("metadata_server");
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "No metadata server configured");
            return;
        }
        Map metadata = JsonUtils.parseJsonMap(intent.getStringExtra("event_param_1"));
        Monitor.MediaType mediaType = (Monitor.MediaType) intent.getSerializableExtra("event_param_2");
        Monitor.IdentifiedType identifiedType = (Monitor.IdentifiedType) intent.getSerializableExtra("event_param_3");
        String xml = ImportXmlBuilder.buildXml(config, metadata, mediaType, identifiedType);
        try {
            String url = (HttpHelper.isAbsoluteUrl(server) ? server : "http://" + server)
                    + "?m=" + MonitorUtils.urlEncode(String.valueOf(intent.getStringExtra("event_param_5")))
                    + "&fnv=" + intent.getLongExtra("event_param_6", 0L)
                    + "&handle=" + intent.getIntExtra("event_param_7", -1);
            HttpHelper.Response response = HttpHelper.httpPost(url, config.getInteger("delay_communication"), xml, "text/xml");
            EventLog.logComms(this, config, "Metadata sent", new String[]{"status=" + response.statusCode});
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'm'", e);
        }
    }
}
