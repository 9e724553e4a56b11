package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.debug.DebugSender;
import app.util.DebugLog;
import com.lannebex.vdc.MetadataNetworkService;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.MonitorUtils;
import com.lannebex.vdc.RequestQueue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Владелец метаданных контента: хранит metadata/serverMetadata/sentFlags и отправляет
 * изменённые метаданные через MetadataNetworkService.
 */
public final class MetadataManager {
    public Context context;
    public StreamMonitor session;

    public MetadataManager(Context context, StreamMonitor session) {
        this.context = context;
        this.session = session;
    }

    // Metadata not yet sent, metadata already sent, send flags per content id.
    public Map metadata = new HashMap<>();
    public Map serverMetadata = new HashMap<>();
    public Map sentFlags = new HashMap<>();

    /**
     * Apply local metadata. Validates mandatory fields for the current media type,
     * copies the allowed keys into metadata, sets external reference / url, then syncs to server.
     */
    public Monitor.Status applyMetadata(Map map, Monitor.MediaType type) {
        // Returns ERROR when metadata_active is false, before any field is checked.
        if (map == null
                || !session.config.getBoolean("metadata_active")) {
            return Monitor.Status.ERROR;
        }

// Mandatory-fields gate.
        Monitor.MediaType mType = session.playbackState.media;
        // The gate uses the stored media type, while the key filter below uses the type argument;
        // startPlayback stores type first, so both agree there. Stored types outside the two
        // groups always fail here.
        boolean hasMandatory;
        if (mType == Monitor.MediaType.ON_DEMAND) {
            hasMandatory = Monitor.MetadataType1.hasMandatoryFields(map);
        } else if (mType == Monitor.MediaType.LINEAR_CHANNEL
                || mType == Monitor.MediaType.PVR
                || mType == Monitor.MediaType.BROADCAST_CHANNEL
                || mType == Monitor.MediaType.NETWORK_PVR) {
            hasMandatory = Monitor.MetadataType2.hasMandatoryFields(map);
        } else {
            hasMandatory = false;
        }

        if (!hasMandatory) {
            EventLog.logInfo(context, session.config, "Error. Metadata map do not has all mandatory fields", new String[]{""});
            return Monitor.Status.ERROR;
        }
// Copy only valid keys for the matching MetadataType enum.
        Map tmp = new HashMap<>();
        for (Iterator e = map.entrySet().iterator(); e.hasNext(); ) {
            Map.Entry entry = (Map.Entry) e.next();
            // String.valueOf turns a null key or value into the text "null". That text is
            // non-empty, so it is stored and sent like any other value.
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());

            if (type == Monitor.MediaType.ON_DEMAND) {
                if (!Monitor.MetadataType1.containKey(key)) {
                    continue;
                }
            } else if (type == Monitor.MediaType.LINEAR_CHANNEL
                    || type == Monitor.MediaType.PVR
                    || type == Monitor.MediaType.NETWORK_PVR
                    || type == Monitor.MediaType.BROADCAST_CHANNEL) {
                if (!Monitor.MetadataType2.containKey(key)) {
                    continue;
                }
            } else {
                continue; // Unknown MediaType — drop all keys
            }

            tmp.put(key, value);
        }

// Set the external reference / url.
        if (type == Monitor.MediaType.ON_DEMAND) {
            // Put after the copy loop, so the playback identifier overrides any same-named key
            // from the caller's map.
            tmp.put("external_programme_ref", session.playbackState.identifier);
            if (Monitor.IdentifiedType.URL == session.playbackState.identifiedType) {
                tmp.put(Monitor.MetadataType1.URL.toString(), session.playbackState.identifier);
            }
        } else if (type == Monitor.MediaType.LINEAR_CHANNEL
                || type == Monitor.MediaType.PVR
                || type == Monitor.MediaType.BROADCAST_CHANNEL
                || type == Monitor.MediaType.NETWORK_PVR) {
            tmp.put("external_channel_ref", session.playbackState.identifier);
        }

// Load copied/checked keys (add/overwrite), keep unspecified old keys.
        for (Iterator e = tmp.entrySet().iterator(); e.hasNext(); ) {
            Map.Entry entry = (Map.Entry) e.next();
            // putMetadata skips empty values, so an empty string cannot clear a stored key.
            putMetadata(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
// Send changed keys to server.
        syncServerMetadata(context);
        return Monitor.Status.OK;
    }

    // ---------- per-field setters ----------

    /** Stores a metadata value; empty values are ignored. */
    public void putMetadata(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            metadata.put(key, value);
        }
    }

