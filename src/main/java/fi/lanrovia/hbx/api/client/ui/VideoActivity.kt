/*
 * Hosts video playback, handing most work to a LanroviaPlaybackController built from the intent
 * extras. The controller's video mode picks the layout. In channel mode a horizontal channel list
 * is also wired up, and media setup waits until channel data has arrived. Lifecycle callbacks keep
 * the controller in step: the position is saved on stop and restored on later starts, and the
 * instance-state bundle carries the position and video mode. Teardown unregisters listeners and
 * suspends and destroys the controller.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.widgets.ChannelListFragment
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import java.net.HttpURLConnection

class VideoActivity : DataAccessActivity(), ChannelListFragment.ChannelListCallbacks,
    ChannelMediaHolder.ChannelSetChangedListener {

    companion object {
        private val logTag: String = VideoActivity::class.java.simpleName

        /**
         * Bundle key for the saved playback position in milliseconds or whatever unit
         * getPlayerProgress uses.
         */
        val ARG_PLAYBACK_POSITION = "playback_position"
    }

    private var imageFetcher: ImageFetcher? = null
    private var imageWidth = 0
    private var imageHeight = 0

    /**
     * Last known player progress. It is carried across stop/start and instance-state save/restore.
     */
    private var playbackPosition = 0
    /**
     * True only between onCreate and the first onStart, so the first start does not resume the
     * controller.
     */
    private var justCreated: Boolean = false
    /**
     * Intent extras held until onChannelsUpdated can pass them to setupMedia.
     */
    private var pendingExtras:Bundle? = null

    private var playbackController : LanroviaPlaybackController? = null

    // Nothing is loaded through DataAccessActivity.initData() here
    override fun initData() {}


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Runs after onCreate has set the content view, so the controller can find its views.
        playbackController?.initViews()

        val extra = getIntent().extras
        // In channel mode with no channels loaded yet, setup is deferred. This activity listens
        // for the channel set instead, and onChannelsUpdated finishes the job.
        if (playbackController?.videoMode == LanroviaPlaybackController.VideoMode.CHANNEL && channelMediaHolder.getChannelMediaList().isEmpty()) {
            channelMediaHolder.registerChannelSetChangedListener(this)
            pendingExtras = extra
        } else {
            playbackController?.setupMedia(extra)
        }
    }

    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        resultingRR: ReadableRepresentation?
    ): Boolean {
        when (taskID) {
            R.id.async_task_post_extend_form -> {
                // Other response codes and other task IDs pass straight to super, whose result is
                // always returned.
                val httpResponseCode: Int = getLastResponseCodeForTask(taskID)
                // Stop playback if the session could not be extended
                if (httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN || httpResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    val errorMessage: String? = getLastErrorMessageForTask(taskID)
                    Log.w(logTag, "Session extend failed: $errorMessage")
                    playbackController?.pause()
                }
            }
        }
        return super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
    }

    override fun onChannelItemSelected(channelMedia: ChannelMedia) {
        // Switches playback to the tapped channel; both the list click handler and the
        // ChannelListFragment callback land here.
        playbackController?.openMedia(channelMedia)
    }

    override fun onChannelsUpdated() {
        // Unregisters first so later channel updates don't set up the media again.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        playbackController?.setupMedia(pendingExtras)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The new orientation is given to the controller before the video view is rescaled.
        playbackController?.setOrientation(newConfig.orientation)

        playbackController?.scaleVideoView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so onStart can tell a fresh creation from a restart.
        justCreated = true

        // The theme and the action-bar overlay feature must be set before super.onCreate and
        // setContentView to take effect.
        setTheme(R.style.VideoActivityTheme)
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)

        imageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        imageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        // One fetcher sized to channel images is shared by the controller and the channel list
        // adapter.
        this.imageFetcher = ImageFetcherHelper.getImageFetcher(this, imageWidth, imageHeight)
        imageFetcher?.setUniform(true)

        // An empty Bundle keeps the controller from receiving null when the activity is started
        // without extras.
        val extra = getIntent().extras ?: Bundle()

        val controller = LanroviaPlaybackController(this, extra, imageFetcher)
        playbackController = controller
        // Hands the controller's session listener to the base activity.
        setMSessionManagerListener(controller.getSessionManagerListener())

        when(controller.videoMode) {
            LanroviaPlaybackController.VideoMode.NPTV -> setContentView(R.layout.activity_nptv)
            LanroviaPlaybackController.VideoMode.CHANNEL -> {
                setContentView(R.layout.activity_video)
                // Each item view's tag holds its ViewHolder, which gives the clicked channel.
                // Items without channel media are ignored.
                findViewById<RecyclerView>(R.id.hlist_live_tv)?.adapter = ChannelMediaRVAdapter(this, R.layout.channel_item_top_poster, imageFetcher).apply {
                    setOnClickListener { v -> (v.tag as ChannelMediaRVAdapter.ChannelViewHolder).channelMedia?.let { onChannelItemSelected(it) } }
                }
                // Only channel mode registers the controller for program changes, which onDestroy
                // undoes.
                channelMediaHolder.registerProgramSetChangedListener(controller)
            }
            LanroviaPlaybackController.VideoMode.VOD -> {
                setContentView(R.layout.activity_vod)
            }
            else -> {
                setContentView(R.layout.activity_video)
                // With no known mode, the channel layout is still shown so the activity can start,
                // and the error is only logged.
                Log.e(logTag, "Video mode is not set")
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onDestroy() {
        val controller = playbackController
        // Stops program updates reaching the controller, then suspends and destroys it, and drops
        // the reference so later callbacks do nothing.
        if (controller != null) {
            channelMediaHolder.unregisterProgramSetChangedListener(controller)
            controller.suspend()
            controller.destroy()
        }
        playbackController = null

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        playbackController?.onKeyDown(keyCode)
        // The controller sees every key press but does not consume it; super still decides the
        // result.
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes this screen instead of going to a parent activity.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState != null) {
            // If we don't have channel media data, fetch it again.
            if (channelMediaHolder.getChannelMediaList().isEmpty()) {
                // After process death the shared channel list can be empty, so it is fetched
                // again.
                EPGService.runFetchChannelData(this)
            }

            playbackPosition = savedInstanceState.getInt(ARG_PLAYBACK_POSITION, 0)
            // The bundle's "video_mode" entry, written in onSaveInstanceState, lets the controller
            // restore its mode.
            playbackController?.setupVideoMode(savedInstanceState)
        }
    }



    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_PLAYBACK_POSITION, playbackPosition)
        val videoMode = playbackController?.videoMode
        if (videoMode != null) {
            // Stored only when a controller exists, so the restored bundle may lack the mode.
            outState.putSerializable("video_mode", videoMode)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        setCurrentScreenName("playback")

        val controller = playbackController
        if (controller != null && !justCreated) {
            // A live player's progress wins. If it reports 0, the position saved in onStop or
            // restored from state is used. For example, a stored 5000 with progress 0 seeks to
            // 5000.
            if (controller.getPlayerProgress() > 0) {
                playbackPosition = controller.getPlayerProgress()
            }
            controller.setPlayerProgress(playbackPosition)
            controller.onResume()
        }
        justCreated = false
    }

    override fun onStop() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        // Falls back to 0 when there is no controller, which drops the previous position.
        playbackPosition = playbackController?.getPlayerProgress() ?: 0
        // Pausing happens before suspend, matching the order used elsewhere, where suspend
        // precedes destroy.
        playbackController?.onPause()
        playbackController?.suspend()
        super.onStop()
    }
}
