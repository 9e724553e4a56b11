package fi.lanrovia.hbx.api.mediaplayer

import android.app.Activity

/**
 * Closes the player screen once a video has played to its end.
 */
class VodFinishedRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}
