/*
 * Shows a day's EPG as a pager of channel pages and opens program or recording details, then
 * starts playback from what those screens return. onCreate prepares the pager and two image
 * fetchers. When the user is logged in, onPostCreate calls initData, which starts a HAL media
 * fetch and the EPG fetch, then builds the pager adapter through onSetupEpgContentDone. That
 * adapter needs the fetchers, so onCreate must run before initData. The activity listens for
 * channel-set changes only between onResume and onPause, and each change rebuilds the adapter.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.app.Activity
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.CatchupPagerAdapter
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import org.joda.time.DateTime

/**
 * Handles program clicks from the adapter, channel-set changes from the holder, and program
 * callbacks such as play and details.
 */
class TabloidEpgChannelDateActivity: DataAccessActivity(), ProgramArrayAdapter.ProgramClickListener, ChannelMediaHolder.ChannelSetChangedListener, ProgramCallbacksHandler.ProgramCallbacks {

    /**
     * Assigned in onCreate, and read by onSetupEpgContentDone and onChannelsUpdated.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var channelImageFetcher: ImageFetcher
    private lateinit var recordingsImageFetcher: ImageFetcher
    /**
     * The day being shown, set to the current time in onCreate and again in onResume after a
     * refresh.
     */
    private lateinit var epgDate: DateTime
    /**
     * Holds the last media fetch started by initData, with task ID 0.
     */
    private var contentTask: AsyncHALContentTask? = null
    /**
     * Null until onSetupEpgContentDone first builds it, and that call uses the null to tell
     * whether a fresh adapter is needed.
     */
    private var pagerAdapter: CatchupPagerAdapter? = null
    private var mode: Int = 0

    companion object {
        private val tag: String = TabloidEpgChannelDateActivity::class.java.simpleName
        /**
         * Matches the literal 1 passed to startActivityForResult by both detail launchers, so
         * their results reach the program-detail branch of onActivityResult.
         */
        const val PROGRAM_DETAIL_REQUEST_ID = 1
    }

    /**
     * A non-empty channel list means cached data can be shown at once, so no wait spinner is
     * needed.
     */
    override fun initData() {
        if (channelMediaHolder.getChannelMediaList().isNotEmpty()){
            showWaitSpinner = false
        }
        // Task ID 0 is the taskID that onAsyncHALContentTaskDone later receives.
        contentTask = AsyncHALContentTask(context, 0)
        contentTask!!.execute(HttpClientHelper.getServiceUrl(this), this.getString(R.string.hal_media))
        // start fetching EPG data & schedule regular fetches
        EPGService.runFetchChannelData(this)
        // Builds or keeps the pager adapter right away, without waiting for the fetches.
        onSetupEpgContentDone()
    }

