/*
 * Turns player callbacks for one stream into numbered events sent through EventDispatcher, reading
 * and updating the shared session's playback state. startPlayback is the entry path: it validates
 * the identified source, stores the media type, pushes pending metadata through the session's
 * MetadataManager and records the recording id. It may send a pair of start events, then calls
 * startDelivery with the session's stored url and delivery type. startDelivery resets per-delivery
 * fields, settles the content id and sends 141. Events 142, 143, 144 and 145 carry
 * getRecordingHash in their third slot.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;

import app.util.DebugLog;
import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorUtils;

import java.util.Map;

/**
 * Сессионный модуль воспроизведения: события старта источника (309/310, 392/393),
 * доставки (141/142/144), диапазона 258 и data_underrun 143.
 */
public final class PlaybackReporter {
    public Context context;
    public StreamMonitor session;

    public PlaybackReporter(Context context, StreamMonitor session) {
        this.context = context;
        this.session = session;
    }

    /** Hash of the current recording id, 0 if none. */
    public long getRecordingHash() {
        // MonitorUtils.fnv1aHash is only called with a non-null id; with no recording, the event slot that
        // carries this value gets 0.
        return recordingId != null ? MonitorUtils.fnv1aHash(recordingId) : 0L;
    }

    // ================= E. Delivery (141 event type) =================

