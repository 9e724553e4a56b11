/*
 * Holds the constraints of one playback session: current and furthest position, duration, end
 * time, seek rules, and the HAL forms for bookmarking, extending and expiring. The companion turns
 * a HAL representation into a Bundle, initFromBundle reads that Bundle back, and
 * setSessionConstraintBundle clears the old state first. Repeated calls to checkSessionEnd
 * reschedule a check every three minutes and post the extend form once the end is within five
 * minutes. seekLimits caps forward seeking at the furthest position reached unless skipping
 * forward is allowed.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.datastructures.forms.SessionForm
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.mediaplayer.datastructures.SeekLimits
import org.joda.time.DateTime
import org.joda.time.Period
import java.util.Timer

class SessionConstraints {
    private var task: PostFormAsyncHalContentTask? = null
    private var currentPosition = 0
    /**
     * Setting the position also raises maxPosition as a high-water mark: positions 5000, 9000 and
     * then 3000 leave maxPosition at 9000.
     */
    var position: Int
        get() = currentPosition
        set(position) {
            currentPosition = position
            if (position > maxPosition) {
                maxPosition = position
            }
        }
    var maxPosition = 0
    var mediaDuration = 0
    var endTime: Long = 0
    private var sessionEndCheckTimer: Timer? = null
    var bookmarkForm: SessionForm? = null
    var sessionExpireForm: SessionForm? = null
        private set
    var sessionExtendForm: SessionForm? = null
        private set
    var timeshifting = false

    var skipForwardAllowed = false

    // Check whether the session is about to end and needs to be extended.
    fun checkSessionEnd(activity: Activity, taskId: Int) {
        // Returns early while an earlier extend request is still running, so requests never
        // overlap.
        if (task != null && task!!.status == AsyncTask.Status.RUNNING) return
        if (sessionExtendForm != null) {
            if (sessionEndCheckTimer != null) sessionEndCheckTimer!!.cancel()
            sessionEndCheckTimer = Timer("SessionEndCheck", false)
            // Each call replaces the previous timer with a new one that runs ResetSessionExtender
            // after 180000 ms.
            sessionEndCheckTimer!!.schedule(ResetSessionExtender(this, activity, taskId), 180000L)
            // endTime is compared as epoch milliseconds. If the end is four minutes away, now plus
            // five minutes is after it and an extension is requested.
            if (DateTime.now().plusMinutes(5).isAfter(endTime)) {
                // The extension length comes from a resource in minutes and is sent as an ISO-8601
                // period, so 30 becomes PT30M.
                val duration = Period.minutes(activity.resources.getInteger(R.integer.playback_session_extend_length_minutes)).toString()
                sessionExtendForm!!.setValue(duration)
                task = CheckSessionEndTask(activity, taskId, this, activity, taskId)
                task?.let { it.execute(sessionExtendForm!!) }
            }
        }
    }

    fun clearSession() {
        if (sessionEndCheckTimer != null) {
            sessionEndCheckTimer!!.cancel()
            sessionEndCheckTimer = null
        }
        // Zeroing position through the setter does not lower maxPosition, so the next line resets
        // it explicitly.
        position = 0
        maxPosition = position
        mediaDuration = 0
        sessionExpireForm = null
        sessionExtendForm = null
        bookmarkForm = null
        if (task != null) {
            task!!.cancel(true)
            task = null
        }
    }

    val seekLimits: SeekLimits
        get() {
            // Example: with duration 60000, maxPosition 20000 and no forward skipping, the limit
            // becomes 20000 and the end is marked unreachable.
            val limits = SeekLimits(0, 0, true)
            limits.mMaxPos = mediaDuration
            // If seeking forward is NOT allowed, limit the maximum forward
            // seek position to be the furthest point reached as pause and/or
            // rewind until now.
            if (!skipForwardAllowed) {
                val seekableEnd = maxPosition.coerceAtLeast(position)
                if (seekableEnd < limits.mMaxPos) {
                    limits.mMaxIsEnd = false
                    limits.mMaxPos = seekableEnd
                }
            }
            return limits
        }

    fun initFromBundle(bundle: Bundle?) {
        sessionExtendForm = null
        sessionExpireForm = null
        bookmarkForm = null
        // With no bundle, timeshifting and forward skipping both stay true. Keys missing from a
        // bundle also default to true.
        timeshifting = true
        skipForwardAllowed = timeshifting
        if (bundle == null) return
        skipForwardAllowed = bundle.getBoolean("skipForwardAllowed", true)
        timeshifting = bundle.getBoolean("isTimeshifting", true)
        val playerPosition = bundle.getString("position", "")
        val startTime = bundle.getString("start", "0").toLong()
        // A missing end defaults to 0, which makes checkSessionEnd see the end as already near.
        endTime = bundle.getString("end", "0").toLong()
        if (Strings.isNullOrEmpty(playerPosition)) {
            currentPosition = 0
        } else {
            // The position is an ISO-8601 period: PT1M30S gives 90000 ms, backed off to 86000, and
            // values under 4 seconds clamp to 0. It is written directly, so maxPosition is not
            // raised.
            currentPosition = Period.parse(playerPosition).toStandardDuration().millis.toInt()
            // Back off 4 seconds from the stored position
            currentPosition = (currentPosition - 4000).coerceAtLeast(0)
        }
        // These keys match the relation names under which populateSessionConstraints stores each
        // form.
        bookmarkForm = bundle.getSerializable("xrtv:bookmark-form") as SessionForm?
        sessionExtendForm = bundle.getSerializable("xrtv:extend-form") as SessionForm?
        sessionExpireForm = bundle.getSerializable("xrtv:expire-form") as SessionForm?
    }

    fun setSessionConstraintBundle(bundle: Bundle?) {
        // Clearing first cancels the timer and any running extend task, so no state from the
        // previous session survives.
        clearSession()
        initFromBundle(bundle)
    }

    companion object {
        val TAG = SessionConstraints::class.java.simpleName

        /**
         * Copies String and Boolean values into the bundle under their keys and skips other types.
         * Nested maps are flattened into the same bundle recursively, so a nested key overwrites
         * an earlier key with the same name.
         */
        fun putSessionData(sessionConstraintBundle: Bundle, data: Map<*, *>) {
            for ((key1, value) in data) {
                val key = key1 as String
                if (value is String) sessionConstraintBundle.putString(key, value) else if (value is Boolean) {
                    sessionConstraintBundle.putBoolean(key, value)
                } else if (value is Map<*, *>) {
                    var _value: Map<*, *> = value
                    // Entries with non-String keys or null values are dropped before recursing,
                    // and a warning is logged.
                    val hasUnexpectedContent = _value.any { it.key !is String || it.value !is Any }
                    if (hasUnexpectedContent) {
                        Log.w("asMapOfType", "Type check failed, filtering map content")
                        val _tmp = LinkedHashMap<Any?, Any?>()
                        for ((key2, value2) in _value.entries) {
                            if (key2 is String && value2 is Any) {
                                _tmp[key2] = value2
                            }
                        }
                        _value = _tmp
                    }
                    putSessionData(sessionConstraintBundle, _value)
                }
            }
        }

        /**
         * Each embedded resource becomes a serializable SessionForm under its relation key, and
         * the plain properties are added afterwards. A null representation yields an empty Bundle.
         */
        fun populateSessionConstraints(taskRR: ReadableRepresentation?): Bundle {
            val sessionConstraintBundle = Bundle()
            if (taskRR != null) {
                for ((key1, rep1) in taskRR.resources) {
                    val key = key1 as String
                    val rep = rep1 as ReadableRepresentation
                    sessionConstraintBundle.putSerializable(key, SessionForm(rep))
                }
            }
            // A RepresentationException while reading properties is swallowed, so the forms added
            // before it are still returned.
            try {
                if (taskRR != null) {
                    putSessionData(sessionConstraintBundle, taskRR.properties)
                }
            } catch (e: RepresentationException) {
                // Ignored
            }
            return sessionConstraintBundle
        }
    }
}
