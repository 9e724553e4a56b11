package fi.lanrovia.hbx.api.mediaplayer

import android.app.Activity
import java.util.TimerTask

/**
 * Checks the session end again on the UI thread when the timer fires.
 */
class ResetSessionExtender(private val constraints: SessionConstraints, private val activity: Activity,
                           private val taskId: Int) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { constraints.checkSessionEnd(activity, taskId) }
    }
}
