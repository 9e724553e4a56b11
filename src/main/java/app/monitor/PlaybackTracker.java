/*
 * Tracks the state of one playback and turns the player's calls (request, start, progress, size,
 * language, errors, stop) into numbered events, each built by EventsFactory with the session
 * config and media snapshot and sent through the shared EventDispatcher instance. The expected
 * order is: startPlaybackRequest sets requestActive and stores the media type, stream type and
 * identifier; reportVideoPlaybackStarted or reportPlaybackStarted sets started;
 * reportPlaybackProgress then detects stalls and position drift while started;
 * reportPlaybackStopped sends totals and clears most state. Several report methods return ERROR
 * until started is true. Slow-start, stall and error counters live in the session's stallTracker
 * and are read and reset here. A settle timer on a private HandlerThread keeps the volatile
 * settling flag true for a configured delay, and during that window stall and error detection are
 * held off.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import app.debug.DebugSender;
import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorUtils;
import com.lannebex.vdc.ProfileNetworkService;
import com.lannebex.vdc.Rate;
import com.lannebex.vdc.SendEvent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * settling is the only volatile field, since SettleTask writes it on the settle handler's thread.
 * Every other field is plain, and the report methods both read and change those fields directly.
 */
public final class PlaybackTracker {
    public boolean audioEnabled;
    public boolean videoEnabled;
    /**
     * Holds the pending SettleTask so that a restart of the timer, or reset, can remove it from
     * settleHandler before anything new is posted.
     */
    public SettleTask settleTask;
    public int startOffset;
    public Monitor.StreamType streamTypeLast;
    public long lastEventTime;
    /**
     * True from reportPlaybackStarted (or the deprecated start variant) until
     * reportPlaybackStopped or reset. Progress, size, language and render stats are only accepted
     * while it is set.
     */
    public boolean started = false;
    /**
     * Set when a progress sample repeats the previous position while no pause is open. Cleared
     * when the position moves again, by recordStallEnd, and on stop.
     */
    public boolean stalledNow = false;
    /**
     * While true, checkPlaybackDrift does nothing. Stop and reset clear it.
     */
    public boolean seekPending = false;
    /**
     * Marks that a start was reported for the current request. On stop, played time and the error
     * and frame-count events depend on it; without a start, played time is sent as 0.
     */
    public boolean hasPlayed = false;
    /**
     * Changed only through setPlaybackActive. It is true from startPlaybackRequest until stop or
     * reset, and stop sends its events only while it is true.
     */
    public boolean requestActive = false;
    /**
     * A nonzero value means a pause is open. While it is open, stall detection and error
     * forwarding are off, and stop adds the open span to totalPauseTime.
     */
    public long pauseStartTime = 0L;
    /**
     * Stall and pause time in ms. It is subtracted from played time at stop and zeroed at each
     * start.
     */
    public long totalPauseTime = 0L;
    /**
     * Time of the last progress sample whose position moved. When a stall is still open at stop,
     * the stall is measured from here.
     */
    public long pauseStart = 0L;
    /**
     * audioStartTime and videoStartTime hold first-frame times, each computed as current time
     * minus offset. reportPlaybackStarted uses the later of the two for startup time.
     */
    public long audioStartTime = 0L;
    public long videoStartTime = 0L;
    /**
     * Start time (current time minus offset). Played time at stop is measured from it.
     */
    public long lastStartOffset = 0L;
    /**
     * Request time minus relViewableMs, set by startPlaybackRequest. Startup durations are
     * measured from this point.
     */
    public long requestOffset = 0L;
    /**
     * Last playback position passed in. Progress compares each new position with it to spot a
     * stall. reset sets it to -1.
     */
    public long lastTimeMs = 0L;
    public long lastEventMs = 0L;
    /**
     * Time of the last progress sample that passed the sampling throttle.
     */
    public long lastProgressMs = 0L;
    /**
     * Last position sent as event 551. A value of -1 makes the next reportPlaybackRate call send,
     * whatever the position.
     */
    public long lastRate = 0L;
    public long lastUnderrunMs = 0L;
    public String contentUrl = "UNKNOWN";
    public Monitor.MediaType media = Monitor.MediaType.UNKNOWN;
    public Monitor.StartCause startCause = Monitor.StartCause.UNKNOWN;
    public Monitor.DeliveryType delivery = Monitor.DeliveryType.UNKNOWN;
    public String identifier = "UNKNOWN";
    public Monitor.IdentifiedType identifiedType = Monitor.IdentifiedType.UNKNOWN;
    public Monitor.StreamType streamType = Monitor.StreamType.AUDIO;
    public String lastIdentifier = null;
    /**
     * -2 is both the declared default and the value reset restores. It is replaced by a hash once
     * a URL or reference identifier is set.
     */
    public long contentId = -2L;
    /**
     * audioReady and videoReady are read by shouldReportPlayback for stream ordinal 2, which needs
     * both. They are cleared after each start.
     */
    public boolean audioReady = false;
    public boolean videoReady = false;
    public boolean seeking = false;
    public boolean rebuffering = false;
    /**
     * The two longs from MonitorUtils.encodeLanguageCode. They are sent as the second and third
     * values of the language and start events.
     */
    public long[] languageInfo = new long[]{0L, 0L};
    public volatile boolean settling = false;
    public int errorCount = 0;
    /**
     * The six Rate accumulators take one value per accepted progress sample. Stop clears them and
     * reset replaces them.
     */
    public Rate indicatedAudioRate = new Rate();
    public Rate observedAudioRate = new Rate();
    public Rate indicatedVideoRate = new Rate();
    public Rate observedVideoRate = new Rate();
    public Rate nominalRate = new Rate();
    public Rate observedNominalRate = new Rate();
    /**
     * Wall time at which the last event 551 went out. The drift check measures elapsed time from
     * here.
     */
    public long rateChangeTime = 0L;
    /**
     * Scales the drift check and its threshold. Stop and reset put it back to 1.0.
     */
    public float playbackSpeed = 1.0F;
    /**
     * Content-id event built but not sent, for media ordinal 5, or ordinal 3 without a reference.
     * A new request clears it.
     */
    public SendEvent lastEvent = null;
    public Context context;
    public StreamMonitor session;
    /**
     * Runs on the looper of the HandlerThread created in the constructor, so SettleTask runs off
     * the caller's thread.
     */
    public Handler settleHandler;
    public long lastPosition = 0L;
    public boolean paused = false;
    public long playStartTime = 0L;

