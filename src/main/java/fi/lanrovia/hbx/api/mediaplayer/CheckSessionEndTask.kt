package fi.lanrovia.hbx.api.mediaplayer

import android.app.Activity
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask

/**
 * Posts the session's extend form; the session the server answers carries the new end time.
 */
class CheckSessionEndTask(activity: Activity, taskId: Int, private val constraints: SessionConstraints,
                          host: Activity, hostTaskId: Int) : PostFormAsyncHalContentTask(activity, taskId) {

    override fun onPostExecute(result: Void?) {
        (taskRR?.getValue("end", null) as? String)?.toLongOrNull()?.let { constraints.endTime = it }
        super.onPostExecute(result)
    }
}
