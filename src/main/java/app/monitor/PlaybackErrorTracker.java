/*
 * Tracks playback errors for one stream and turns them into dispatched events. reportPlaybackError
 * groups errors into seconds of elapsed time since the playback start offset, and posts one 396
 * event at the end of each such second. Meanwhile a delayed entry task may move the tracker into
 * an error state. In that state enterErrorState sends a 397 summary and arms a repeating continue
 * task for further 397s, plus an exit task whose 398 summary ends the state. All error timers
 * share one Handler thread and update counters under the instance lock. A separate Timer drives
 * slow-start detection, which sends 253, 391 or 163, then 294.
 */
package app.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.util.DebugLog;
import com.lannebex.vdc.EventsFactory;
import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.SendEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Сессионный модуль ошибок воспроизведения: событие 396 playback_error, сводки 397/398
 * по таймерам и события медленного старта (253/391/163, затем 294).
 * Таймеры ошибок выполняются на собственном HandlerThread.
 */
public final class PlaybackErrorTracker {
    public Context context;
    public StreamMonitor session;

    public PlaybackErrorTracker(Context context, StreamMonitor session) {
        this.context = context;
        this.session = session;

        // Each tracker gets its own looper thread, so the posted entry, exit, continue and
        // per-second tasks run one at a time on it, off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("ErrorHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // ---------- playback error reporting ----------
    // Emits one of these events:
    //   - 396 (playback_error)  : errors of one second, sent at the end of that second
    //   - 397                   : summary sent on entry and by the continue timer
    //   - 398                   : summary sent by the exit timer
    public EntryErrorTask entryTask;
    public ExitErrorTask exitTask;
    public ContinueErrorTask continueTask;
    /**
     * Elapsed time of the error that opened the current second; MIN_VALUE puts the first error
     * into a new second, since MIN_VALUE / 1000 matches no real elapsed second.
     */
    public long lastErrorGap = Long.MIN_VALUE;
    public int errorCount = 0; // errors since the last summary
    public int burstCount = 0; // error seconds since the last summary
    public int droppedFrames = 0; // errors within the current second
    /**
     * Grows by every reported count and is not lowered in this class; resetCounters clears
     * totalErrors only while it is still 0.
     */
    public int windowFrames = 0;
    /**
     * Counts distinct error seconds, incremented together with burstCount.
     */
    public int totalErrors = 0;
    public long lastErrorValue = 0L; // value of the last reported error
    public long pendingUnderrun = 0L;
    public long lastSeenCount = 0L;
    public Handler handler;
    public Timer slowStartTimer;
    /**
     * True from arming the slow-start timer until it fires or is cancelled.
     */
    public boolean slowStartActive = false;
    /**
     * Set once slow-start fires; from then on reportPlaybackError only logs and returns.
     */
    public boolean noServiceSent = false;
    public long lastSlowStartTime = 0L;
    public long lastEventTime;
    /**
     * True between posting an entry task and its run; errors in between only mark that task
     * pending.
     */
    public boolean entryScheduled = false;
    /**
     * True while in the error state (set by enterErrorState and each continue run) until
     * flushErrors; errors then postpone the exit instead of posting a 396.
     */
    public boolean exitPending = false;

    /**
     * Reports a playback error. Errors within one second are summed and sent as one 396 event
     * at the end of that second; once the error state is entered, the exit timer is rescheduled instead.
     */
    public synchronized void reportPlaybackError(final int reason, final Monitor.StreamType streamType,
                                    final Monitor.PlaybackErrorType errorType, int count, final long value) {
        long currentTimeMillis = System.currentTimeMillis();
        if (!noServiceSent) {
            EventLog.logInfo(context, session.config, "Event add: playback_error",
                    new String[]{"reason=" + reason + " PlaybackErrorType=" + errorType});
            // Outside the error state, the first error posts an entry task after delay_error_entry
            // and later errors mark it pending; enterErrorState acts only on a pending task, so it
            // needs a second error within that delay. A pending flag still set on the previous
            // task carries over to the new one.
            if (!exitPending) {
                if (!entryScheduled) {
                    EntryErrorTask previous = entryTask;
                    boolean wasPending = previous != null ? previous.pending : false;
                    cancelTask(entryTask);
                    entryTask = new EntryErrorTask();
                    if (wasPending) {
                        entryTask.arm();
                    }
                    long delay = session.config.getLong("delay_error_entry");
                    handler.postDelayed(entryTask, delay);
                    String message = "EntryErrors: scheduled (" + delay + ")";
                    entryScheduled = true;
                } else {
                    EntryErrorTask current = entryTask;
                    if (current != null) {
                        current.pending = true;
                    }
                }
            }
            PlaybackTracker pbState = session.playbackState;
            pbState.streamType = streamType;
            errorCount += count;
            windowFrames += count;
            lastErrorValue = value;
            // Example: lastErrorGap 2300 and an error at elapsed 2950 share second 2, so its count
            // is only added to droppedFrames; an error at 3100 opens second 3, with
            // untilNextSecond = 1000 − 100 = 900, so its 396 fires at elapsed 4000.
            long elapsed = currentTimeMillis - pbState.lastStartOffset;
            boolean sameSecond = elapsed / 1000L == lastErrorGap / 1000L;
            long untilNextSecond = 1000L - elapsed % 1000L;
            if (sameSecond) {
                // In the error state a same-second error skips the 396 bookkeeping and falls
                // through to scheduleExit.
                if (!exitPending) {
                    droppedFrames += count;
                    return;
                }
            } else {
                // A new second counts once in burstCount and totalErrors, however many errors it
                // later holds.
                lastErrorGap = elapsed;
                burstCount++;
                totalErrors++;
                resetCounters();
                if (!exitPending) {
                    // droppedFrames restarts at this error's count; the runnable reads it under
                    // the lock when the second ends, so same-second additions are included.
                    droppedFrames = count;
                    String message = "single error post delayed " + untilNextSecond;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Takes the tracker lock because it runs on the handler thread while
                            // reportPlaybackError may be adding to droppedFrames.
                            synchronized (PlaybackErrorTracker.this) {
                            logTag();
                            int errors = droppedFrames;
                            if (!session.playbackState.settling) {
                                // The 396 carries reason, 1, the summed errors of the second and
                                // the error type value, or 0 for a null type; while settling
                                // nothing is sent but droppedFrames is still reset.
                                long code = errorType != null ? errorType.getValue() : 0L;
                                SendEvent event = EventsFactory.createEvent(context, session.config, 396,
                                        new long[]{reason, 1L, errors, code}, session.getMediaSnapshot(), value);
                                // streamType must not be null, because its ordinal is read inside
                                // the callback. Ordinals 0, 1 and 2 set detailType to 128, 129 and 130; any
                                // other ordinal leaves detailType unset.
                                int ordinal = streamType.ordinal();
                                if (ordinal == 0) {
                                    event.detailType = 128L;
                                } else if (ordinal == 1) {
                                    event.detailType = 129L;
                                } else if (ordinal == 2) {
                                    event.detailType = 130L;
                                }
                                EventDispatcher.getInstance().sendEvent(event);
                            }
                            droppedFrames = 0;
                            }
                        }
                    }, untilNextSecond);
                    return;
                }
            }
            // Reached only in the error state: each such error moves the 398 exit to
            // delay_error_exit from now.
            scheduleExit();
        } else {
            EventLog.logInfo(context, session.config, "Event playback_error skipped: no_service event was sent");
        }
    }

    /** 398: sends the summary, then stops the continue timer and leaves the error state. */
    public synchronized void flushErrors() {
        // Runs resetCounters first, so burstCount drops to 0 when no errors were counted since the
        // last summary.
        resetCounters();
        int burst = burstCount;
        int errors = errorCount;
        long value = lastErrorValue;
        // Counters are cleared only when the 398 is sent, but the continue task is cancelled and
        // the error state left either way.
        if (!session.playbackState.settling) {
            EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 398,
                    new long[]{0L, burst, errors},
                    session.getMediaSnapshot(), value));
            burstCount = 0;
            errorCount = 0;
        }
        cancelTask(continueTask);
        exitPending = false;
    }

    /** Log tag of this tracker. */
    public static String logTag() {
        return "x";
    }

    /** Cancels the pending exit task. */
    public void cancelExit() {
        if (exitTask != null) {
            cancelTask(exitTask);
        }
    }

    /** 397: sends the error summary unless the playback state is settling. */
    public final void sendErrorSummary(int burst, int errors, long value) {
        // While settling, counters are kept, so their counts roll into the next summary that is
        // sent.
        if (session.playbackState.settling) {
            return;
        }
        // Parameters are 0, burst and errors, with the last error value as the event value.
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, session.config, 397,
                        new long[]{0L, burst, errors},
                        session.getMediaSnapshot(), value));
        burstCount = 0;
        errorCount = 0;
    }

    /** Removes a scheduled task from the handler. */
    public final void cancelTask(Runnable task) {
        if (task != null) {
            DebugLog.start("Errors: ").append(task.getClass().getSimpleName()).append(" CANCELLED").toString();
            handler.removeCallbacks(task);
        }
    }

    /** Enters the error state: sends an empty summary and schedules the exit and continue timers. */
    public final synchronized void enterErrorState(boolean was) {
        // was is the entry task's pending flag; without a second error during the entry delay, or
        // while settling, the state is not entered.
        if (was && !session.playbackState.settling) {
            burstCount = 0;
            errorCount = 0;
            // Entry always reports 0 bursts and 0 errors, with only the last error value filled
            // in.
            sendErrorSummary(0, 0, lastErrorValue);
            scheduleExit();
            scheduleContinue();
            exitPending = true;
        }
    }

    /** Clears burstCount when there are no errors and totalErrors when windowFrames is 0. */
    public void resetCounters() {
        // Example: just after a summary errorCount is 0, so a new second starts burstCount from 0
        // before incrementing it.
        if (errorCount == 0) {
            burstCount = 0;
        }
        if (windowFrames == 0) {
            totalErrors = 0;
        }
    }

    public final void scheduleContinue() {
        // ContinueErrorTask calls this again each time it runs, so 397 summaries repeat every
        // delay_error_continue until flushErrors cancels the task.
        cancelTask(continueTask);
        continueTask = new ContinueErrorTask();
        long delay = session.config.getLong("delay_error_continue");
        handler.postDelayed(continueTask, delay);
        String message = "ContinueError: scheduled (" + delay + ")";
    }

    public final void scheduleExit() {
        // Cancelling the previous exit task before posting keeps at most one exit queued, so
        // repeated errors push the 398 back rather than stacking exits.
        cancelTask(exitTask);
        exitTask = new ExitErrorTask();
        long delay = session.config.getLong("delay_error_exit");
        handler.postDelayed(exitTask, delay);
        String message = "ExitErrors: scheduled (" + delay + ")";
    }

    /** Start slow-start detection: arms a one-shot timer waiting for the first frames. */
    public void startSlowStart() {
        cancelSlowStart();
        long delay = session.config.getLong("delay_slow_start");
        // A configured delay of 0 or less turns slow-start detection off and leaves
        // slowStartActive false.
        if (0L < delay) {
            slowStartActive = true;
            slowStartTimer = new Timer();
            slowStartTimer.schedule(new SlowStartTimerTask(), delay);
        }
    }

    /** Cancels the slow-start timer. */
    public void cancelSlowStart() {
        slowStartActive = false;
        Timer timer = slowStartTimer;
        if (timer != null) {
            timer.cancel();
            slowStartTimer.purge();
        }
    }

    public class EntryErrorTask implements Runnable {
        public boolean pending = false;

        @Override
        public void run() {
            logTag();
            // Cleared before entering, so after this run the next error outside the error state
            // schedules a fresh entry task.
            entryScheduled = false;
            enterErrorState(pending);
            pending = false;
        }

        public void arm() {
            logTag();
            pending = true;
        }
    }

    public class ExitErrorTask implements Runnable {

        @Override
        public void run() {
            logTag();
            flushErrors();
        }
    }

    public class ContinueErrorTask implements Runnable {

        @Override
        public void run() {
            logTag();
            // run itself is not synchronized, so it locks the tracker to read counters and re-arm
            // itself consistently with reportPlaybackError.
            synchronized (PlaybackErrorTracker.this) {
                resetCounters();
                sendErrorSummary(burstCount, errorCount, lastErrorValue);
                scheduleContinue();
                exitPending = true;
            }
        }
    }

    public class SlowStartTimerTask extends TimerTask {

        @Override
        public void run() {
            PlaybackTracker pbState;
            // Runs on the Timer's own thread, not the handler, and without the tracker lock.
            slowStartActive = false;
            pbState = session.playbackState;
            // Fires only when nothing has played yet, no slow-start event has been sent, and a
            // media type is known.
            if (!pbState.hasPlayed && !noServiceSent && pbState.media != null) {
                lastSlowStartTime = System.currentTimeMillis();

                // Ordinal 2 sends 253, ordinals 3 and 5 send 391, and any other ordinal sends 163.
                switch (session.playbackState.media.ordinal()) {
                    case 2: {
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context,
                                session.config,
                                253,
                                null,
                                session.getMediaSnapshot()));

                        break;
                    }
                    case 3:
                    case 5: {
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context,
                                session.config,
                                391,
                                null,
                                session.getMediaSnapshot()));

                        break;
                    }
                    default: {
                        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context,
                                session.config,
                                163,
                                null,
                                session.getMediaSnapshot()));

                        break;
                    }
                }

                long positionTimeOnSlowStart = session.baseTime;
                // Set before 294 is sent; reportPlaybackError checks it, so playback errors after
                // this point are only logged.
                noServiceSent = true;

                EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context,
                        session.config,
                        294,
                        null,
                        session.getMediaSnapshot(),
                        positionTimeOnSlowStart));
            }

        }
    }
}
