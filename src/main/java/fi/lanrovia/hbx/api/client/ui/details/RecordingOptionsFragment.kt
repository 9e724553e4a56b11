/*
 * Base dialog for acting on one program's recording. A subclass binds a ProgramMedia, sends its
 * changes in postUpdates through the two suspend helpers, and passes each HalAPI.QueryData result
 * to handleResponse to get the text to show. The task id given when sending decides which message
 * and side effects apply. setMedia must run before handleResponse or anything else that reads
 * program. The save button triggers postUpdates and the cancel button dismisses the dialog.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessDialogFragment

abstract class RecordingOptionsFragment : DataAccessDialogFragment() {
    companion object {
        @JvmField val simpleName: String = RecordingOptionsFragment::class.java.simpleName
        /**
         * Task ids are band bases 100 apart, and handleResponse matches whole bands, so 0..99
         * counts as a record post and 100..199 as a subscribe post, up to 400..499 as a removal;
         * anything else yields an empty message.
         */
        const val ASYNC_TASK_POST_RECORD_INTENT = 0
        const val ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT = 100
        const val ASYNC_TASK_DELETE_RECORD_INTENT = 200
        const val ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT = 300
        const val ASYNC_TASK_REMOVE_RECORDING = 400
    }

    /**
     * lateinit, so reading it before setMedia throws UninitializedPropertyAccessException.
     */
    lateinit var program: ProgramMedia

    abstract fun bindMedia(media: ProgramMedia)

    fun setMedia(media: ProgramMedia) {
        program = media
    }

    abstract fun postUpdates()


    /**
     * Needs the fragment to be attached, because activity!! throws when there is no activity.
     */
    suspend fun deleteRecordingAsync(link: Link, taskID: Int) = HalAPI.deleteRecordAsync(activity!!, link, taskID)

    /**
     * HalAPI receives the form's clone() result rather than the caller's own form instance. Like
     * deleteRecordingAsync, it needs an attached activity.
     */
    suspend fun sendFormAsync(form: IntentForm, taskID: Int) = HalAPI.sendFormAsync(activity!!, form.clone() as IntentForm, taskID)

    /**
     * Starts from an empty string and appends at most one message. It returns "" when the fragment
     * has no activity or the task id falls outside 0..499.
     */
    fun handleResponse(responseData: HalAPI.QueryData) : String {
        var response = ""
        val context: FragmentActivity? = activity
        context?.let {
            when (responseData.taskId) {
                in ASYNC_TASK_POST_RECORD_INTENT..(ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT-1) -> {
                    // Only 201 and 202 count as success. Any other code, including 200, takes the
                    // error branch.
                    response += if (responseData.halReader.responseCode in 201..202) {
                        StringService.getText(context, R.string.general_recording_added)
                    } else {
                        // Uses the "message" value of the error response, with the localized
                        // failure text as its default. If there is no error response at all, the
                        // message is empty.
                        val errorMessage = responseData.halReader.errorResponseRR?.getValue("message",
                                StringService.getText(context, R.string.general_recording_add_failed)
                        ) ?: ""
                        "" + errorMessage
                    }
                }
                in ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT..(ASYNC_TASK_DELETE_RECORD_INTENT-1) -> {
                    response += if (responseData.halReader.responseCode in 201..202) {
                        "" + StringService.getText(this.context, R.string.general_recording_subscription_added)
                    } else {
                        val errorMessage = responseData.halReader.errorResponseRR?.getValue("message",
                                StringService.getText(context, R.string.general_recording_subscription_add_failed)
                        ) ?: ""
                        "" + errorMessage
                    }
                }
                in ASYNC_TASK_DELETE_RECORD_INTENT..(ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT-1) -> {
                    // This band does not check the response code. It drops the local entry keyed
                    // by channel id and start time, refetches the EPG, and reports the removal.
                    getChannelMediaHolder().removeRecording(program.channelId, program.mStartTime)
                    response += StringService.getText(context, R.string.general_recording_deleted)
                    // Refresh recordings
                    getChannelMediaHolder().let { holder ->
                        holder.getChannelById(program.channelId)?.let {
                            // Refetches only this channel, starting from the program's start time.
                            // If the holder has no such channel, the refetch is skipped but the
                            // result is still set.
                            listOf(it).let { list ->
                                EPGService.runFetchByChannelListAndTime(context, list, program.mStartTime)
                            }
                        }
                    }
                    // Signal to caller
                    context.setResult(RecordingsListActivity.RESULT_RECORDING_REMOVED)
                }
                in ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT..(ASYNC_TASK_REMOVE_RECORDING-1) -> {
                    // A subscription deletion only produces a message, with no cache change and no
                    // activity result.
                    response += "" + StringService.getText(context, R.string.general_subscription_deleted)
                }
                in ASYNC_TASK_REMOVE_RECORDING..499 -> {
                    // Same as the delete band, except that no local entry is removed before the
                    // refetch.
                    response += "" + StringService.getText(context, R.string.general_recording_deleted)
                    // Refresh recordings
                    getChannelMediaHolder().let { holder ->
                        holder.getChannelById(program.channelId)?.let {
                            listOf(it).let { list ->
                                EPGService.runFetchByChannelListAndTime(context, list, program.mStartTime)
                            }
                        }
                    }
                    // Signal to caller
                    context.setResult(RecordingsListActivity.RESULT_RECORDING_REMOVED)
                }
            }
        }
        return response
    }

    /**
     * Only the exact label "network" is replaced with the localized target string. Any other label
     * comes back unchanged, and so does "network" when there is no context.
     */
    fun getTranslatedNetworkTarget(label: String) : String {
        var englishTarget = label
        context?.run {
            if ("network" == englishTarget) {
                englishTarget = StringService.getText(this, R.string.network_target)
            }
        }
        return englishTarget
    }

    /**
     * Clicks from views with any other id are ignored.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.bt_save -> {
                postUpdates()
            }
            R.id.bt_cancel -> dismiss()
        }
    }

}