    /**
     * Sends the request-time events for the media type just stored by startPlaybackRequest. Then
     * it sends a content request for contentDomain when one is given and submits the caller's
     * metadata. It always returns OK.
     */
    public final Monitor.Status reportRequestEvents(long currentTimeMs, long base, Monitor.IdentifiedType type, String identifier, String ref, String contentDomain, Map<String, String> preferredMetadata) {
        this.setPlaybackActive(true);
        // Ordinals 1 and 6 send event 160 right away. Ordinal 2 sends event 251, which can carry
        // the server address. Ordinal 3 sends 304 with the hashed reference, or falls through to
        // ordinal 5, which stores a 304 built from contentId in lastEvent.
        switch (this.media.ordinal()) {
            case 1:
            case 6:
                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 160, currentTimeMs, null, this.session.getMediaSnapshot(), base));
                break;
            case 2: {
                // When this ends true, a plain 251 without source data is sent after the URL
                // handling. It stays true for non-URL identifiers; for a URL it ends true only
                // when the URI has no host.
                boolean addSource = true;
                if (Monitor.IdentifiedType.URL == type) {
                    boolean hostMissing = false;
                    try {
                        URI uri = new URI(identifier);
                        String domain = uri.getHost();
                        if (domain != null) {
                            // URI.getPort returns -1 when the URL names no port, and that -1 goes
                            // into the source data unchanged.
                            long specifiedPort = (long) uri.getPort();
                            boolean isIpAddress = domain.length() > 0
                                    ? Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$").matcher(domain).matches()
                                    : false;
                            if (isIpAddress) {
                                long ip = MonitorUtils.ipAddressToLong(domain);
                                // When MonitorUtils.ipAddressToLong gives 0 for the address, the event is still
                                // sent, but with no source data.
                                long[] sourceData = ip != 0L ? new long[]{-1L, ip, specifiedPort} : null;
                                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 251, currentTimeMs, sourceData, this.session.getMediaSnapshot(), base));
                            } else {
                                // the host name is resolved by the network service, which replies to this messenger
                                Messenger messenger = new Messenger(new HostResolveHandler(this, specifiedPort, currentTimeMs, base));
                                // When the debug switch forbids starting the service, the handler
                                // gets a null reply at once and no lookup is made.
                                if (!DebugSender.isServiceStartAllowed()) {
                                    ProfileNetworkService.sendReply(messenger, null);
                                } else {
                                    Intent intent = new Intent(this.context, ProfileNetworkService.class);
                                    // Event type 10 and the host name form the request. The
                                    // messenger extra tells the service where to send its reply.
                                    intent.putExtra("event_type", 10);
                                    intent.putExtra("event_param_1", domain);
                                    intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    this.context.startService(intent);
                                }
                            }
                        } else {
                            hostMissing = true;
                        }
                    } catch (URISyntaxException e) {
                        // A malformed URL still produces a 251 without source data here.
                        // hostMissing stays false, so the send after the block does not repeat it.
                        Log.e("c.f.a.a0", "Can not get domain from url", e);
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 251, currentTimeMs, null, this.session.getMediaSnapshot(), base));
                    }
                    // For an IP host or a host sent to the resolver, addSource becomes false,
                    // because those paths send their own 251.
                    addSource = hostMissing;
                }
                if (addSource) {
                    EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 251, currentTimeMs, null, this.session.getMediaSnapshot(), base));
                }
                break;
            }
            case 3:
                // The reference is hashed with fnv1aHash into the first of four values; the
                // remaining three are 0.
                if (ref != null) {
                    EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 304, currentTimeMs, new long[]{MonitorUtils.fnv1aHash(ref), 0L, 0L, 0L}, this.session.getMediaSnapshot(), base));
                    break;
                }
                // without a reference the content id event is kept for later
            case 5:
                this.lastEvent = EventsFactory.createEvent(this.context, this.session.config, 304, currentTimeMs, new long[]{this.contentId, 0L, 0L, 0L}, this.session.getMediaSnapshot(), base);
                break;
            default:
                break;
        }

        // A null or empty contentDomain is skipped. Otherwise it is hashed and sent as content
        // request event 125.
        if (!TextUtils.isEmpty(contentDomain)) {
            this.reportContentRequest(contentDomain, base);
        }

        if (preferredMetadata != null) {
            this.session.metadataManager.submitMetadata(preferredMetadata, this.media);
        }

        return Monitor.Status.OK;
    }

    /**
     * A non-empty source that does not start with "file" or "android.resource" is turned into the
     * content id by MonitorUtils.fnv1aHash. The prefix check ignores case, using US locale rules. Local or
     * empty sources get defaultId instead.
     */
    public void setContentSource(String source, long defaultId) {
        if (!TextUtils.isEmpty(source) && (TextUtils.isEmpty(source) || !source.toLowerCase(Locale.US).startsWith("file") && !source.toLowerCase(Locale.US).startsWith("android.resource"))) {
            long contentId = MonitorUtils.fnv1aHash(source);
            String logMessage = "ContentId: " + contentId;
            this.setContentId(contentId);
        } else {
            this.setContentId(defaultId);
        }

    }

    /**
     * Sends watchTime as a single value under event 295 for media ordinal 2, 308 for ordinals 3
     * and 5, and 293 otherwise. Nothing goes out without an active request or with a null media
     * type. Unlike most events here, base is the event time and no separate base is passed.
     */
    public final void reportProgressEvent(long base, long watchTime) {
        if (this.requestActive && this.media != null) {
            SendEvent event;
            switch (this.media.ordinal()) {
                case 2:
                    event = EventsFactory.createEvent(this.context, this.session.config, 295, base, new long[]{watchTime}, this.session.getMediaSnapshot());
                    break;
                case 3:
                case 5:
                    event = EventsFactory.createEvent(this.context, this.session.config, 308, base, new long[]{watchTime}, this.session.getMediaSnapshot());
                    break;
                default:
                    event = EventsFactory.createEvent(this.context, this.session.config, 293, base, new long[]{watchTime}, this.session.getMediaSnapshot());
                    break;
            }
            EventDispatcher.getInstance().sendEvent(event);
        }
    }

    /**
     * Before start it returns ERROR and leaves languageInfo unchanged. Otherwise it also records
     * timeMs as the last position.
     */
    public Monitor.Status reportAudioLanguage(long timeMs, String audioLanguage, long relativeTimeMs) {
        Monitor.Status status = Monitor.Status.ERROR;
        if (this.started) {
            this.lastTimeMs = timeMs;
            this.languageInfo = MonitorUtils.encodeLanguageCode(audioLanguage);
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 130, new long[]{0L, this.languageInfo[0], this.languageInfo[1]}, this.session.getMediaSnapshot(), relativeTimeMs));
            status = Monitor.Status.OK;
        }
        return status;
    }

    /**
     * Compares the wall time since the last 551 event, scaled by speed, with how far the position
     * moved since then. An unchanged position, no start, or a pending seek skips the check.
     */
    public final void checkPlaybackDrift(long sysTimeMs, long playingTimeMs) {
        if (this.lastTimeMs != playingTimeMs && this.started && !this.seekPending) {
            long msSinceOnPlaybackAftersLastReport = sysTimeMs - this.rateChangeTime;
            long msSinceOnPlaybackLastReport = playingTimeMs - this.lastRate;
            // Speed is truncated to whole percent: 1.5 becomes 150. Example: rateChangeTime 10000,
            // lastRate 5000, sysTime 20000, position 14000 at speed 1.0 gives 10000 ms of wall
            // time against 9000 ms of movement. With offsetdrift 500, the gap of 1000 meets the
            // threshold and a new rate event is sent.
            if (Math.abs(msSinceOnPlaybackAftersLastReport * (long) (this.playbackSpeed * 100.0F) / 100L - msSinceOnPlaybackLastReport)
                    >= (long) Math.abs(this.session.config.getLong("offsetdrift").floatValue() * this.playbackSpeed)) {
                this.reportPlaybackRate(sysTimeMs, playingTimeMs);
            }
        }

    }

    /**
     * Any pending SettleTask is removed first, so only one window is ever running. When
     * delay_playback_settle is zero or negative, settling stays false and there is no settle
     * window. It is called at both start and stop.
     */
    public final void startPlaybackSettleTimer() {
        if (this.settleTask != null) {
            this.settleHandler.removeCallbacks(this.settleTask);
        }

        this.settling = false;
        this.settling = false;
        long settleDelayMs = this.session.config.getLong("delay_playback_settle");
        String logMessage = "PlaybackSettleTimer: startPlaybackSettleTimer() called (" + settleDelayMs + ")";
        if (0L < settleDelayMs) {
            this.settling = true;
            this.settleTask = new SettleTask();
            this.settleHandler.postDelayed(this.settleTask, settleDelayMs);
        }
    }

    /**
     * An invalid method returns ERROR after logging the arguments. Otherwise sysTimeMs is stored
     * in lastTimeMs, and the method string goes out as content request event 125, hashed and
     * stored by reportContentRequest.
     */
    public Monitor.Status reportConsumptionTime(long sysTimeMs, String method, long relativeTimeMs) {
        if (!ValidationUtils.isValidConsumption(method)) {
            EventLog.logWrongParams(
                    EventLog.getCallerNameSnakeCase(),
                    "timeMs:" + sysTimeMs,
                    "consumptionMethod:" + method
            );
            return Monitor.Status.ERROR;
        }
        this.lastTimeMs = sysTimeMs;
        this.reportContentRequest(method, relativeTimeMs);
        return Monitor.Status.OK;
    }

    /**
     * The steps run in a fixed order: validate, throttle, clamp, require playing and started,
     * detect a stall start or end, feed the rates, check drift, and only then record the new
     * position. Invalid values return ERROR; every other path returns OK.
     */
    public Monitor.Status reportPlaybackProgress(
            long currentTimeMs,
            long timeMs,
            long expectedPlayTime,
            boolean isPlaying,
            long indicatedAudioRate,
            long observedAudioRate,
            long indicatedVideoRate,
            long observedVideoRate,
            Monitor.StreamType streamType,
            long nominal,
            long observed,
            long offset
    ) {
        if (!ValidationUtils.isValidPlaybackStats(expectedPlayTime, indicatedAudioRate, observedAudioRate, indicatedVideoRate, observedVideoRate, streamType, nominal, observed)) {
            EventLog.logWrongParams(
                    EventLog.getCallerNameSnakeCase(),
                    "timeMs:" + timeMs,
                    "expectedPlayTime:" + expectedPlayTime,
                    "isPlaying:" + isPlaying,
                    "indicatedAudioRate:" + indicatedAudioRate,
                    "observedAudioRate:" + observedAudioRate,
                    "indicatedVideoRate:" + indicatedVideoRate,
                    "observedVideoRate:" + observedVideoRate,
                    "streamType:" + streamType,
                    "nominal:" + nominal,
                    "observed:" + observed,
                    "offset:" + offset
            );
            return Monitor.Status.ERROR;
        }
        // Example: with a period of 1000 and lastProgressMs 5000, a sample at 5600 is dropped with
        // OK and changes nothing. The next stall compare therefore still uses the position from
        // the 5000 sample.
        if (currentTimeMs - this.lastProgressMs < this.session.config.getLong("stall_sampling_period")) {
            EventLog.logEvent(this.context, this.session.config, "Event playback_progress skipped: by STALL_SAMPLING_PERIOD");
            return Monitor.Status.OK;
        }

        // Values are clamped to the unsigned-int range before they reach the Rate accumulators.
        expectedPlayTime = MonitorUtils.clampUnsignedInt(expectedPlayTime);
        indicatedAudioRate = MonitorUtils.clampUnsignedInt(indicatedAudioRate);
        observedAudioRate = MonitorUtils.clampUnsignedInt(observedAudioRate);
        indicatedVideoRate = MonitorUtils.clampUnsignedInt(indicatedVideoRate);
        observedVideoRate = MonitorUtils.clampUnsignedInt(observedVideoRate);
        nominal = MonitorUtils.clampUnsignedInt(nominal);
        observed = MonitorUtils.clampUnsignedInt(observed);
        // Samples that are not playing, or arrive before start, return without updating
        // lastProgressMs. So they do not move the throttle window.
        if (!isPlaying || !this.started) {
            return Monitor.Status.OK;
        }

        // True when the position has not changed since the last accepted sample and no pause is
        // open.
        Boolean timeHasNot = this.pauseStartTime == 0L && this.lastTimeMs == timeMs;
        // Opens a stall: stallTracker.pendingUnderrun records when it began, and event 187 carries
        // the stuck position. A settle window blocks both the opening and the closing of a stall.
        if (timeHasNot && !this.stalledNow && !this.settling) {
            this.stalledNow = true;
            this.session.stallTracker.pendingUnderrun = currentTimeMs;
            EventLog.logInfo(
                    this.context,
                    this.session.config,
                    "Event add: playback_progress [stalled]",
                    new String[]{
                            "time_ms=" + timeMs,
                            "expected_play_time=" + expectedPlayTime,
                            "is_playing=" + isPlaying
                    }
            );
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 187, new long[]{timeMs}, this.session.getMediaSnapshot(), offset));

        } else if (!timeHasNot && this.stalledNow && !this.settling) {
            this.stalledNow = false;
            this.totalPauseTime = currentTimeMs - this.session.stallTracker.pendingUnderrun + this.totalPauseTime;
            new StringBuilder("[pause] added to timeInPause ").append(currentTimeMs - this.session.stallTracker.pendingUnderrun).toString();
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 188, new long[]{timeMs, currentTimeMs - this.session.stallTracker.pendingUnderrun}, this.session.getMediaSnapshot(), offset));
            this.session.stallTracker.pendingUnderrun = 0L;
            this.pauseStart = 0L;
        } else if (!timeHasNot && !this.stalledNow) {
            this.pauseStart = currentTimeMs;
        }

        // The rates take every accepted sample, whether stalled or not.
        this.indicatedAudioRate.addNewRate(indicatedAudioRate);
        this.observedAudioRate.addNewRate(observedAudioRate);
        this.indicatedVideoRate.addNewRate(indicatedVideoRate);
        this.observedVideoRate.addNewRate(observedVideoRate);
        this.nominalRate.addNewRate(nominal);
        this.observedNominalRate.addNewRate(observed);
        // Runs before lastTimeMs is updated, so the drift check sees the previous position.
        this.checkPlaybackDrift(currentTimeMs, timeMs);
        this.lastTimeMs = timeMs;
        this.lastProgressMs = currentTimeMs;
        this.lastEventMs = currentTimeMs;
        return Monitor.Status.OK;
    }

    /**
     * Validates, closes any running request, resets per-request state on the session, stores the
     * new media description, then hands off to reportRequestEvents for the events. On invalid
     * input it returns ERROR and leaves all state unchanged.
     */
    public Monitor.Status startPlaybackRequest(
        long id,
        Monitor.IdentifiedType identifiedType,
        String identifier,
        Monitor.DeliveryType deliveryType,
        Monitor.MediaType mediaType,
        Monitor.StreamType streamType,
        Monitor.StartCause cause,
        String reference,
        String consumptionMethod,
        Map<String, String> metadata,
        Map<String, String> serverMetadata,
        long relViewableMs)
    {
        // Validate inputs
        if (!ValidationUtils.isValidMediaStart(identifiedType, identifier, deliveryType, mediaType, streamType, cause, metadata)) {
            EventLog.logWrongParams(
                    EventLog.getCallerNameSnakeCase(),
                    "identifiedType:" + identifiedType,
                    "identifier:" + identifier,
                    "method:" + deliveryType,
                    "mediaType:" + mediaType,
                    "streamType:" + streamType,
                    "startCause:" + cause
            );
            return Monitor.Status.ERROR;
        }

        // If already playing something, report as stopped
        if (this.requestActive) {
            // The previous request is closed at its last known position. Stopping clears started,
            // so the slow-start check below then passes.
            this.reportPlaybackStopped(id, this.lastTimeMs, Monitor.EndCause.TERMINATED_BY_START, relViewableMs);
        }

        setPlaybackActive(true);
        // Example: id 50000 and relViewableMs 2000 give 48000. Startup times are later measured
        // from this value.
        this.requestOffset = id - relViewableMs;
        // Slow-start detection only starts when no playback is running.
        if (!this.started) {
            this.session.stallTracker.startSlowStart();
        }

        this.contentUrl = "UNKNOWN";

        // Stall and error counters restart for each request, so totals sent at stop cover only
        // this request.
        this.session.stallTracker.noServiceSent = false;
        this.session.stallTracker.lastSeenCount = 0L;
        this.session.stallTracker.windowFrames = 0;
        this.session.stallTracker.totalErrors = 0;
        this.session.stallTracker.errorCount = 0;
        this.session.stallTracker.burstCount = 0;

        // Fresh metadata tables are installed before the server metadata is submitted.
        this.session.metadataManager.metadata = new Hashtable<>();
        this.session.metadataManager.serverMetadata = new Hashtable<>();
        EventLog.logInfo(context, session.config, "Event add: playback_request", new String[]{""});

        this.session.baseTime = relViewableMs;
        this.startCause = cause;
        this.streamType = streamType;
        this.media = mediaType;
        this.delivery = deliveryType;
        // Must run after delivery is set, because setIdentifiedSource checks for FILE delivery
        // when choosing the content id.
        this.setIdentifiedSource(identifier, identifiedType);
        streamType.ordinal();
        this.lastEvent = null;

        // Server metadata is submitted here, and the caller's metadata inside reportRequestEvents,
        // both tagged with the new media type.
        this.session.metadataManager.submitMetadata(serverMetadata, mediaType);
        return this.reportRequestEvents(id, relViewableMs, identifiedType, identifier, reference, consumptionMethod, metadata);
    }

    /**
     * The size is validated and passed through MonitorUtils.clampUnsignedInt, but it is only sent once playback
     * has started. Otherwise this returns ERROR.
     */
    public Monitor.Status reportPlaybackSize(long timeMs, long width, long height, long relViewableMs) {
        if (!ValidationUtils.isValidRange(width, height)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "timeMs:" + timeMs, "playbackWidth:" + width, "playbackHeight:" + height);
            return Monitor.Status.ERROR;
        } else {
            width = MonitorUtils.clampUnsignedInt(width);
            height = MonitorUtils.clampUnsignedInt(height);
            Monitor.Status status = Monitor.Status.ERROR;
            if (this.started) {
                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 129, new long[]{0L, width, height}, this.session.getMediaSnapshot(), relViewableMs));
                this.lastTimeMs = timeMs;
                status = Monitor.Status.OK;
            }
            return status;
        }
    }

    /**
     * Marks playback as started. It either reports the startup time (first start of a request) or
     * a resume gap, then sends the current position and resets the per-start counters. It always
     * returns OK.
     */
    public final Monitor.Status reportPlaybackStarted(long currentTimeMs, long timeMs, long offset) {
        this.setPlaybackActive(true);
        this.startPlaybackSettleTimer();
        this.session.startSession();
        EventLog.logInfo(this.context, this.session.config, "Event add: playback_started", new String[]{"time_ms=" + timeMs, "start_cause=" + this.startCause});
        PlaybackErrorTracker stallTracker = this.session.stallTracker;
        // An armed slow-start timer means no startup has been reported for this request yet.
        if (stallTracker.slowStartActive) {
            stallTracker.cancelSlowStart();
            long firstFrameTime = Math.max(this.audioStartTime, this.videoStartTime);
            long startupTime = firstFrameTime - this.requestOffset;
            long eventTime = firstFrameTime + 1L;
            if (this.media != null) {
                SendEvent event;
                switch (this.media.ordinal()) {
                    case 2:
                        event = EventsFactory.createEvent(this.context, this.session.config, 254, eventTime, new long[]{startupTime, 0L, 0L, this.startCause.getValue()}, this.session.getMediaSnapshot(), 0L);
                        break;
                    case 3:
                    case 5:
                        event = EventsFactory.createEvent(this.context, this.session.config, 307, eventTime, new long[]{startupTime, 0L, 0L, this.startCause.getValue()}, this.session.getMediaSnapshot(), 0L);
                        break;
                    default:
                        event = EventsFactory.createEvent(this.context, this.session.config, 162, eventTime, new long[]{startupTime, 0L, 0L, this.startCause.getValue()}, this.session.getMediaSnapshot(), 0L);
                        break;
                }
                EventDispatcher.getInstance().sendEvent(event);
            }
        } else {
            // Without slow start, the gap from stallTracker.lastEventTime to the later first-frame
            // time goes out as a progress event, and that mark is then cleared.
            long pausedTime = stallTracker.lastEventTime;
            this.reportProgressEvent(currentTimeMs, Math.max(this.audioStartTime - pausedTime, this.videoStartTime - pausedTime));
            this.session.stallTracker.noServiceSent = false;
            this.session.stallTracker.lastEventTime = 0L;
        }
        // Sends the position as event 551 unless it equals lastRate.
        this.reportPlaybackRate(currentTimeMs, timeMs);
        this.lastTimeMs = timeMs;
        this.hasPlayed = true;
        this.session.stallTracker.pendingUnderrun = 0L;
        this.session.stallTracker.lastErrorGap = Long.MIN_VALUE;
        this.lastEventMs = currentTimeMs;
        // Played time at stop is measured from here, so the offset moves the start back to when
        // the frame appeared.
        this.lastStartOffset = currentTimeMs - offset;
        this.totalPauseTime = 0L;
        this.started = true;
        // The ready flags are cleared so the next start needs fresh readiness from both streams.
        this.audioReady = false;
        this.videoReady = false;
        return Monitor.Status.OK;
    }

    /**
     * Sends language event 128, size event 127 and the startup event all at currentTimeMs. Startup
     * is measured as currentTimeMs minus requestOffset. Unlike reportPlaybackStarted, it starts no
     * settle timer or session and sends no rate event.
     */
    @Deprecated
    public Monitor.Status reportPlaybackStartWithSize(long currentTimeMs, long timeMs, Monitor.StartCause startCause, int playbackWidth, int playbackHeight, String audioLanguage) {
        if (!ValidationUtils.isValidStartCause(startCause, playbackWidth, playbackHeight)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "timeMs:" + timeMs, "startCause:" + startCause, "playbackHeight:" + playbackHeight, "playbackWidth:" + playbackWidth, "audioLanguage:" + audioLanguage);
            return Monitor.Status.ERROR;
        } else {
            setPlaybackActive(true);
            this.languageInfo = MonitorUtils.encodeLanguageCode(audioLanguage);
            EventLog.logInfo(this.context, this.session.config, "Event add: playback_started", new String[]{"time_ms=" + timeMs, "start_cause=" + startCause, "playback_width=" + playbackWidth, "playback_height=" + playbackHeight, "language=" + audioLanguage});
            this.session.stallTracker.cancelSlowStart();
            long val = currentTimeMs - this.requestOffset;
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 128, currentTimeMs, new long[]{val, this.languageInfo[0], this.languageInfo[1]}, this.session.getMediaSnapshot()));
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 127, currentTimeMs, new long[]{val, (long) playbackWidth, (long) playbackHeight}, this.session.getMediaSnapshot()));
            SendEvent event;
            switch (this.media.ordinal()) {
                case 2:
                    event = EventsFactory.createEvent(this.context, this.session.config, 254, currentTimeMs, new long[]{val, 0L, 0L, startCause.getValue()}, this.session.getMediaSnapshot());
                    break;
                case 3:
                case 5:
                    event = EventsFactory.createEvent(this.context, this.session.config, 307, currentTimeMs, new long[]{val, 0L, 0L, startCause.getValue()}, this.session.getMediaSnapshot());
                    break;
                default:
                    event = EventsFactory.createEvent(this.context, this.session.config, 162, currentTimeMs, new long[]{val, 0L, 0L, startCause.getValue()}, this.session.getMediaSnapshot());
                    break;
            }
            EventDispatcher.getInstance().sendEvent(event);
            this.hasPlayed = true;
            this.session.stallTracker.pendingUnderrun = 0L;
            this.session.stallTracker.lastErrorGap = Long.MIN_VALUE;
            this.lastTimeMs = timeMs;
            this.lastEventMs = currentTimeMs;
            this.lastStartOffset = currentTimeMs;
            this.totalPauseTime = 0L;
            this.started = true;
            return Monitor.Status.OK;
        }
    }

    /**
     * Accepted only while a request is active and not yet started; a valid call otherwise returns
     * ERROR. Example: currentTimeMs 50000, offset 500 and requestOffset 48000 give videoStartTime
     * 49500 and a startup value of 1500 in event 127.
     */
    public Monitor.Status reportVideoPlaybackStarted(long currentTimeMs, long timeMs, long playbackWidth, long playbackHeight, long offset) {
        if (!ValidationUtils.isValidSpan(playbackWidth, playbackHeight)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "timeMs:" + timeMs, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
            return Monitor.Status.ERROR;
        } else {
            playbackWidth = MonitorUtils.clampUnsignedInt(playbackWidth);
            playbackHeight = MonitorUtils.clampUnsignedInt(playbackHeight);
            EventLog.logInfo(this.context, this.session.config, "Event add: playback_started_video", new String[]{"time_ms=" + timeMs, "start_cause=" + this.startCause, "playback_width=" + playbackWidth, "playback_height=" + playbackHeight});
            if (this.requestActive && !this.started) {
                this.videoStartTime = currentTimeMs - offset;
                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 127, currentTimeMs, new long[]{currentTimeMs - this.requestOffset - offset, playbackWidth, playbackHeight}, this.session.getMediaSnapshot(), offset));
                this.videoReady = true;
                // shouldReportPlayback(true) starts at once for stream ordinal 1 and waits for
                // audioReady as well for ordinal 2. Ordinal 0 never starts from here. When it
                // waits, the call returns OK.
                return this.shouldReportPlayback(true) ? this.reportPlaybackStarted(currentTimeMs, timeMs, offset) : Monitor.Status.OK;
            } else {
                return Monitor.Status.ERROR;
            }
        }
    }

    /**
     * Ends the current playback: it sends played seconds and, if a start was reported, the error
     * and frame totals. Then it clears per-request state whether or not events went out. Only an
     * invalid endCause returns ERROR.
     */
    public Monitor.Status reportPlaybackStopped(long playbackRequestTimeMs, long timeMs, Monitor.EndCause endCause, long baseTimeMs) {
        if (!ValidationUtils.isValidEndCause(endCause)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "timeMs:" + timeMs, "endCause:" + endCause);
            return Monitor.Status.ERROR;
        } else {
            // All stop-time arithmetic uses this watch time, the request time minus baseTimeMs.
            long watchTimeMs = playbackRequestTimeMs - baseTimeMs;
            this.started = false;
            this.seekPending = false;
            this.session.stallTracker.resetCounters();
            PlaybackErrorTracker stallTracker = this.session.stallTracker;
            // windowFrames and totalErrors are captured here because both are zeroed at the end of
            // this method.
            int windowFrames = stallTracker.windowFrames;
            int totalErrors = stallTracker.totalErrors;
            // A pending exit task is cancelled and its errors flushed before the session ends.
            if (stallTracker.exitPending) {
                PlaybackErrorTracker.ExitErrorTask exitErrorTask = stallTracker.exitTask;
                if (exitErrorTask != null) {
                    stallTracker.cancelTask(exitErrorTask);
                }
                this.session.stallTracker.flushErrors();
            }

            this.startPlaybackSettleTimer();
            this.session.stallTracker.cancelSlowStart();
            this.session.endSession();
            if (this.requestActive && this.media != null) {
                EventLog.logInfo(this.context, this.session.config, "Event add: playback_stopped", new String[]{"time_ms=" + timeMs, "end_cause=" + endCause});
                long playedMs;
                if (this.hasPlayed) {
                    // A pause still open at stop is closed at watchTimeMs and counted as pause
                    // time.
                    if (0L < this.pauseStartTime) {
                        this.totalPauseTime = watchTimeMs - this.pauseStartTime + this.totalPauseTime;
                    }
                    // A stall still open at stop is counted from the last moving sample.
                    if (this.stalledNow && this.pauseStart != 0L) {
                        this.totalPauseTime = watchTimeMs - this.pauseStart + this.totalPauseTime;
                    }
                    // Example: watchTimeMs 60000, lastStartOffset 10000 and totalPauseTime 5000
                    // give 45000 ms, sent in seconds through MonitorUtils.millisToSeconds.
                    playedMs = watchTimeMs - this.lastStartOffset - this.totalPauseTime;
                } else {
                    playedMs = 0L;
                }

                this.pauseStartTime = 0L;
                new StringBuilder("[pause/seek] Time in pause = ").append(this.totalPauseTime).toString();
                // Per media type, the stop event goes at the request time and the error and frame
                // totals at 1 and 2 ms later: 252/255/256 for ordinal 2, 400/401/402 for ordinals
                // 3 and 5, and 161/164/165 otherwise.
                switch (this.media.ordinal()) {
                    case 2:
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 252, playbackRequestTimeMs, new long[]{MonitorUtils.millisToSeconds(playedMs), 0L, 0L, endCause.getValue()}, this.session.getMediaSnapshot(), baseTimeMs));
                        if (this.hasPlayed) {
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 255, playbackRequestTimeMs + 1L, new long[]{totalErrors}, this.session.getMediaSnapshot(), baseTimeMs));
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 256, playbackRequestTimeMs + 2L, new long[]{windowFrames}, this.session.getMediaSnapshot(), baseTimeMs));
                        }
                        break;
                    case 3:
                    case 5:
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 400, playbackRequestTimeMs, new long[]{MonitorUtils.millisToSeconds(playedMs), 0L, 0L, endCause.getValue()}, this.session.getMediaSnapshot(), baseTimeMs));
                        if (this.hasPlayed) {
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 401, playbackRequestTimeMs + 1L, new long[]{totalErrors}, this.session.getMediaSnapshot(), baseTimeMs));
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 402, playbackRequestTimeMs + 2L, new long[]{windowFrames}, this.session.getMediaSnapshot(), baseTimeMs));
                        }
                        break;
                    default:
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 161, playbackRequestTimeMs, new long[]{MonitorUtils.millisToSeconds(playedMs), 0L, 0L, endCause.getValue()}, this.session.getMediaSnapshot(), baseTimeMs));
                        if (this.hasPlayed) {
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 164, playbackRequestTimeMs + 1L, new long[]{totalErrors}, this.session.getMediaSnapshot(), baseTimeMs));
                            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 165, playbackRequestTimeMs + 2L, new long[]{windowFrames}, this.session.getMediaSnapshot(), baseTimeMs));
                        }
                        break;
                }

                // The final position goes out as event 551 if it changed.
                this.reportPlaybackRate(playbackRequestTimeMs, timeMs);
                this.lastTimeMs = timeMs;
            } else {
                EventLog.logEvent(this.context, this.session.config, "Event playback_stopped skipped: playback request was not called");
            }

            // This cleanup runs even when the stop events were skipped for lack of a request.
            this.stalledNow = false;
            this.hasPlayed = false;
            this.session.stallTracker.pendingUnderrun = 0L;
            this.playbackSpeed = 1.0F;
            this.lastEventMs = playbackRequestTimeMs;
            this.setPlaybackActive(false);
            this.session.stallTracker.lastEventTime = 0L;
            this.session.stallTracker.totalErrors = 0;
            this.session.stallTracker.windowFrames = 0;
            this.pauseStart = 0L;
            this.contentUrl = null;
            this.rateChangeTime = 0L;
            this.indicatedAudioRate.clear();
            this.observedAudioRate.clear();
            this.indicatedVideoRate.clear();
            this.observedVideoRate.clear();
            this.nominalRate.clear();
            this.observedNominalRate.clear();
            this.session.releaseStreamHandle();
            return Monitor.Status.OK;
        }
    }

    /**
     * Restores the declared defaults, except that lastTimeMs becomes -1. The Rate objects are
     * replaced rather than cleared, and any pending SettleTask is removed so it cannot clear
     * settling later.
     */
    public void reset() {
        this.media = Monitor.MediaType.UNKNOWN;
        this.startCause = Monitor.StartCause.UNKNOWN;
        this.streamType = Monitor.StreamType.AUDIO;
        this.contentId = -2L;
        this.identifier = "UNKNOWN";
        this.identifiedType = Monitor.IdentifiedType.UNKNOWN;
        this.contentUrl = "UNKNOWN";
        this.delivery = Monitor.DeliveryType.UNKNOWN;
        this.requestOffset = 0L;
        this.lastTimeMs = -1L;
        this.lastUnderrunMs = 0L;
        this.playbackSpeed = 1.0F;
        this.lastEventMs = 0L;
        this.lastProgressMs = 0L;
        this.pauseStartTime = 0L;
        this.totalPauseTime = 0L;
        this.languageInfo = new long[]{0L, 0L};
        this.started = false;
        this.stalledNow = false;
        this.seekPending = false;
        this.audioReady = false;
        this.videoReady = false;
        this.seeking = false;
        this.rebuffering = false;
        this.audioStartTime = 0L;
        this.videoStartTime = 0L;
        this.lastStartOffset = 0L;
        this.pauseStart = 0L;
        this.errorCount = 0;
        this.indicatedAudioRate = new Rate();
        this.observedAudioRate = new Rate();
        this.indicatedVideoRate = new Rate();
        this.observedVideoRate = new Rate();
        this.nominalRate = new Rate();
        this.observedNominalRate = new Rate();
        this.lastIdentifier = null;
        this.lastEvent = null;
        this.hasPlayed = false;
        this.setPlaybackActive(false);
        this.settling = false;
        if (this.settleTask != null) {
            this.settleHandler.removeCallbacks(this.settleTask);
        }

        this.settling = false;
    }

    /**
     * Starts a dedicated HandlerThread at construction. settleHandler posts to its looper, and
     * SettleTask runs there.
     */
    public PlaybackTracker(Context context, StreamMonitor session) {
        this.context = context;
        this.session = session;
        HandlerThread settleHandlerThread = new HandlerThread("SettleHandlerThread");
        settleHandlerThread.start();
        this.settleHandler = new Handler(settleHandlerThread.getLooper());
    }

    public static String getLogTag() {
        return "a0";
    }

    /**
     * Invalid arguments return ERROR. Otherwise it returns OK whether the error is forwarded to
     * stallTracker or dropped.
     */
    public Monitor.Status reportPlaybackError(int reason, Monitor.StreamType streamType, Monitor.PlaybackErrorType playbackErrorType, int count, long offset) {
        boolean valid = ValidationUtils.isValidPlaybackError(streamType, playbackErrorType, count);
        if (!valid) {
            EventLog.logWrongParams(
                    EventLog.getCallerNameSnakeCase(),
                    "reason:" + reason,
                    "streamType:" + streamType,
                    "playbackErrorType:" + playbackErrorType,
                    "count:" + count,
                    "offset:" + offset
            );
            return Monitor.Status.ERROR;
        }

        // errors are not tracked while paused or while playback is settling
        if (this.pauseStartTime == 0L && !this.settling) {
            this.session.stallTracker.reportPlaybackError(reason, streamType, playbackErrorType, count, offset);
        }
        return Monitor.Status.OK;
    }

    /**
     * The metadata is tagged with the current media type, and the metadata manager's status is
     * returned as is.
     */
    public Monitor.Status reportMetadata(long relativeTimeMs, Map<String, String> metadata) {
        if (!ValidationUtils.isValidMetadata(metadata)) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), "timeMs:" + relativeTimeMs, "metadata: null");
            return Monitor.Status.ERROR;
        } else {
            return this.session.metadataManager.submitMetadata(metadata, this.media);
        }
    }

    public void setContentId(long contentId) {
        String logMessage = "[content_id] setContentId(long) called with value " + contentId;
        this.contentId = contentId;
    }

    /**
     * Example: position 125430 goes out as 125 seconds and 430 ms. It only sends when the position
     * differs from lastRate, and it records the wall time for the drift check.
     */
    public final void reportPlaybackRate(long reqTimeMs, long playTimeMs) {
        if (this.lastRate != playTimeMs) {
            long seconds = playTimeMs / 1000L;
            long remainder = playTimeMs % 1000L;
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 551, new long[]{seconds, remainder}, this.session.getMediaSnapshot()));
            this.lastRate = playTimeMs;
            this.rateChangeTime = reqTimeMs;
        }

    }

    /**
     * Sends the content request event. Then it stores the url under the value MonitorUtils.fnv1aHash gives
     * for it, using key 2.
     */
    public final void reportContentRequest(String url, long base) {
        long contentId = MonitorUtils.fnv1aHash(url);
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 125, new long[]{contentId}, this.session.getMediaSnapshot(), base));
        DebugSender.storeHashedValue(this.context, 2, contentId, url);
    }

    /**
     * Records the identifier and hashes it. When assets_user_id is set, it writes the identifier
     * once to the profile under that hash. URL and REFERENCE types also set contentId; every other
     * type leaves it unchanged.
     */
    public void setIdentifiedSource(String source, Monitor.IdentifiedType sourceType) {
        this.identifier = source;
        this.identifiedType = sourceType;
        this.lastIdentifier = source;
        long identifierHash = MonitorUtils.fnv1aHash(source);
        String userId = this.session.config.getString("assets_user_id");
        if (!TextUtils.isEmpty(userId)) {
            this.session.profile.setProfile(String.valueOf(identifierHash), source, Monitor.ProfileSetType.WRITE_ONCE, Monitor.ProfileDataType.STRING, Monitor.ProfilePrivacyType.PRIVATE, userId);
        }

        if (sourceType == Monitor.IdentifiedType.URL) {
            this.contentUrl = source;
            // For FILE delivery the id still comes out as identifierHash: setContentSource hashes
            // the same string, or falls back to identifierHash for a local path.
            if (Monitor.DeliveryType.FILE == this.delivery) {
                this.setContentSource(this.contentUrl, identifierHash);
                return;
            }
        } else if (sourceType != Monitor.IdentifiedType.REFERENCE) {
            return;
        }

        this.setContentId(identifierHash);
    }

    /**
     * Stream ordinal 0 reports when not preparing, ordinal 1 when preparing, and ordinal 2 only
     * once both streams are ready. A null stream type or any other ordinal gives false.
     */
    public final boolean shouldReportPlayback(boolean preparing) {
        if (this.streamType != null) {
            switch (this.streamType.ordinal()) {
                case 0:
                    return !preparing;
                case 1:
                    return preparing;
                case 2:
                    return this.audioReady && this.videoReady;
            }
        }

        return false;
    }

    public void setPlaybackActive(boolean active) {
        if (this.requestActive != active) {
            this.requestActive = active;
        }

    }

    // A position change by the user: the next rate report goes out even at the same position.
    public final void markPlaybackChange() {
        this.lastRate = -1L;
    }

    // Closes an open stall once both streams are ready again (188: position, stall length).
    public final void recordStallEnd(long currentTimeMs, long delay) {
        // Unlike the close in reportPlaybackProgress, this ignores settling and reports lastTimeMs
        // as the position.
        if (this.stalledNow) {
            this.stalledNow = false;
            // Example: pendingUnderrun 20000 and currentTimeMs 23500 make a 3500 ms stall, which
            // is added to totalPauseTime.
            long stallMs = currentTimeMs - this.session.stallTracker.pendingUnderrun;
            this.totalPauseTime = stallMs + this.totalPauseTime;
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 188, new long[]{this.lastTimeMs, stallMs}, this.session.getMediaSnapshot(), delay));
            this.session.stallTracker.pendingUnderrun = 0L;
        }
    }

    // Frames the renderer dropped count with the playback errors of the flush window.
    public Monitor.Status reportRenderStats(long currentTimeMs, long renderedFrames, int droppedFrames, int skippedFrames, long offset) {
        // Before start it returns ERROR and counts nothing.
        if (!this.started) {
            return Monitor.Status.ERROR;
        }
        // Dropped and skipped frames are summed into windowFrames. Stop sends that total and then
        // zeroes it.
        this.session.stallTracker.windowFrames += droppedFrames + skippedFrames;
        return Monitor.Status.OK;
    }

    /**
     * Sends the time after resume as audio event 292. It has no started or request check.
     */
    public final void reportAudioRestored(long timeAfterResume, long base) {
        EventLog.logInfo(this.context, this.session.config, "Event add: audio_restored", new String[]{"time_after_resume=" + timeAfterResume});
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 292, new long[]{timeAfterResume}, this.session.getMediaSnapshot(), base));
    }

    /**
     * Sends the time after resume as video event 291. Like the audio variant, it runs without any
     * state check.
     */
    public final void reportVideoRestored(long timeAfterResume, long base) {
        EventLog.logInfo(this.context, this.session.config, "Event add: video_restored", new String[]{"time_after_resume=" + timeAfterResume});
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(this.context, this.session.config, 291, new long[]{timeAfterResume}, this.session.getMediaSnapshot(), base));
    }

    /**
     * Posted once per settle window by startPlaybackSettleTimer. When it runs, clearing settling
     * lets stall detection and error forwarding resume.
     */
    public class SettleTask implements Runnable {
        private SettleTask() {
        }

        @Override
        public void run() {
            PlaybackTracker.getLogTag();
            PlaybackTracker.this.settling = false;
        }
    }
}
