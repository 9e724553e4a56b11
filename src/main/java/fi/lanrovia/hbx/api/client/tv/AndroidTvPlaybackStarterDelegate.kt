/*
 * Turns a play request into a PlaybackActivity launch on the device. Channels start at once with
 * their channel id. Programmes, recordings, VOD items and trailers that need a session first get a
 * prepared VOD intent and run a SessionCreateAsyncHALContentTask; the done callback adds the
 * redirect location as the stream URI and starts that intent. sessionTask, pendingTaskId and
 * videoIntent carry this state from startSession to the callbacks, one request at a time.
 */
package fi.lanrovia.hbx.api.client.tv

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase

/**
 * Starts playback on the TV itself: channels open PlaybackActivity at once, programmes, recordings,
 * movies and session trailers first create a playback session whose redirect is the stream.
 */
class AndroidTvPlaybackStarterDelegate(context: Context) : PlaybackStarterDelegateBase(context),
    AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    companion object {
        private val TAG: String = AndroidTvPlaybackStarterDelegate::class.java.simpleName
    }

    /**
     * The session request in flight; it is cleared when the request finishes or is cancelled, so
     * the next one can start.
     */
    private var sessionTask: SessionCreateAsyncHALContentTask? = null
    /**
     * Id of the latest request; a done callback carrying any other id is ignored.
     */
    private var pendingTaskId: Int = 0
    /**
     * Prepared before the request and completed with the stream URI once the session exists.
     */
    private var videoIntent: Intent? = null

    override val callbackContext: Context get() = mContext

    /** A TV plays everything itself. */
    override fun getPlaybackLocation(media: Media?): PlaybackLocation = PlaybackLocation.LOCAL

    override fun createPlaybackIntent(media: ChannelMedia) {
        mContext.startActivity(Intent(mContext, PlaybackActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(LanroviaPlaybackController.ARG_VIDEO_MODE, LanroviaPlaybackController.VideoMode.CHANNEL)
            putExtra(LanroviaPlaybackController.ARG_STREAM_ID, media.channelId)
        })
    }

    override fun createPlaybackIntent(media: ProgramMedia, taskID: Int) {
        // Without a recording link the request is dropped with no message, unlike recordings and
        // VOD. The path is the recording href followed by a playback-session segment.
        val recordingLink = media.recordingLink ?: return
        startSession(media, media.description, taskID, null, recordingLink.href, "playback-session")
    }

    override fun createPlaybackIntent(media: RecordingProgramMedia, taskID: Int) {
        val link = requireLink(media.playbackLink, R.string.recordings_unavailable_recording) ?: return
        startSession(media, media.description, taskID, null, link.href)
    }

    override fun createPlaybackIntent(media: VodMedia, taskID: Int) {
        val link = requireLink(media.playbackLink, R.string.general_unavailable) ?: return
        startSession(media, media.description, taskID, "", link.href)
    }

    override fun createTrailerPlaybackIntent(media: VodMedia, taskID: Int) {
        val link = requireLink(media.trailerLink, R.string.general_unavailable) ?: return
        // Trailers that need no session play their link directly as the stream URI.
        if (media.trailerRequireSession()) {
            startSession(media, media.description, taskID, "", link.href)
        } else {
            mContext.startActivity(vodIntent(media, media.description).putExtra(LanroviaPlaybackController.ARG_STREAM_URI, link.href))
        }
    }

    /**
     * Every session-based start uses VOD mode, including programmes and recordings.
     */
    private fun vodIntent(media: Media, description: String?) = Intent(mContext, PlaybackActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(LanroviaPlaybackController.ARG_VIDEO_MODE, LanroviaPlaybackController.VideoMode.VOD)
        putExtra(LanroviaPlaybackController.ARG_VIDEO_POSTER_LINK, media.posterHref)
        putExtra(LanroviaPlaybackController.ARG_VIDEO_TITLE, media.title)
        putExtra(LanroviaPlaybackController.ARG_VIDEO_DESCRIPTION, description)
    }

    /**
     * One session at a time: a request while a session is being created is ignored. A non-null
     * body makes the request a POST.
     */
    private fun startSession(media: Media, description: String?, taskID: Int, body: String?, vararg path: String) {
        // While the earlier task is RUNNING, its media, task id and intent stay in place.
        if (sessionTask?.status == AsyncTask.Status.RUNNING) return
        videoIntent = vodIntent(media, description)
        pendingTaskId = taskID
        // The state is set before execution so the done callback finds it.
        sessionTask = SessionCreateAsyncHALContentTask(this, taskID).also {
            if (body != null) it.setJsonData(body)
            // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *path)
        }
    }

    /**
     * Logs and shows the given message when the link is missing, then returns the link unchanged
     * so callers can end with ?: return.
     */
    private fun requireLink(link: Link?, @StringRes messageRes: Int): Link? {
        if (link == null) {
            Log.e(TAG, "Media has no playback link")
            Toast.makeText(mContext, StringService.getText(mContext, messageRes), Toast.LENGTH_SHORT).show()
        }
        return link
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        // videoIntent stays, but the next startSession replaces it.
        sessionTask = null
    }

    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {}

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?,
                                           resultingRR: ReadableRepresentation?): Boolean {
        val task = sessionTask
        // Cleared before any check, so a stale or failed result still frees the way for a new
        // request.
        sessionTask = null
        if (task == null || taskID != pendingTaskId) return false

        val redirectUri = task.redirectLocation
        val intent = videoIntent
        // A session without a redirect shows the error_server_no_data message and starts nothing;
        // the intent is kept until the next startSession replaces it.
        if (redirectUri == null || intent == null) {
            Toast.makeText(mContext, StringService.getText(mContext, R.string.error_server_no_data), Toast.LENGTH_SHORT).show()
            return false
        }
        intent.putExtra(LanroviaPlaybackController.ARG_STREAM_URI, redirectUri)
        task.populateSessionConstraints(intent)
        videoIntent = null
        mContext.startActivity(intent)
        return false
    }
}