    /** 141: Delivery method start. Requires delivery to be allowed and valid parameters. */
    @Deprecated
    public Monitor.Status startDelivery(String url, Monitor.DeliveryType method, long position) {
        // requestActive must already be set elsewhere; otherwise, or for an invalid url and method
        // pair, the call is logged and returns ERROR with no state change.
        if (!session.playbackState.requestActive || !ValidationUtils.isValidUrlMethod(url, method)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), DebugLog.pair("url:", url), "method:" + method);
            return Monitor.Status.ERROR;
        }

        PlaybackTracker pbState = session.playbackState;
        // The url is stored first, because it is the fallback source for the content id below.
        pbState.contentUrl = url;

        // Send the pending last event, if any
        if (pbState.session.playbackState.lastEvent != null) {
            // The content id is set to -1 before the pending event goes out, and the event is cleared
            // afterwards so it is sent at most once.
            pbState.session.playbackState.setContentId(-1L);
            EventDispatcher.getInstance().sendEvent(pbState.session.playbackState.lastEvent);
            pbState.session.playbackState.lastEvent = null;
        }

        // Per-delivery fields are reset: the stall tracker's underrun is cleared, speed returns to
        // 1.0 and the last event time becomes now.
        session.playbackState.lastTimeMs = 0L;
        session.playbackState.delivery = method;
        session.stallTracker.pendingUnderrun = 0L;
        session.playbackState.playbackSpeed = 1.0F;
        session.playbackState.lastEventMs = System.currentTimeMillis();
        session.playbackState.rateChangeTime = 0L;

        PlaybackTracker current = session.playbackState;
        // Content id choice: PVR gets -1; otherwise a non-empty lastIdentifier gives its
        // fnv1aHash, and an empty one derives the id from the url through setContentSource.
        if(current.media != Monitor.MediaType.PVR) {
            if(!TextUtils.isEmpty(current.lastIdentifier)) {
                long hash = MonitorUtils.fnv1aHash(session.playbackState.lastIdentifier);
                session.playbackState.setContentId(hash);
            } else {
                session.playbackState.setContentSource(url, -1L);
            }
        } else {
            current.setContentId(-1L);
        }

        long code = method.getValue();
        long sessionType = getRecordingHash();

        // 141 carries the delivery code, 0 and the recording hash, with position as the event
        // value; session.active is set only after it is queued.
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 141,
                new long[]{code, 0L, sessionType},
                session.getMediaSnapshot(), position));
        session.active = true;
        return Monitor.Status.OK;
    }

    /** 142: Delivery method stop. */
    @Deprecated
    public Monitor.Status stopDelivery(Monitor.DeliveryType method) {
        // A null method sends code 0 instead of failing; 144, 143 and 145 below do the same.
        long code = method != null ? method.getValue() : 0L;
        long sessionType = getRecordingHash();

        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 142,
                new long[]{code, 0L, sessionType},
                session.getMediaSnapshot()));
        session.active = false;
        return Monitor.Status.OK;
    }

    /** 144: Delivery method resume. */
    @Deprecated
    public Monitor.Status resumeDelivery(Monitor.DeliveryType method, long currentTimeMs) {
        long httpStatus = method != null ? method.getValue() : 0L;
        long flag2 = 0L;
        long flag3 = getRecordingHash();

        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 144,
                new long[]{httpStatus, flag2, flag3},
                session.getMediaSnapshot(), currentTimeMs));
        return Monitor.Status.OK;
    }

    // ================= G. Time shifting / DVR =================

    /**
     * 258: range metrics. Each bound has the form "a:b"; the first part is converted with
     * {@link MonitorUtils#ipAddressToLong}, the second with {@link MonitorUtils#parseLongValue}. An empty bound gives 0 for both.
     */
    public Monitor.Status reportRange(String leftBound, String rightBound, long position) {
        // All four values start at 0, so an empty or null bound sends zeros for its pair.
        long left1 = 0L;
        long left2 = 0L;
        long right1 = 0L;
        long right2 = 0L;

        if (!TextUtils.isEmpty(leftBound)) {
            String[] split = leftBound.split(":");
            String ipStr = split[0];
            String portStr = split[1];
            left1 = MonitorUtils.ipAddressToLong(ipStr);
            left2 = MonitorUtils.parseLongValue(portStr);
        }

        if (!TextUtils.isEmpty(rightBound)) {
            String[] split = rightBound.split(":");
            String ipStr = split[0];
            String portStr = split[1];
            right1 = MonitorUtils.ipAddressToLong(ipStr);
            right2 = MonitorUtils.parseLongValue(portStr);
        }

        // Unlike the delivery events, 258 carries no recording hash, only the four bound values
        // and the position.
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 258,
                new long[]{left1, left2, right1, right2},
                session.getMediaSnapshot(), position));
        return Monitor.Status.OK;
    }

    // ================= H. data_underrun =================

    /**
     * 143: data_underrun(DeliveryMethod, 0, recording hash). Sent only while the playback
     * state is not settling.
     */
    @Deprecated
    public Monitor.Status reportDataUnderrun(Monitor.DeliveryType method, long currentTimeMs) {
        // While settling, nothing is logged or sent, but OK is still returned.
        if (!session.playbackState.settling) {
            EventLog.logInfo(context, session.config, "Event add: data_underrun", new String[]{"method=" + method});

            long code = method != null ? method.getValue() : 0L;
            long sessionType = getRecordingHash();

            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 143,
                    new long[]{code, 0L, sessionType},
                    session.getMediaSnapshot(), currentTimeMs));
        }
        return Monitor.Status.OK;
    }

    // 145 with the overrun type: data_load_error(DeliveryMethod, DATA_OVERRUN, recording hash).
    public Monitor.Status reportDataOverrun(Monitor.DeliveryType method, long currentTimeMs) {
        long code = method != null ? method.getValue() : 0L;
        // The second slot holds the DATA_OVERRUN load-error value, where the delivery events put
        // 0.
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 145,
                new long[]{code, Monitor.LoadErrorType.DATA_OVERRUN.getValue(), getRecordingHash()},
                session.getMediaSnapshot(), currentTimeMs));
        return Monitor.Status.OK;
    }

    // ================= source-identification (playback start) =================

    /** Recording id passed to the last start. */
    public String recordingId = null;

    /**
     * Starts playback of an identified source: stores the media type and metadata, sends the
     * start events for the media type when a recording id is given, then starts delivery.
     */
    public Monitor.Status startPlayback(Monitor.IdentifiedType keyType, String technicalId,
                 Monitor.MediaType type, String parent,
                 Map route, long pos) {

        // Failed validation logs every argument and returns ERROR before any playback state is
        // touched.
        if (!ValidationUtils.isValidIdentifiedMedia(keyType, technicalId, type, route)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(),
                    "identifiedType:" + keyType,
                    DebugLog.pair("identifier:", technicalId),
                    "mediaType:" + type,
                    DebugLog.pair("recordingId:", parent),
                    DebugLog.pair("offset:", pos));
            return Monitor.Status.ERROR;
        }

        PlaybackTracker pbState = session.playbackState;
        // The media type must be stored before submitMetadata, because applyMetadata picks its
        // mandatory-field set from session.playbackState.media, not from its argument.
        pbState.media = type;

        // The manager's own pending map is passed as the input, so its valid keys are applied
        // again with the source reference; the returned status does not stop playback start.
        session.metadataManager.submitMetadata(session.metadataManager.metadata, type);
        session.playbackState.setIdentifiedSource(technicalId, keyType);

        // Stored before startDelivery, which reads it through getRecordingHash; a null parent
        // clears it, so later events carry 0.
        recordingId = parent;

        if (parent != null) {
            // Ordinal 1 sends 309 then 310, ordinal 6 sends 392 then 393, and other types send
            // neither. Each carries fnv1aHash(parent), the stream handle, 0 and 0, with pos as the
            // value.
            int ordinal = type.ordinal();
            if (ordinal == 1) {
                EventDispatcher.getInstance().sendEvent(
                        EventsFactory.createEvent(context,
                                session.config,
                                309,
                                new long[]{
                                        MonitorUtils.fnv1aHash(parent),
                                        session.streamHandle,
                                        0L,
                                        0L
                                },
                                session.getMediaSnapshot(),
                                pos
                        ));
                EventDispatcher.getInstance().sendEvent(
                        EventsFactory.createEvent(context,
                                session.config,
                                310,
                                new long[]{
                                        MonitorUtils.fnv1aHash(parent),
                                        session.streamHandle,
                                        0L,
                                        0L
                                },
                                session.getMediaSnapshot(),
                                pos
                        ));
            } else if (ordinal == 6) {
                EventDispatcher.getInstance().sendEvent(
                        EventsFactory.createEvent(context,
                                session.config,
                                392,
                                new long[]{
                                        MonitorUtils.fnv1aHash(parent),
                                        session.streamHandle,
                                        0L,
                                        0L
                                },
                                session.getMediaSnapshot(),
                                pos
                        ));
                EventDispatcher.getInstance().sendEvent(
                        EventsFactory.createEvent(context,
                                session.config,
                                393,
                                new long[]{
                                        MonitorUtils.fnv1aHash(parent),
                                        session.streamHandle,
                                        0L,
                                        0L
                                },
                                session.getMediaSnapshot(),
                                pos
                        ));
            }
        }

        // route is optional; a null route skips reporting generic attributes.
        if (route != null) {
            session.reportGenericAttributes(route);
        }
        // active is set before delivery starts, so it stays true even if startDelivery returns
        // ERROR.
        session.active = true;

        // Delivery starts from the url and method already stored on the playback state, not from
        // this call's arguments, and startDelivery's status is returned.
        return startDelivery(session.playbackState.contentUrl, session.playbackState.delivery, pos);
    }

}
