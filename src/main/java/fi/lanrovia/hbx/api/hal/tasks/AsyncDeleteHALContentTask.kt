/*
 * Issues a DELETE for the href of each given link in turn on the worker thread. taskRR and
 * lastResponseCode are overwritten on each pass, so afterwards they describe the last link only.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.hal.HalReader

/**
 * Deletes the resources behind the given links.
 */
class AsyncDeleteHALContentTask(context: Context, taskID: Int) : AsyncHALContentTaskBase<Link>(context, taskID) {
    override fun doInBackground(vararg params: Link): Void? {
        super.doInBackground(*params)
        mHalReader = HalReader(context, "xrtv")
        for (link in params) {
            taskRR = mHalReader.getHal(HalReader.RequestMethod.DELETE, link.href)
            lastResponseCode = mHalReader.responseCode
        }
        return null
    }
}