    /**
     * Sends metadata that differs from what was already sent, once a content id is set.
     * Sent values move to serverMetadata.
     */
    public void syncServerMetadata(Context context) {
        long contentHash = session.playbackState.contentId;
        boolean flag = false;
        // A negative content id blocks every send. Values then stay in metadata and go out on the
        // first sync after an id of 0 or more is set.
        if (0 <= contentHash) {
            for (Iterator it = metadata.keySet().iterator();
                    (it.hasNext());
                    ) {
                String key = (String) it.next();
                String value = (String) metadata.get(key);
                if (!TextUtils.isEmpty(value)) {
                    if (serverMetadata.containsKey(key) && ((String) serverMetadata.get(key)).equals(value)) {
                        // dup skip
                    } else {
                        flag = true; // there is something new -> send
                    }
                }
            }
        }
        String message;
        // Any single changed key sends the whole pending map, unchanged keys included.
        if (flag) {
            String token = session.config.meId;
            long hash = session.playbackState.contentId;
            sentFlags.put(hash, false);
            int streamHandle = session.streamHandle;
            Map metadataToSend = metadata;
            Monitor.MediaType mediaType = session.playbackState.media;
            Monitor.IdentifiedType identifiedType = session.playbackState.identifiedType;
            long baseTime = session.baseTime;
            boolean sent = true;
            // With the gate closed the values stay pending and are retried on the next sync.
            if (!DebugSender.isServiceStartAllowed()) {
                sent = false;
            } else {
                Intent intent = new Intent(context, MetadataNetworkService.class);
                intent.putExtra("event_type", 6);
                // The map becomes a JSON string here, so clearing metadata after the send does not
                // alter the request.
                intent.putExtra("event_param_1", JsonUtils.toJsonObject(metadataToSend).toString());
                intent.putExtra("event_param_2", mediaType);
                intent.putExtra("event_param_3", identifiedType);
                intent.putExtra("event_param_4", baseTime);
                intent.putExtra("event_param_5", token);
                intent.putExtra("event_param_6", hash);
                intent.putExtra("event_param_7", streamHandle);
                context.startService(intent);
            }
            // sent only means the service start was requested; serverMetadata is updated without
            // waiting for any reply.
            if (sent) {
                for (Iterator it = metadata.keySet().iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = (String) metadata.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        serverMetadata.put(key, metadata.get(key));
                    }
                }
                metadata.clear();
                message = "updateServerMetadata Metadata send";
            } else {
                message = "updateServerMetadata Metadata not send";
            }
        } else {
            message = "updateServerMetadata Metadata is not changed";
        }
        EventLog.logInfo(context, session.config, message);
    }

    /** Clears local and sent metadata and resets the related playback state. */
    @Deprecated
    public void resetMetadata() {
        session.playbackState.lastEventTime = -1L;
        session.stallTracker.lastSeenCount = 0L;
        session.playbackState.setContentId(-2L);
        // Hashtable rejects null keys and values, unlike the initial HashMaps. sentFlags is not
        // reset.
        metadata = new Hashtable<>();
        serverMetadata = new Hashtable<>();

        EventLog.logInfo(context, session.config, "Event add: metadata_initialise (local)", new String[]{"metadata has been cleared"});
    }

    /** Stores width/height in metadata and syncs it. */
    @Deprecated
    public Monitor.Status setResolution(int width, int height) {
        // int values are never empty, so both keys are always stored, e.g. 0 becomes "0".
        putMetadata("width", String.valueOf(width));
        putMetadata("height", String.valueOf(height));
        syncServerMetadata(context);
        return Monitor.Status.OK;
    }

    /** Stores run_time in metadata, syncs it and keeps the duration in the playback state. */
    @Deprecated
    public Monitor.Status setRunTime(long duration) {
        // Metadata gets the MonitorUtils.millisToSeconds form of the duration, while the playback state keeps
        // the raw value.
        putMetadata("run_time", String.valueOf(MonitorUtils.millisToSeconds(duration)));
        syncServerMetadata(context);
        session.playbackState.lastEventTime = duration;
        return Monitor.Status.OK;
    }

    /**
     * Identifies metadata locally by reference code: resets metadata and stores the
     * media type, expectations and reference code in the playback state.
     */
    @Deprecated
    public Monitor.Status identifyMetadata(String id, Monitor.MediaType type, boolean needAudio, boolean needVideo) {
        // A refused call leaves metadata and playback state unchanged.
        if (!ValidationUtils.isValidReferenceType(id, type)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(),
                    DebugLog.pair("referenceCode:", id),
                    "type:" + type,
                    DebugLog.pair("audioExpected:", needAudio),
                    DebugLog.pair("videoExpected:", needVideo));
            return Monitor.Status.ERROR;
        }

        resetMetadata();

        PlaybackTracker pbState = session.playbackState;
        pbState.media = type;
        pbState.contentUrl = null;
        pbState.audioEnabled = needAudio;
        pbState.videoEnabled = needVideo;
        // startDelivery hashes this identifier into the content id for non-PVR media.
        pbState.lastIdentifier = id;

        // A pending last event is dropped here, not sent as startDelivery would send it.
        pbState.lastEvent = null;
        EventLog.logInfo(context, session.config, "metadata_identity (local)", new String[]{
                DebugLog.pair("referenceCode=", id),
                DebugLog.start("mediaType=").append(session.playbackState.media).toString(),
                DebugLog.pair("audioExpected=", needAudio),
                DebugLog.pair("videoExpected=", needVideo)});
        return Monitor.Status.OK;
    }

    /**
     * Applies metadata when logged in; otherwise, if the login manager allows it,
     * queues a metadata request.
     */
    public Monitor.Status submitMetadata(Map map, Monitor.MediaType type) {
        Monitor.Status status = Monitor.Status.ERROR;
        // While a login is in progress, the request is queued and OK is returned before
        // anything is applied; otherwise ERROR.
        if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            status = applyMetadata(map, type);
        } else if (MonitorAgent.getInstance().getLoginManager().isAttemptingLogon()) {
            RequestQueue.getInstance().enqueue(new RequestQueue.MetadataRequest(session, map, type));
            status = Monitor.Status.OK;
        }
        return status;
    }

}
