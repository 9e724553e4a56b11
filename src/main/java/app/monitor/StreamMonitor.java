/*
 * Receives playback callbacks for one stream, updates the shared PlaybackTracker and
 * PlaybackReporter state, and turns each accepted call into a numbered event sent through the
 * EventDispatcher singleton. Each event carries the config and a four-value snapshot from
 * getMediaSnapshot, so the tracker's requestActive, media and contentId fields shape every
 * outgoing event. Many handlers reach back through tracker.session to this object, and several
 * public methods only delegate to the tracker or reporter. startSession and endSession register
 * and release device listeners by context, flushPeriodicMetrics drains accumulated frame and rate
 * figures, and releaseStreamHandle frees the handle and quits the error handler's looper.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import app.debug.DebugSender;
import com.lannebex.vdc.BatteryUtils;
import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.HeadsetUtils;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.MonitorUtils;
import com.lannebex.vdc.Profile;
import com.lannebex.vdc.Rate;
import com.lannebex.vdc.SendEvent;
import com.lannebex.vdc.VolumeUtils;

import java.util.Map;

// Generates events for a stream.
public final class StreamMonitor {

    /**
     * Shared with every helper built in the constructor, and used as the key both when device
     * listeners are registered and when they are released.
     */
    public Context context;

    /**
     * Holds the playback flags (started, paused, requestActive, audioReady, videoReady), the
     * timestamps and the last position that most handlers read and update; it is built with a
     * back-reference to this monitor.
     */
    public PlaybackTracker playbackState;

    public MetadataManager metadataManager;

    /**
     * Receives the heartbeat call at the start of every flushPeriodicMetrics.
     */
    public SystemStatsReporter statsReporter;

    /**
     * Holds recordingId and supplies the recording hash; load start, load errors and data
     * completion all go through it.
     */
    public PlaybackReporter playbackReporter;

    /**
     * Its windowFrames count is sent by flushPeriodicMetrics, and its handler's looper is quit
     * when the handle is released.
     */
    public PlaybackErrorTracker stallTracker;

    //store important content metadata that is used in all events.
    public ConfigStore config;

    public Profile profile;

    // Passed as the last argument of generic attribute events
    public long baseTime = 0;


    // Handle of this stream, released through MonitorAgent
    public final int streamHandle;

    /**
     * Boxed flag set to false in the constructor and by reportDataComplete; reportLoadError and
     * reportDataComplete read it through unboxing, so a null here would make them throw.
     */
    public Boolean active;

    /**
     * Validates and clamps the expiry, always restarts the settle timer, and sends event 480 only
     * before playback has started. For example, once started is true the call still restarts the
     * timer and returns OK, but sends nothing.
     */
    public Monitor.Status reportReady(long expiryTimeSecs, long ts) {
        if (!ValidationUtils.isValidExpiry(expiryTimeSecs)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "expiryTimeSecs:" + expiryTimeSecs);
            return Monitor.Status.ERROR;
        }

        // Clamped with MonitorUtils.clampUnsignedInt only after validation passed, so the log line
        // and the event both use the clamped value.
        expiryTimeSecs = MonitorUtils.clampUnsignedInt(expiryTimeSecs);

        // Runs before the started check, so repeated ready calls during playback restart the
        // settle timer as well.
        playbackState.startPlaybackSettleTimer();

        if (!playbackState.started) {

            EventLog.logInfo(context, config, "Event add: content_ready_to_play",
                    new String[]{"expiry_time_secs=" + expiryTimeSecs});
            // The event carries the last position, the clamped expiry and the recording hash,
            // stamped with the caller's ts.
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(
                    context, config, 480,
                    new long[]{playbackState.lastPosition, expiryTimeSecs, playbackReporter.getRecordingHash()}, getMediaSnapshot(), ts));
        }

        return Monitor.Status.OK;
    }


    /**
     * Acts only on a started, paused stream; in any other state it returns OK with no change, so a
     * duplicate resume is absorbed.
     */
    public Monitor.Status reportResumed(long ts, long pt, long bufferMs) {
        PlaybackTracker tracker = playbackState;
        if (tracker.started && tracker.paused) {
            long pauseStart = tracker.pauseStartTime;
            if (0L < pauseStart) {
                // A pause start of 0 means no start was recorded, and nothing is added. For
                // example, paused at ts 10000 and resumed at 13500 adds 3500 to totalPauseTime.
                tracker.totalPauseTime = ts - pauseStart + tracker.totalPauseTime;
            }
            // Cleared so a stale pause start cannot be counted again; reportPaused sets a fresh
            // one.
            tracker.pauseStartTime = 0L;
            tracker.lastEventTime = ts;
            tracker.paused = false;
            tracker.playStartTime = tracker.lastEventTime;
            // Both ready flags are reset, so under the combined stream type a following stall end
            // needs fresh signals from both reportBufferEnd and onBufferingStarted.
            tracker.audioReady = false;
            tracker.videoReady = false;
            tracker.markPlaybackChange();
            EventLog.logInfo(tracker.context, tracker.session.config, "Event add: playback_resumed",
                    new String[]{"time_ms=" + pt});
            EventDispatcher ed = EventDispatcher.getInstance();
            StreamMonitor monitor = tracker.session;
            // Event 373 is stamped with ts and carries 0 and the resume position.
            ed.sendEvent(EventsFactory.createEvent(tracker.context, monitor.config, 373, ts, new long[]{0L, pt},
                    monitor.getMediaSnapshot(), bufferMs));
            tracker.reportPlaybackRate(ts, pt);
            // lastPosition is updated after reportPlaybackRate, so that call runs while the
            // previous position is still stored.
            tracker.lastPosition = pt;
        }
        return Monitor.Status.OK;
    }

    /**
     * Marks video ready and, depending on the stream type, closes a stall by reporting the
     * restored-video delay, recording the stall end and taking a rate sample at pt. Before
     * playback has started it does nothing and still returns OK.
     */
    public Monitor.Status onBufferingStarted(long ts, long pt, long bufferMs) {
        PlaybackTracker tracker = playbackState;
        if (tracker.started) {
            tracker.videoReady = true;
            // Time since play last (re)started, clamped at zero: with playStartTime 5000, ts 4800
            // gives 0 and ts 5600 gives 600.
            long delay = ts - tracker.playStartTime;
            if (delay < 0L) {
                delay = 0L;
            }
            Monitor.StreamType streamType = tracker.streamType;
            if (streamType != null) {
                // This depends on the declaration order of Monitor.StreamType. Ordinal 1 is closed
                // by this handler alone, and ordinal 2 also needs audioReady from reportBufferEnd.
                // Ordinal 0 and a null type only set the flag.
                int ordinal = streamType.ordinal();
                if (ordinal == 1) {
                    tracker.reportVideoRestored(delay, bufferMs);
                    // recordStallEnd receives the same clamped delay that was just reported, and
                    // runs before the rate sample at pt.
                    tracker.recordStallEnd(ts, delay);
                    tracker.reportPlaybackRate(ts, pt);
                    tracker.lastPosition = pt;
                } else if (ordinal == 2) {
                    tracker.reportVideoRestored(delay, bufferMs);
                    // Both streams have to be ready before playback counts as running again
                    if (tracker.audioReady) {
                        tracker.recordStallEnd(ts, delay);
                        tracker.reportPlaybackRate(ts, pt);
                        tracker.lastPosition = pt;
                    }
                }
            }
        }
        return Monitor.Status.OK;
    }

    //audio playback started
    public Monitor.Status reportAudioStarted(long ts, long pt, String language, long bufferMs) {
        // Logs the call in every state, then accepts it only while a request is active and
        // playback has not started; otherwise it returns ERROR with no event.
        PlaybackTracker tracker = playbackState;
        EventLog.logInfo(tracker.context, tracker.session.config, "Event add: playback_started_audio",
                new String[]{"time_ms=" + pt, "start_cause=" + tracker.startCause, "language=" + language});
        Monitor.Status status = Monitor.Status.OK;
        if (tracker.requestActive && !tracker.started) {
            // The start is backdated by the buffer. ts 20000 with bufferMs 300 gives 19700, and
            // with requestOffset 19000 the first value sent is 700.
            tracker.audioStartTime = ts - bufferMs;
            // Keeps the encoded language on the tracker; its entries 0 and 1 become the second and
            // third event values.
            tracker.languageInfo = MonitorUtils.encodeLanguageCode(language);
            EventDispatcher ed = EventDispatcher.getInstance();
            StreamMonitor monitor = tracker.session;
            long[] languageCodes = tracker.languageInfo;
            ed.sendEvent(EventsFactory.createEvent(tracker.context, monitor.config, 128, ts,
                    new long[]{tracker.audioStartTime - tracker.requestOffset, languageCodes[0], languageCodes[1]},
                    monitor.getMediaSnapshot(), bufferMs));
            // Set after event 128 is sent and before the start check, so it is already true when
            // shouldReportPlayback runs.
            tracker.audioReady = true;
            // When the check passes, the status returned by reportPlaybackStarted becomes this
            // method's result instead of OK.
            if (tracker.shouldReportPlayback(false)) {
                status = tracker.reportPlaybackStarted(ts, pt, bufferMs);
            }
        } else {
            status = Monitor.Status.ERROR;
        }
        return status;
    }

    //seeking
    public Monitor.Status reportSeek(long ts, long pt, long bufferMs) {
        // A seek to the position already stored counts as a duplicate: it is logged and returns OK
        // with no event and no state change. For example, two seeks to 42000 in a row send one
        // event. Unlike pause and resume, there is no started check.
        PlaybackTracker tracker = playbackState;
        if (tracker.lastPosition == pt) {
            EventLog.logInfo(tracker.context, tracker.session.config, EventLog.getCallerNameSnakeCase(),
                    new String[]{"skip duplicated call"});
        } else {
            Log.i("c.f.a.a0", "[pause/seek] seek " + pt);
            // lastEventTime moves to the seek time before the event and the rate sample are
            // produced.
            tracker.lastEventTime = ts;
            tracker.markPlaybackChange();
            EventLog.logInfo(tracker.context, tracker.session.config, "Event add: playback_seek",
                    new String[]{"time_ms=" + pt});
            EventDispatcher ed = EventDispatcher.getInstance();
            StreamMonitor monitor = tracker.session;
            ed.sendEvent(EventsFactory.createEvent(tracker.context, monitor.config, 376, ts, new long[]{0L, pt},
                    monitor.getMediaSnapshot(), bufferMs));
            tracker.reportPlaybackRate(ts, pt);
            tracker.lastPosition = pt;
        }
        return Monitor.Status.OK;
    }

    public Monitor.Status reportBufferEnd(long ts, long pt, long bufferMs) {
        // Marks audio ready and, for the stream types handled below, closes the stall the same way
        // onBufferingStarted does for video; before playback has started it does nothing and
        // returns OK.
        PlaybackTracker tracker = playbackState;
        if (tracker.started) {
            tracker.audioReady = true;
            // Same clamp as onBufferingStarted: a ts earlier than playStartTime yields a delay of
            // 0.
            long delay = ts - tracker.playStartTime;
            if (delay < 0L) {
                delay = 0L;
            }
            Monitor.StreamType streamType = tracker.streamType;
            if (streamType != null) {
                // This mirrors onBufferingStarted. Ordinal 0 is closed here alone, and ordinal 2
                // also needs videoReady.
                int ordinal = streamType.ordinal();
                if (ordinal == 0) {
                    tracker.reportAudioRestored(delay, bufferMs);
                    tracker.recordStallEnd(ts, delay);
                    tracker.reportPlaybackRate(ts, pt);
                    tracker.lastPosition = pt;
                } else if (ordinal == 2) {
                    tracker.reportAudioRestored(delay, bufferMs);
                    // Both streams have to be ready before playback counts as running again
                    if (tracker.videoReady) {
                        tracker.recordStallEnd(ts, delay);
                        tracker.reportPlaybackRate(ts, pt);
                        tracker.lastPosition = pt;
                    }
                }
            }
        }
        return Monitor.Status.OK;
    }

    //rate change
    public Monitor.Status reportSpeedChange(long ts, long pt, float speed, long bufferMs) {
        // A speed equal to the stored one is skipped as a duplicate and returns OK. A nonzero new
        // speed sends event 374 when positive or 375 when negative, each carrying the magnitude
        // times 100.
        PlaybackTracker tracker = playbackState;
        if (tracker.playbackSpeed == speed) {
            EventLog.logInfo(tracker.context, tracker.session.config, EventLog.getCallerNameSnakeCase(),
                    new String[]{"skip duplicated call"});
        } else {
            if (speed != 0.0F) {
                tracker.markPlaybackChange();
                // Truncated toward zero after scaling: 0.75 gives 75, and -2.0 gives 200 once the
                // sign is dropped.
                long abs = Math.abs((long) (100.0F * speed));
                EventDispatcher ed = EventDispatcher.getInstance();
                StreamMonitor monitor = tracker.session;
                SendEvent event;
                if (speed > 0.0F) {
                    event = EventsFactory.createEvent(tracker.context, monitor.config, 374, ts, new long[]{abs},
                            monitor.getMediaSnapshot(), bufferMs);
                } else {
                    event = EventsFactory.createEvent(tracker.context, monitor.config, 375, ts, new long[]{abs},
                            monitor.getMediaSnapshot(), bufferMs);
                }
                ed.sendEvent(event);
                tracker.reportPlaybackRate(ts, pt);
                tracker.lastPosition = pt;
                // Stored only on this branch, so a zero request leaves the previous speed in place
                // for the next duplicate check.
                tracker.playbackSpeed = speed;
            }
            // Zero is rejected with ERROR and sends nothing, unless the stored speed is already
            // zero, in which case the duplicate branch has already returned OK.
            if (speed == 0.0F) {
                return Monitor.Status.ERROR;
            }
        }
        return Monitor.Status.OK;
    }

    //player paused
    public Monitor.Status reportPaused(long ts, long pt, long bufferMs) {
        // Only a started, unpaused stream is handled; a second pause in a row returns OK without
        // another event.
        PlaybackTracker tracker = playbackState;
        if (tracker.started && !tracker.paused) {
            EventLog.logInfo(tracker.context, tracker.session.config, "Event add: playback_paused",
                    new String[]{"time_ms=" + pt});
            EventDispatcher ed = EventDispatcher.getInstance();
            StreamMonitor monitor = tracker.session;
            ed.sendEvent(EventsFactory.createEvent(tracker.context, monitor.config, 369, ts, new long[]{0L, pt},
                    monitor.getMediaSnapshot(), bufferMs));
            tracker.reportPlaybackRate(ts, pt);
            tracker.lastPosition = pt;
            tracker.paused = true;
            // reportResumed reads this pause start to add the paused interval to totalPauseTime.
            tracker.pauseStartTime = ts;
        }
        return Monitor.Status.OK;
    }

    //stop requested, only logged
    public Monitor.Status reportStopRequested(long ts) {
        // Writes one log line and returns OK; no tracker state changes and no event is sent.
        PlaybackTracker tracker = playbackState;
        EventLog.logInfo(tracker.context, tracker.session.config,
                "playback_stop_requested (not currently supported)", new String[]{""});
        return Monitor.Status.OK;
    }

    //video size
    public Monitor.Status reportVideoSize(long ts, int width, int height, long bufferMs) {
        // The tracker's status is returned unchanged, as in the other one-line delegations below.
        return playbackState.reportPlaybackSize(ts, width, height, bufferMs);
    }

    public Monitor.Status reportRenderStats(long ts, long renderedFrames, int droppedFrames, int skippedFrames, long bufferMs) {
        return playbackState.reportRenderStats(ts, renderedFrames, droppedFrames, skippedFrames, bufferMs);
    }

    /**
     * Checks the raw code and data, clamps the four data values, defaults a missing severity, and
     * uses the caller's code as the event number.
     */
    public Monitor.Status reportError(int code, long data0, long data1, long data2, long data3, Monitor.Severity severity, long bufferMs) {
        // The data is validated before MonitorUtils.clampUnsignedInt is applied, and the log shows the raw
        // values.
        if (!ValidationUtils.isValidCodeData(code, data0, data1, data2, data3)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "code:" + code, "data0:" + data0,
                    "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity);
            return Monitor.Status.ERROR;
        }
        data0 = MonitorUtils.clampUnsignedInt(data0);
        data1 = MonitorUtils.clampUnsignedInt(data1);
        data2 = MonitorUtils.clampUnsignedInt(data2);
        data3 = MonitorUtils.clampUnsignedInt(data3);

        // A null severity becomes UNKNOWN, so createEvent always receives a value.
        if (severity == null) {
            severity = Monitor.Severity.UNKNOWN;
        }

        // Unlike the other handlers, this event is stamped with the current wall-clock time from
        // System.currentTimeMillis rather than a caller ts.
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, config, code,
                System.currentTimeMillis(), new long[]{data0, data1, data2, data3}, getMediaSnapshot(), severity, bufferMs));
        return Monitor.Status.OK;
    }

    /**
     * An inactive session returns ERROR without logging; an invalid type or reason is logged and
     * returns ERROR. A valid call returns OK whether or not an event was sent.
     */
    public Monitor.Status reportLoadError(Monitor.LoadErrorType type, long reason, long ts) {
        PlaybackReporter reporter = playbackReporter;
        if (reporter.session.active) {
            if (ValidationUtils.isValidLoadError(type, reason)) {
                // Clamped once here and used only in the log and in event 145; the overrun and
                // underrun paths do not receive the reason.
                long clampedReason = MonitorUtils.clampUnsignedInt(reason);
                // The five listed types send the load-error event unless the playback is settling.
                // Overrun and underrun go to the reporter. Any other valid type returns OK with no
                // effect.
                if (type != Monitor.LoadErrorType.SERVER_RESPONSE && type != Monitor.LoadErrorType.NO_CONNECTION
                        && type != Monitor.LoadErrorType.USER_ABORT && type != Monitor.LoadErrorType.SYSTEM_RESOURCE
                        && type != Monitor.LoadErrorType.OTHER) {
                    if (type == Monitor.LoadErrorType.DATA_OVERRUN) {
                        // Passes the tracker's delivery type and ts to the reporter; the underrun
                        // branch below does the same.
                        reporter.reportDataOverrun(reporter.session.playbackState.delivery, ts);
                    } else if (type == Monitor.LoadErrorType.DATA_UNDERRUN) {
                        reporter.reportDataUnderrun(reporter.session.playbackState.delivery, ts);
                    }
                } else {
                    StreamMonitor monitor = reporter.session;
                    // Suppressed while the tracker reports settling; the call still returns OK.
                    if (!monitor.playbackState.settling) {
                        EventLog.logInfo(reporter.context, monitor.config, "Event add: data_load_error",
                                new String[]{"type=" + type + "reason=" + clampedReason});
                        // Event 145 carries the clamped reason, the type's numeric value and the
                        // recording hash.
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(reporter.context,
                                reporter.session.config, 145,
                                new long[]{clampedReason, type.getValue(), reporter.getRecordingHash()},
                                reporter.session.getMediaSnapshot(), ts));
                    }
                }
                return Monitor.Status.OK;
            }
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "type:" + type, "reason:" + reason);
        }
        return Monitor.Status.ERROR;
    }

    /**
     * Ends the load for an active session: sends an optional media-specific event, then event 142,
     * then clears recordingId and deactivates the session, so a second call returns ERROR.
     */
    public Monitor.Status reportDataComplete(long ts) {
        PlaybackReporter reporter = playbackReporter;
        Monitor.Status status;
        if (!reporter.session.active) {
            status = Monitor.Status.ERROR;
        } else {
            EventLog.logInfo(reporter.context, reporter.session.config, "data_complete",
                    new String[]{"method=" + reporter.session.playbackState.delivery});
            Monitor.DeliveryType deliveryType = reporter.session.playbackState.delivery;
            long method;
            // A missing delivery type is sent as method 0.
            if (deliveryType != null) {
                method = deliveryType.getValue();
            } else {
                method = 0L;
            }
            // The media-specific event needs both a recording id and a media type: ordinal 1 sends
            // 311 and ordinal 6 sends 394, each with the MonitorUtils.fnv1aHash of the id and the
            // stream handle; other ordinals send nothing extra.
            if (reporter.recordingId != null && reporter.session.playbackState.media != null) {
                int ordinal = reporter.session.playbackState.media.ordinal();
                if (ordinal == 1) {
                    EventDispatcher ed = EventDispatcher.getInstance();
                    long loadHash = MonitorUtils.fnv1aHash(reporter.recordingId);
                    StreamMonitor monitor = reporter.session;
                    ed.sendEvent(EventsFactory.createEvent(reporter.context, monitor.config, 311,
                            new long[]{loadHash, monitor.streamHandle, 0L, 0L}, monitor.getMediaSnapshot(), ts));
                } else if (ordinal == 6) {
                    EventDispatcher ed = EventDispatcher.getInstance();
                    long loadHash = MonitorUtils.fnv1aHash(reporter.recordingId);
                    StreamMonitor monitor = reporter.session;
                    ed.sendEvent(EventsFactory.createEvent(reporter.context, monitor.config, 394,
                            new long[]{loadHash, monitor.streamHandle, 0L, 0L}, monitor.getMediaSnapshot(), ts));
                }
            }
            // Sent before recordingId is cleared below, so getRecordingHash runs while the id is
            // still set.
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(reporter.context, reporter.session.config,
                    142, new long[]{method, 0L, reporter.getRecordingHash()}, reporter.session.getMediaSnapshot(), ts));
            reporter.recordingId = null;
            // From here on, reportLoadError and reportDataComplete return ERROR until active is
            // set again.
            reporter.session.active = false;
            status = Monitor.Status.OK;
        }
        return status;
    }

    public Monitor.Status reportLoadStart(Monitor.IdentifiedType idType, String id, Monitor.MediaType mediaType, String method, Map recordingInfo, long bufferMs) {
        // Load start is handled entirely by the reporter, whose status is returned.
        return playbackReporter.startPlayback(idType, id, mediaType, method, recordingInfo, bufferMs);
    }

    public Monitor.Status reportPlaybackError(int code, Monitor.StreamType streamType,
                                              Monitor.PlaybackErrorType playbackErrorType, int severity, long bufferMs) {
        return playbackState.reportPlaybackError(code, streamType, playbackErrorType, severity, bufferMs);
    }

    public Monitor.Status reportDownload(long ts, long downloadSpeed, long downloadPercent, boolean audio, long bufferOccupancy, long droppedFrames,
                                         long appendMedia, long updateTimestamp, Monitor.StreamType streamType,
                                         long bitRate, long beta, long dataCount) {
        return playbackState.reportPlaybackProgress(ts, downloadSpeed, downloadPercent, audio, bufferOccupancy, droppedFrames,
                appendMedia, updateTimestamp, streamType,bitRate, beta, dataCount);
    }

    public Monitor.Status reportEnd(long ts, long bufferOccupancy, Monitor.EndCause cause, long bufferMs) {
        return playbackState.reportPlaybackStopped(ts, bufferOccupancy, cause, bufferMs);
    }

    public Monitor.Status reportStart(long bufferMs, Monitor.IdentifiedType loadIdType, String loadIdValue, Monitor.DeliveryType deliveryType, Monitor.MediaType mediaType, Monitor.StreamType streamType, Monitor.StartCause startCause, String videoId, String method, Map recordingInfo, Map attributes, long initialBufferMs) {
        return playbackState.startPlaybackRequest(bufferMs, loadIdType, loadIdValue, deliveryType, mediaType, streamType, startCause, videoId, method, recordingInfo, attributes, initialBufferMs);
    }


    public StreamMonitor(Context context, int streamIndex, Monitor.StreamFunction function, ConfigStore config, Profile profile) {
        this.context = context;
        this.streamHandle = streamIndex;
        // The session starts inactive; reportLoadError and reportDataComplete return ERROR until
        // it is set true.
        this.active = false;
        this.config = config;
        this.profile = profile;
        // The fields above are assigned first, so a helper constructor that reads them through the
        // passed reference finds them set; helpers are created one at a time, so an earlier helper
        // cannot reach a later one while it is being built.
        playbackState = new PlaybackTracker(context, this);
        playbackReporter = new PlaybackReporter(context, this);
        metadataManager = new MetadataManager(context, this);
        stallTracker = new PlaybackErrorTracker(context, this);
        statsReporter = new SystemStatsReporter(context, this);
    }

    // Layout: first content id, second content id, media type value, stream handle
    public long[] getMediaSnapshot() {
        // With no active request the snapshot is IDLE with -1 in every other slot, including the
        // handle. Otherwise the media ordinal decides where contentId goes: slot 0 for 1, 3 and 5,
        // slot 1 for 2, both for 6, neither for 4; an unknown ordinal falls back to IDLE with the
        // real handle. With no media type, both slots hold contentId under IDLE.
        long[] ret = null;
        if (!playbackState.requestActive) {
            ret = new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), -1};
        } else if (playbackState.media != null) {
            switch (playbackState.media.ordinal()) {
                case 1:
                    ret = new long[]{playbackState.contentId, -1, playbackState.media.getValue(), streamHandle};
                    break;
                case 2:
                    ret = new long[]{-1, playbackState.contentId, playbackState.media.getValue(), streamHandle};
                    break;
                case 3:
                    ret = new long[]{playbackState.contentId, -1, playbackState.media.getValue(), streamHandle};
                    break;
                case 4:
                    ret = new long[]{-1, -1, playbackState.media.getValue(), streamHandle};
                    break;
                case 5:
                    ret = new long[]{playbackState.contentId, -1, playbackState.media.getValue(), streamHandle};
                    break;
                case 6:
                    ret = new long[]{playbackState.contentId, playbackState.contentId, playbackState.media.getValue(), streamHandle};
                    break;
                default:
                    ret = new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), streamHandle};
                    break;
            }
        } else {
            ret = new long[]{playbackState.contentId, playbackState.contentId, Monitor.MediaType.IDLE.getValue(), streamHandle};
        }

        return ret;
    }

    /**
     * Validation rejects the whole map before any event is sent; after that, each recognized key
     * sends its own event, and the result is OK even if some keys are skipped.
     */
    public Monitor.Status reportGenericAttributes(Map genericAttributes) {

        if (!ValidationUtils.isValidAttributes(genericAttributes)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "genericAttributes: null or has wrong key");
            return Monitor.Status.ERROR;
        }

        for (Monitor.GenericAttributeKey attribute : Monitor.GenericAttributeKey.values()) {
            String keyName = String.valueOf(attribute);
            // A key may be given as the enum constant or as its string form; when both are
            // present, the value under the enum key is used.
            if (genericAttributes.containsKey(attribute) || genericAttributes.containsKey(keyName)) {
                // String.valueOf turns a null value into the text "null", which is then hashed
                // like any other value.
                String value = String.valueOf(genericAttributes.containsKey(attribute) ? genericAttributes.get(attribute) : genericAttributes.get(keyName));


                try {
                    // valueOf on the string form throws IllegalArgumentException if the constant's
                    // toString differs from its name; that key is then logged and skipped.
                    int keyInt = Monitor.GenericAttributeKey.valueOf(keyName).getValue();
                    long hash = MonitorUtils.fnv1aHash(value);
                    // Event 420 carries the hash of the value and the key's number, and takes
                    // baseTime as its last argument.
                    EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, config, 420, new long[]{hash, (long) keyInt},
                            getMediaSnapshot(), this.baseTime));
                    // The value is stored against its hash through DebugSender only after the
                    // event has been sent.
                    DebugSender.storeHashedValue(context, 1, hash, value);
                } catch (IllegalArgumentException e) {
                    Log.w("v", "genericAttribute has unsupported key");
                }
            }
        }

        return Monitor.Status.OK;
    }

    /**
     * Every change, whatever its value, makes the same MonitorAgent call. unregisterListeners
     * releases the listeners by context, so the context field must not change between the two
     * calls.
     */
    public void registerListeners() {

        // The anonymous listeners read the context field when they fire, not a copy taken at
        // registration.
        BatteryUtils.getInstance().getBatteryLevelChanges(context, new BatteryUtils.OnChangeBatteryLevelListener() {
            @Override
            public void onLevelChanged(int batteryLevel) {

                MonitorAgent.getInstance().sendDeviceStatus(context, false);
            }
        }, false);

        // Wired and Bluetooth headset changes are registered separately, but unregisterListeners
        // releases both with one HeadsetUtils call.
        HeadsetUtils.getInstance().getHeadsetStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(boolean hasHeadphones) {
                MonitorAgent.getInstance().sendDeviceStatus(context, false);
            }
        }, false);

        HeadsetUtils.getInstance().getHeadsetBluetoothStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {

            @Override
            public void onStatusChanged(boolean hasHeadphones) {
                MonitorAgent.getInstance().sendDeviceStatus(context, false);
            }
        }, false);

        VolumeUtils.getInstance().getVolumeLevelChanges(context, new VolumeUtils.OnChangeVolumeLevelListener() {
            @Override
            public void onLevelChanged(int level) {
                MonitorAgent.getInstance().sendDeviceStatus(context, false);
            }
        });
    }

    // While a stream plays, device changes are reported.
    public void startSession() {
        // Must be paired with endSession on the same monitor, since the listeners stay registered
        // until unregisterListeners runs.
        registerListeners();
    }

    public void endSession() {
        unregisterListeners();
    }

    public void unregisterListeners() {
        BatteryUtils.getInstance().unregisterListener(context);
        HeadsetUtils.getInstance().unregisterListeners(context);
        VolumeUtils.getInstance().unregisterListener(context);
    }

    // Sends the accumulated frame count and rate averages, then clears the rates.
    public final void flushPeriodicMetrics(boolean heartbeat) {

        // The heartbeat goes out on every flush; the frame and rate figures below only while
        // playback has started.
        statsReporter.reportHeartbeat(context, heartbeat);

        if (playbackState.started) {

            // Frame counts are sent only when positive and a media type is known; this method does
            // not reset windowFrames.
            if (stallTracker.windowFrames > 0) {
                if (playbackState.media != null) {
                    EventDispatcher ed = EventDispatcher.getInstance();
                    // Ordinals 3 and 5 share one event. 1, 6 and any other ordinal share another.
                    switch (playbackState.media.ordinal()) {
                        case 1:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 165,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                        // Ordinal 2 alone uses event 256.
                        case 2:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 256,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                        case 3:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 402,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                        case 5:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 402,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                        case 6:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 165,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                        default:
                            ed.sendEvent(EventsFactory.createEvent(context, config, 165,
                                    new long[]{stallTracker.windowFrames}, getMediaSnapshot()));
                            break;
                    }
                }
            }


            // The averages are read before the clears below, which drop the samples they come
            // from.
            if (!Rate.isEmpty(new Rate[]{playbackState.indicatedAudioRate, playbackState.observedAudioRate, playbackState.indicatedVideoRate,
                    playbackState.observedVideoRate})) {
                long indicatedAuRate = playbackState.indicatedAudioRate.getAverageTimesThou();
                long observedAuRate = playbackState.observedAudioRate.getAverageTimesThou();
                long indicatedVRate = playbackState.indicatedVideoRate.getAverageTimesThou();
                long observedVRate = playbackState.observedVideoRate.getAverageTimesThou();

                playbackState.indicatedAudioRate.clear();
                playbackState.observedAudioRate.clear();
                playbackState.indicatedVideoRate.clear();
                playbackState.observedVideoRate.clear();

                // Event 326 lists indicated then observed for audio, then the same pair for video,
                // each from getAverageTimesThou.
                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, config, 326,
                        new long[]{indicatedAuRate, observedAuRate, indicatedVRate, observedVRate}, getMediaSnapshot()));
            }

            // The nominal rates are flushed independently of the audio and video rates, using
            // getAverage rather than getAverageTimesThou.
            if (!Rate.isEmpty(new Rate[]{playbackState.nominalRate, playbackState.observedNominalRate})) {
                long indicatedRate = playbackState.nominalRate.getAverage();
                long observedRate = playbackState.observedNominalRate.getAverage();

                playbackState.nominalRate.clear();
                playbackState.observedNominalRate.clear();


                // Event 327 puts the observed average before the indicated one, the reverse of the
                // order in event 326.
                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, config, 327,
                        new long[]{observedRate, indicatedRate}, getMediaSnapshot()));
            }
        }
    }

    public void releaseStreamHandle() {
        // The handle is freed through MonitorAgent before the looper is quit; streamHandle is
        // final, so this monitor cannot take a new handle afterwards.
        MonitorAgent.getInstance().freeStreamHandle(this.streamHandle);
        // The session is over: its error timer thread ends once the due timers have run.
        stallTracker.handler.getLooper().quitSafely();
    }
}