    /**
     * Routes results from the login screen and from the detail screens back into data loading or
     * playback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1000: result of the login activity
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            val msg = "Login Result was: $resultCode"
            // A successful login triggers the first data load, which onPostCreate skips while
            // logged out.
            this.initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                // Both detail launchers put program_index, the program start time in epoch
                // milliseconds, so this branch plays that program.
                if (data != null && data.hasExtra("program_index")) {
                    try {
                        val channelId = data.getStringExtra("stream_id")
                        val startTime = DateTime(data.getLongExtra("program_index", 0))
                        val channelMediaItem = channelMediaHolder.getChannelById(channelId)
                        if (channelMediaItem != null) {
                            val recordingProgramMedia = channelMediaItem.getProgram(startTime)
                            // A channel with no program at startTime makes the !! throw, and the
                            // catch below logs it instead of crashing.
                            playbackStarter.createPlaybackIntent(recordingProgramMedia!!, R.id.async_task_create_playback_session)
                            val msg = "Opening recording: " + recordingProgramMedia.name
                        }
                    } catch (e: NullPointerException) {
                        Log.w(tag, "Unable to find program")
                    }
                } else {
                    // data may be null here, and then channelId is null as well.
                    val channelId = data?.getStringExtra("stream_id")
                    // if ok send to playing channel
                    val channelMediaItem = channelMediaHolder.getChannelById(channelId)
                    if (channelMediaItem != null) {
                        playbackStarter.createPlaybackIntent(channelMediaItem)
                    }

                }
            }
        }
    }

    /**
     * Finishes the activity with a toast when a task outside SKIP_NULL_CHECK_TASKS returns no
     * representation, and returns false in that case.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID)) {
            if (resultingRR == null) {
                Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show()
                finish()
                return false
            }
        }
        return true
    }

    override fun onChannelsUpdated() {
        // A changed channel set replaces the adapter, built again with mode, which
        // this class only sets to 0.
        pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher, channelImageFetcher, this.epgDate, mode, this)
        viewPager.adapter = pagerAdapter
    }

    /**
     * Here the adapter already exists, so this only re-selects the current page.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onSetupEpgContentDone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showWaitSpinner = true
        channelMediaHolder.isChannelListLoaded()

        setContentView(R.layout.activity_tabloid_channel_date)

        viewPager = findViewById(fi.lanrovia.alcom.R.id.pager)!!

        // prepare epg image fetchers
        val channelLogoWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val channelLogoHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        val recordingThumbHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        val recordingThumbWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)
        // Includes the time of day, but onResume compares only its start of day.
        epgDate = DateTime()

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(this, channelLogoWidth, channelLogoHeight)
        channelImageFetcher.setUniform(true)
        // Recordings get their own fetcher, sized to the thumbnail source dimensions.
        recordingsImageFetcher = ImageFetcherHelper.getImageFetcher(this, recordingThumbWidth, recordingThumbHeight)

        mode = 0
    }

    /**
     * Any item that is not a RecordingProgramMedia must be a ProgramMedia, or the cast throws
     * ClassCastException.
     */
    override fun onItemDetailsSelected(v: View, mediaItem: Media) {
        val detailIntent: Intent
        if (mediaItem is RecordingProgramMedia) {
            detailIntent = Intent(this, RecordingDetailActivity::class.java)
            // The recording screen gets the resource URI, while the program screen also gets the
            // channel ID and the start time, which come back in onActivityResult.
            detailIntent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            detailIntent.putExtra("content_title", mediaItem.title)
        } else {
            detailIntent = Intent(this, ProgramDetailActivity::class.java)
            val media = mediaItem as ProgramMedia
            detailIntent.putExtra("stream_id", media.channelId)
            detailIntent.putExtra("program_index", media.mStartTime.millis)
            detailIntent.putExtra("media_resource", mediaItem.resourceHref)
        }

        startActivityForResult(detailIntent, 1)
    }

    /**
     * Only recordings play directly, and other items are ignored.
     */
    override fun onItemPlay(mediaItem: Media) {
        if (mediaItem !is RecordingProgramMedia) {
            return
        }

        playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
    }

    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When the menu resource is disabled, Home acts as Back and reports RESULT_CANCELED to the
        // caller.
        if (item.itemId == android.R.id.home) {
            if (!resources.getBoolean(R.bool.enable_menu)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so channel changes while paused don't rebuild
        // the adapter.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // When logged out, data loads only once a login result reaches onActivityResult.
        if (isLoggedIn) {
            this.initData()
        }
        try {
            val catContainer: View? = findViewById(fi.lanrovia.alcom.R.id.channel_categories_container)

            if (catContainer != null) {
                // The bool resource decides whether the category filter container is shown, and
                // layouts without the container skip this step.
                if (this.resources.getBoolean(R.bool.uses_channel_category_filters)) {
                    catContainer.visibility = View.VISIBLE
                } else {
                    catContainer.visibility = View.GONE
                }
            }

        } catch(e : IllegalStateException) {
            Log.w(tag, "unable to set categories fragment", e)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onProgramClick(v: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(this.applicationContext, ProgramDetailActivity::class.java)
        intent.putExtra("program_index", program.mStartTime.millis)
        intent.putExtra("stream_id", channelId)

        // The detail screen scales up from the clicked view's bounds, with (0,0) being the view's
        // own top-left corner.
        val options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.width, v.height)
        startActivityForResult(intent, 1, options.toBundle())
    }

    override fun onResume() {
        super.onResume()
        channelMediaHolder.registerChannelSetChangedListener(this)
        // The refresh runs only while epgDate is still today; for example, an activity created at
        // 23:50 and resumed at 00:10 the next day fails the check and keeps its data.
        if (epgDate.withTimeAtStartOfDay().isEqual(DateTime().withTimeAtStartOfDay()) && this.isLoggedIn) {
            this.initData()
            this.epgDate = DateTime()
        }
    }

    /**
     * A newIndex of -1 marks a freshly built adapter, which keeps its default page, while an
     * existing adapter stays on its current page with no animation.
     */
    fun onSetupEpgContentDone() {
        val newIndex: Int

        if (pagerAdapter != null) {
            // check current
            newIndex = viewPager.currentItem
        } else {
            newIndex = -1
            pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher, channelImageFetcher, this.epgDate, mode, this)
            viewPager.adapter = pagerAdapter
        }
        if (newIndex != -1) {
            viewPager.setCurrentItem(newIndex, false)
        }
    }
}
