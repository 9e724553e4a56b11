package fi.lanrovia.hbx.api.hal.tasks

import android.content.Intent

/**
 * Creates a playback session: the server answers 303 with the stream in Location, kept in
 * [redirectLocation]; the session resource carries the session constraints and forms.
 */
open class SessionCreateAsyncHALContentTask(callbacks: AsyncHALContentTaskBaseCallbacks, taskID: Int) : AsyncHALContentTask(callbacks, taskID) {
    var redirectLocation: String? = null
        private set

    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)
        redirectLocation = mHalReader.redirectLocation
        return null
    }

    fun populateSessionConstraints(intent: Intent) {
        taskRR?.let { HalAPI.populateSessionConstraints(it, intent) }
    }
}
