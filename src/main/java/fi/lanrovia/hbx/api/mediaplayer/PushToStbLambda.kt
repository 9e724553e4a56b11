/*
 * Submits the cast intent form, with the option already chosen on it, as the push-to-device task
 * and logs the HTTP response code. It suspends until the submission completes.
 * onAsyncHALContentTaskDone launches it on a background coroutine after choosing the option.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.util.Log

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.datastructures.forms.CastIntentForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI

class PushToStbLambda(private val delegate: PlaybackStarterDelegate,
                      private val link: Link,
                      private val form: CastIntentForm,
                      private val representation: ReadableRepresentation,
                      private val taskId: Int) {

    suspend fun run() {
        val data = HalAPI.sendFormAsync(delegate.mContext,
                form, PlaybackStarterDelegate.ASYNC_TASK_PUSH_TO_STB).await()
        Log.d(PlaybackStarterDelegate.TAG, "Push to STB completed: ${data.halReader.responseCode}")
    }
}
