/*
 * Decides where media plays and starts it there: on a connected Cast session, in a local
 * VideoActivity, or by sending a cast intent form for the selected device. Each
 * createPlaybackIntent overload first refreshes castSession and then takes one of these three
 * branches in that order. Local playback that needs a session starts a
 * SessionCreateAsyncHALContentTask and records pendingTaskId, pendingMedia and videoIntent. When
 * that task completes, onAsyncHALContentTaskDone reads the redirect location and either starts the
 * intent or casts the media. Cast playback fetches credentials in a coroutine, builds MediaInfo,
 * and registers a status callback and loads the media on the UI thread. A running sessionTask
 * blocks new requests until it is cleared when a task finishes or is canceled.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import androidx.annotation.StringRes

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.cast.mapToMediaInfo
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.CastCredentialsForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.CastIntentForm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask

import org.jetbrains.anko.runOnUiThread

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PlaybackStarterDelegate(context: Context,
                              private val callbacks: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks) :
        PlaybackStarterDelegateBase(context), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
    companion object {

        /**
         * Shared log tag, also used by MediaLoadResultTransform and PushToStbLambda.
         */
        @JvmField
        val TAG: String = PlaybackStarterDelegate::class.java.simpleName

        /**
         * Task ids are resource ids. This one is matched in onAsyncHALContentTaskDone to handle
         * the fetched cast intent form.
         */
        const val ASYNC_TASK_FETCH_CAST_INTENT_FORM = R.id.async_task_fetch_extended_media_devices
        const val ASYNC_TASK_PUSH_TO_STB = R.id.async_task_push_to_device
    }

    /**
     * Session task of the current request. While it is RUNNING, isTaskRunning makes every
     * createPlaybackIntent overload return early. It is cleared when a task finishes or is
     * canceled, and when pushToStb gets a response.
     */
    private var sessionTask: SessionCreateAsyncHALContentTask? = null

    /**
     * VideoActivity intent prepared before the session task runs. onAsyncHALContentTaskDone
     * completes it with stream_uri and starts it. For channels it holds the intent that was
     * already started.
     */
    private var videoIntent: Intent? = null

    /**
     * Media to play when the task with pendingTaskId completes. At that point it decides whether
     * to cast or to start videoIntent.
     */
    private var pendingMedia: Media? = null

    /**
     * Id of the session task whose completion should start playback. onAsyncHALContentTaskDone
     * compares each finished task id against it.
     */
    private var pendingTaskId: Int = 0

    /**
     * Chains MediaLoadResultTransform onto the load's pending result, so the callback is
     * unregistered after a successful load.
     */
    private fun loadRemoteMedia(client: RemoteMediaClient, data: MediaLoadRequestData, callback: RemoteMediaClient.Callback) {
        client.load(data).then(MediaLoadResultTransform(this, client, callback))
    }

    /**
     * Cast session as last read by refreshCastSession. Callers check isConnected right after
     * refreshing to choose the Cast branch.
     */
    private var castSession: CastSession? = null

    /**
     * Builds a fresh status callback for each load. It shows the error toast once per run of error
     * states and the casting toast once when buffering first starts. errorShown resets on
     * buffering, loading or any other state, so a later error toasts again. castingShown is never
     * reset, so the casting toast appears at most once per callback.
     */
    private fun createRemoteCallback(remoteClient: RemoteMediaClient, session: CastSession): RemoteMediaClient.Callback {
        return object : RemoteMediaClient.Callback() {
            private var errorShown: Boolean = false
            private var castingShown: Boolean = false

            override fun onMetadataUpdated() {
            }

            override fun onQueueStatusUpdated() {
            }

            override fun onPreloadStatusUpdated() {
            }

            override fun onSendingRemoteMediaRequest() {
            }

            override fun onAdBreakStatusUpdated() {
            }

            override fun onStatusUpdated() {
                // The client may have no media status yet, and then there is nothing to react to.
                val status = remoteClient.mediaStatus ?: return
                when (status.playerState) {
                    MediaStatus.PLAYER_STATE_IDLE -> {
                        Log.v(TAG, "Got player idle reason: " + status.idleReason)
                        if (status.idleReason == MediaStatus.IDLE_REASON_ERROR) {
                            if (!errorShown) {
                                Toast.makeText(mContext,
                                        StringService.getText(mContext, R.string.video_error_text_cast_playback),
                                        Toast.LENGTH_SHORT).show()
                                errorShown = true
                            }
                            // The remote player is stopped on every error status, even when the
                            // toast has already been shown.
                            remoteClient.stop()
                        }
                    }

                    MediaStatus.PLAYER_STATE_BUFFERING -> {
                        if (!castingShown) {
                            // The message names the Cast device by its friendly name.
                            Toast.makeText(mContext, mContext.getString(R.string.cast_casting_to_device, session.castDevice.friendlyName),
                                    Toast.LENGTH_SHORT).show()
                            castingShown = true
                        }
                        errorShown = false
                    }

                    MediaStatus.PLAYER_STATE_LOADING -> errorShown = false

                    else -> {
                        Log.v(TAG, "Got player status: " + status.playerState)
                        errorShown = false
                    }
                }

            }
        }
    }

    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        callbacks.registerOnFinishedListener(asyncTask)
    }

    /**
     * Returns the link unchanged. If it is null, it shows messageRes as a toast and returns null,
     * so callers can stop with ?: return.
     */
    private fun requireLink(link: Link?, @StringRes messageRes: Int): Link? {
        if (link == null) {
            Log.e(TAG, "Media resource link was null")
            Toast.makeText(mContext,
                    StringService.getText(mContext, messageRes),
                    Toast.LENGTH_SHORT).show()
            return null
        }
        return link
    }

    /**
     * Works in two steps: it GETs the credentials form from the media's link, submits it, and
     * builds CastCredentials from the response properties. It returns null when the link, its
     * href, the form or the response properties are missing.
     */
    suspend fun fetchCastCredentials(media: Media): CastCredentials? {
        val link = media.castCredentialsFormLink ?: return null
        val href = link.href ?: return null

        val form = fetchCastCredentialsForm(href) ?: return null
        Log.d(TAG, "Got cast credentials form: $form")

        val query = HalAPI.sendFormAsync(mContext, form).await()
        val properties = query.responseRR?.properties ?: return null

        // Only String to String entries are kept when the map holds other types
        @Suppress("UNCHECKED_CAST")
        val typedProperties = (if (properties.all { it.key is String && it.value is String }) {
            properties
        } else {
            Log.w("asMapOfType", "Type check failed, filtering map content")
            properties.filter { it.key is String && it.value is String }
        }) as Map<String, String>
        return CastCredentials.fromPropertiesMap(typedProperties)
    }

    /**
     * Returns the form only for an HTTP 200 response with a parsed body. Any other code, or a
     * missing body, logs a warning and gives null.
     */
    suspend fun fetchCastCredentialsForm(href: String): CastCredentialsForm? {
        val credentialsQuery = HalAPI.getHal(mContext, arrayOf(href))
        return if (credentialsQuery.halReader.responseCode == 200 &&
                credentialsQuery.responseRR != null) {
            CastCredentialsForm(credentialsQuery.responseRR!!)
        } else {
            Log.w(TAG, "Error fetching cast credentials form.")
            null
        }
    }

    /**
     * Starts an async fetch of the media's cast intent form. Its result arrives in
     * onAsyncHALContentTaskDone under ASYNC_TASK_FETCH_CAST_INTENT_FORM. The warning is logged
     * only when the media has no such link, because the task expression itself is never null.
     */
    private fun fetchCastIntentForm(media: Media) {
        media.castIntentFormLink?.let {
            AsyncHALContentTask(this,
                    ASYNC_TASK_FETCH_CAST_INTENT_FORM).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, it.href)
        } ?: Log.w(TAG, "Resource was empty!")
    }

    /**
     * Blocks the calling thread while it fetches the resource at href. If the session is still
     * connected, it then casts the result. The response must instantiate to RecordingProgramMedia
     * or the cast throws. sessionTask is cleared only when a response arrives.
     */
    private fun pushToStb(href: String, taskId: Int) {
        runBlocking {
            val responseRR = HalAPI.getHal(mContext, arrayOf(href), taskId).responseRR
            if (responseRR != null) {
                val recording = HalObjectInstantiator.getObjectFromReadableRepresentation(responseRR) as RecordingProgramMedia
                if (castSession?.isConnected == true) {
                    castMedia(recording)
                }
                sessionTask = null
            }
            responseRR
        }
    }

    /**
     * True only while the session task is executing. A task that is still PENDING, or has
     * FINISHED, does not block new requests.
     */
    private fun isTaskRunning() =
        sessionTask?.status == AsyncTask.Status.RUNNING

    override fun onPreExecuteAsyncHALContentTask(taskId: Int) {
        callbacks.onPreExecuteAsyncHALContentTask(taskId)
    }

    /**
     * Clearing the task here lets the next playback request proceed.
     */
    override fun onAsyncHALContentTaskCanceled(taskId: Int) {
        callbacks.onAsyncHALContentTaskCanceled(taskId)
        sessionTask = null
    }

    private fun refreshCastSession() {
        // With enable_cast false or without Play services, castSession keeps its previous value,
        // which starts as null. The `!!` throws if no shared CastContext is returned.
        if (mContext.resources.getBoolean(R.bool.enable_cast)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            castSession =
                    CastContext.getSharedInstance(mContext)!!.sessionManager.currentCastSession
        }
    }

    /**
     * Runs on a background coroutine. It fetches credentials, maps the media to MediaInfo with its
     * cast href and hands it to loadRemoteMedia, which switches to the UI thread. Without
     * credentials, a toast on the UI thread says casting is unavailable. The media must implement
     * CastableMedia or the cast throws inside the coroutine.
     */
    private fun castMedia(media: Media) {
        GlobalScope.launch {
            val credentials = fetchCastCredentials(media)
            if (credentials != null) {
                val mediaInfo = media as CastableMedia
                val mediaInfoObj: MediaInfo = mediaInfo.mapToMediaInfo(mContext, mediaInfo.castHref ?: "", credentials)
                loadRemoteMedia(mediaInfoObj)
            } else {
                mContext.runOnUiThread {
                    Toast.makeText(this@PlaybackStarterDelegate.mContext,
                            StringService.getText(mContext, R.string.error_casting_not_available),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs entirely on the UI thread. It re-reads the session, which may have ended since the
     * caller checked, registers a new status callback and loads the media with autoplay. It does
     * nothing when there is no session, and it throws when the session has no remote client.
     */
    private fun loadRemoteMedia(info: MediaInfo) {
        mContext.runOnUiThread {
            refreshCastSession()
            val session = castSession ?: return@runOnUiThread

            val remoteClient = session.remoteMediaClient
                    ?: throw NullPointerException("Remote media client null")

            val callback = createRemoteCallback(remoteClient, session)
            remoteClient.registerCallback(callback)

            val requestData = MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .build()

            loadRemoteMedia(remoteClient, requestData, callback)
        }
    }

    /**
     * A connected Cast session wins. Next, the default route, or a selected device with the cc
     * profile, means LOCAL. Anything else is HICAST.
     */
    override fun getPlaybackLocation(media: Media?): PlaybackLocation {
        refreshCastSession()
        if (castSession?.isConnected == true) {
            return PlaybackLocation.CHROMECAST
        }

        // The createPlaybackIntent overloads repeat this same condition for their local branch.
        return if (LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                        .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc")) {
            PlaybackLocation.LOCAL
        } else {
            PlaybackLocation.HICAST
        }
    }

    /**
     * Channels need no session task. When casting with a credentials form link, they go through
     * castMedia. Without that link, the channel resource is fetched and cast without credentials.
     * Locally, VideoActivity starts at once with the channel id, but only on the default route; a
     * cc-profile device without the default route starts nothing.
     */
    override fun createPlaybackIntent(channel: ChannelMedia) {
        if (isTaskRunning()) return

        refreshCastSession()
        when {
            castSession?.isConnected == true -> {
                if (channel.castCredentialsFormLink?.href != null) {
                    castMedia(channel)
                } else {
                    val href = channel.resourceHref
                    GlobalScope.launch {
                        // It stops quietly when the fetch gives no representation or the resource
                        // does not map to CastableMedia.
                        val responseRR = HalAPI.getHal(mContext, arrayOf(href)).responseRR ?: return@launch
                        val castableMedia = HalObjectInstantiator.getObjectFromReadableRepresentation(responseRR) as? CastableMedia
                                ?: return@launch
                        loadRemoteMedia(castableMedia.mapToMediaInfo(mContext, castableMedia.castHref ?: "", null))
                    }
                }
            }

            LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                            .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc") -> {
                if (LanroviaMobileApplication.isDefaultRouteSelected()) {
                    val intent = Intent(mContext, VideoActivity::class.java)
                    intent.putExtra("stream_id", channel.channelId)
                    intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mContext.startActivity(intent)
                    videoIntent = intent
                }
            }

            else -> {
                Log.d(TAG, "Casting channel to device: "
                        + LanroviaMobileApplication.playbackDeviceLink?.title)
                fetchCastIntentForm(channel)
            }
        }
    }

    /**
     * sessionTask is created before branching. Only the local branch executes it; in the other
     * branches it stays PENDING and does not block, and pushToStb clears it once the recording
     * arrives. Programs without a recording link do nothing.
     */
    override fun createPlaybackIntent(media: ProgramMedia, taskId: Int) {
        if (isTaskRunning()) return

        val recordingLink = media.recordingLink ?: return

        sessionTask = SessionCreateAsyncHALContentTask(this, taskId)
        pendingTaskId = taskId
        refreshCastSession()
        when {
            castSession?.isConnected == true -> {
                // This blocks the caller until the recording resource has been fetched.
                pushToStb(recordingLink.href, taskId)
            }

            LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                            .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc") -> {
                videoIntent = Intent(mContext, VideoActivity::class.java).apply {
                    putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                    putExtra("stream_poster", media.posterHref)
                }
                pendingMedia = media

                // Link path: the recording, then its playback session; played in onAsyncHALContentTaskDone
                sessionTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recordingLink.href, "playback-session")
            }

            else -> {
                Log.d(TAG, "Casting recording to device: "
                        + LanroviaMobileApplication.playbackDeviceLink?.title)
                fetchCastIntentForm(media)
            }
        }
    }

    /**
     * Casting fetches the recording's own resource. The playback link only has to exist for that
     * branch, but it is the target of the local session task. pendingTaskId and pendingMedia are
     * set before the task runs, so its completion can be matched.
     */
    override fun createPlaybackIntent(media: RecordingProgramMedia, taskId: Int) {
        if (isTaskRunning()) return

        val link = requireLink(media.playbackLink, R.string.recordings_unavailable_recording)
                ?: return

        refreshCastSession()
        when {
            castSession?.isConnected == true -> {
                pushToStb(media.resourceHref, taskId)
            }

            LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                            .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc") -> {
                val task = SessionCreateAsyncHALContentTask(this, taskId)
                pendingTaskId = taskId
                pendingMedia = media

                videoIntent = Intent(mContext, VideoActivity::class.java).apply {
                    putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                    putExtra("stream_poster", media.posterHref)
                }
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.href)
                sessionTask = task
            }

            else -> {
                Log.d(TAG, "Casting recording to device: "
                        + LanroviaMobileApplication.playbackDeviceLink?.title)
                fetchCastIntentForm(media)
            }
        }
    }

    /**
     * pendingMedia is set before branching, so it is also replaced on the Cast path. The local
     * branch opens a session at the playback link, and its redirect becomes stream_uri in
     * onAsyncHALContentTaskDone.
     */
    override fun createPlaybackIntent(media: VodMedia, taskId: Int) {
        if (isTaskRunning()) return

        val playbackLink = requireLink(media.playbackLink, R.string.general_unavailable) ?: return

        pendingMedia = media
        refreshCastSession()
        when {
            castSession?.isConnected == true -> {
                castMedia(media)
            }

            LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                            .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc") -> {
                videoIntent = Intent(mContext, VideoActivity::class.java).apply {
                    putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                    putExtra("stream_poster", media.posterHref)
                }

                val task = SessionCreateAsyncHALContentTask(this, taskId)
                pendingTaskId = taskId
                task.setJsonData("")
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.href)
                sessionTask = task
            }

            else -> {
                Log.d(TAG, "Casting VOD to device: "
                        + LanroviaMobileApplication.playbackDeviceLink?.title)
                fetchCastIntentForm(media)
            }
        }
    }

    /**
     * A trailer that needs a session follows the same flow as VOD playback. Otherwise
     * VideoActivity starts at once with the trailer link as stream_uri.
     */
    override fun createTrailerPlaybackIntent(media: VodMedia, taskId: Int) {
        if (isTaskRunning()) return

        val trailerLink = requireLink(media.trailerLink, R.string.general_unavailable) ?: return

        refreshCastSession()
        when {
            castSession?.isConnected == true -> {
                castMedia(media)
            }

            LanroviaMobileApplication.isDefaultRouteSelected() || (LanroviaMobileApplication
                            .playbackDeviceLink?.profile == "hiboxapp/xrtv/device/cc") -> {
                pendingTaskId = taskId
                pendingMedia = media
                videoIntent = Intent(mContext, VideoActivity::class.java).apply {
                    putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                    putExtra("stream_poster", media.posterHref)
                }

                val task = if (media.trailerRequireSession()) {
                    SessionCreateAsyncHALContentTask(this, taskId).also {
                        it.setJsonData("")
                        it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trailerLink.href)
                    }

                } else {
                    // The also block starts the activity and still yields null, so sessionTask is
                    // cleared and nothing waits for a task.
                    null.also {
                        videoIntent?.run {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("stream_uri", trailerLink.href)
                            putExtra("media_info_bundle", media.mapToMediaInfo(mContext, trailerLink.href, null))
                            mContext.startActivity(this)
                        }
                    }
                }

                sessionTask = task
            }

            else -> {
                Log.d(TAG, "Casting trailer to device: "
                        + LanroviaMobileApplication.playbackDeviceLink?.title)
                fetchCastIntentForm(media)
            }
        }
    }

    /**
     * Forwards every result to the outer callbacks first. It then acts only on the pending session
     * task or on the cast-intent-form task. A null representation ends processing unless the task
     * id is in SKIP_NULL_CHECK_TASKS. Every path returns false and clears sessionTask.
     */
    override fun onAsyncHALContentTaskDone(taskId: Int, result: ReadableRepresentationAdapter?,
                                           resultingRR: ReadableRepresentation?): Boolean {
        callbacks.onAsyncHALContentTaskDone(taskId, result, resultingRR)

        // Captured before sessionTask is cleared, because the redirect location and session
        // constraints are read from it.
        val task = sessionTask
        if (taskId !in AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS && resultingRR == null) {
            sessionTask = null
            return false
        }

        // Matches the id remembered by the createPlaybackIntent overload that started the session.
        if (pendingTaskId == taskId) {
            //All good, continue to video
            val redirectUri = task?.redirectLocation
            // Without a redirect location there is no stream URI to play, so the user is told that
            // no data arrived.
            if (redirectUri == null) {
                Toast.makeText(mContext, StringService.getText(mContext, R.string.error_server_no_data),
                        Toast.LENGTH_SHORT).show()
                sessionTask = null
                return false
            }

            refreshCastSession()
            if (redirectUri != null && pendingMedia != null) {
                val medi = pendingMedia

                // The session is re-read here. If a Cast session connected while the task ran, the
                // media is cast instead of played locally.
                if (castSession?.isConnected == true) {
                    castMedia(medi!!)
                } else {
                    // Completes the prepared intent with the redirect as stream_uri, adds a
                    // MediaInfo bundle for castable media and the task's session constraints, then
                    // starts it.
                    videoIntent?.run {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("stream_uri", redirectUri)
                        if(medi is CastableMedia) {
                            putExtra("media_info_bundle", medi.mapToMediaInfo(mContext, redirectUri, null))
                        }
                        task?.populateSessionConstraints(this)
                        mContext.startActivity(this)
                    }
                }
            }
        } else if (ASYNC_TASK_FETCH_CAST_INTENT_FORM == taskId) {
            // Picks the first option whose label ends the selected device's title. For example, a
            // device titled "Living room box" matches an option labelled "box". When no device is
            // selected or no option matches, nothing is sent. requireNotNull throws when the
            // representation is null, which can reach this point only if this id is in
            // SKIP_NULL_CHECK_TASKS.
            val castIntentForm = CastIntentForm(
                    requireNotNull(resultingRR) { "Required value was null." })
            LanroviaMobileApplication.playbackDeviceLink?.let { selectedDevice ->
                castIntentForm.options.firstOrNull { selectedDevice.title.endsWith(it.label) }?.let {
                    castIntentForm.selectedOption = it
                    Toast.makeText(mContext,
                            mContext.getString(R.string.cast_casting_to_device, selectedDevice.title),
                            Toast.LENGTH_SHORT).show()
                    // The form is submitted on a background coroutine so that this callback
                    // returns without waiting.
                    GlobalScope.launch {
                        PushToStbLambda(this@PlaybackStarterDelegate, selectedDevice,
                                castIntentForm, resultingRR, taskId).run()
                    }
                }
            }
        }

        sessionTask = null
        return false
    }

    /**
     * Tasks started with this delegate as their callbacks use the delegate's context.
     */
    override val callbackContext: Context get() = mContext
}
