/*
 * Sends each given form through HalReader.sendForm on the worker thread. taskRR, lastResponseCode
 * and lastErrorMessage are overwritten for every form, so after several forms they describe the
 * last one. Both constructors only pass their arguments to the base task.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm

/**
 * Sends a form (its method, content type and body) and hands the answer to the callbacks.
 */
open class PostFormAsyncHalContentTask : AsyncHALContentTaskBase<IntentForm> {
    constructor(context: Context, taskID: Int) : super(context, taskID)
    constructor(callbacks: AsyncHALContentTaskBaseCallbacks, taskID: Int) : super(callbacks, taskID)

    override fun doInBackground(vararg params: IntentForm): Void? {
        super.doInBackground(*params)
        mHalReader = HalReader(context, "xrtv")
        for (form in params) {
            taskRR = mHalReader.sendForm(form)
            lastResponseCode = mHalReader.responseCode
            // Taken from the "message" value of the error representation. It is null when there is
            // no error representation or when the value is not a String.
            lastErrorMessage = mHalReader.errorResponseRR?.getValue("message", null) as? String
        }
        return null
    }
}
