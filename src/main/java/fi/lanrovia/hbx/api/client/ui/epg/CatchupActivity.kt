/*
 * Shows catch-up listings in a ViewPager whose pages come from CatchupPagerAdapter, built from the
 * channel list in channelMediaHolder. onCreate must set up the pager and both image fetchers
 * before onPostCreate calls initData, because initData builds the adapter from them. initData runs
 * a HAL content task and an EPG channel fetch, then creates or refreshes the adapter. The channel
 * listener is registered in onResume and removed in onPause; while registered, onChannelsUpdated
 * rebuilds the adapter. Item clicks open detail screens with PROGRAM_DETAIL_REQUEST_ID, and
 * onActivityResult turns the returned stream_id and program_index extras into a playback request.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.app.Activity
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

class CatchupActivity : DataAccessActivity(),
        ProgramArrayAdapter.ProgramClickListener,
        ChannelMediaHolder.ChannelSetChangedListener,
        ProgramCallbacksHandler.ProgramCallbacks {

    companion object {
        private val TAG = CatchupActivity::class.java.simpleName
        const val PROGRAM_DETAIL_REQUEST_ID = 1
    }

    /**
     * Set to 1 in onCreate and passed unchanged to every CatchupPagerAdapter this class builds.
     */
    var mMode = 0
    private var pagerAdapter: CatchupPagerAdapter? = null
    private lateinit var viewPager: ViewPager
    private lateinit var channelImageFetcher: ImageFetcher
    private lateinit var recordingsImageFetcher: ImageFetcher

    private var contentTask: AsyncHALContentTask? = null

    /**
     * Starts as the creation time and is passed to each new adapter; onResume resets it to now
     * only when it still falls on the current day.
     */
    private var lastDate = DateTime()

    override fun initData() {
        // The spinner was switched on in onCreate, so it stays visible until channels exist; if
        // channels are already loaded it is hidden at once.
        if (channelMediaHolder.getChannelMediaList().isNotEmpty()) {
            setShowWaitSpinner(false)
        }

        // Task ID 0 is what onAsyncHALContentTaskDone checks against SKIP_NULL_CHECK_TASKS, so a
        // null representation for it closes the activity unless 0 is in that set.
        contentTask = AsyncHALContentTask(context, 0)
        contentTask?.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))

        EPGService.runFetchChannelData(this)

        // On the first call this creates the adapter; on later calls it keeps the existing adapter
        // and reselects the current page.
        onSetupEpgContentDone()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful login reloads everything, because onPostCreate skipped initData while
        // logged out.
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            var msg = "Login Result was: $resultCode"
            initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            // The program_index extra holds a program start time in epoch milliseconds, which
            // identifies one program on the channel given by stream_id.
            if (data!!.hasExtra("program_index")) {
                // The !! operators throw NullPointerException when the channel or program cannot
                // be found, and that case only logs a warning.
                try {
                    val channelId = data!!.getStringExtra("stream_id")
                    val startTime = DateTime(data!!.getLongExtra("program_index", 0))
                    val channel = channelMediaHolder.getChannelById(channelId)
                    val program = channel!!.getProgram(startTime)
                    playbackStarter.createPlaybackIntent(program!!, R.id.async_task_create_playback_session)

                    val msg = "Opening recording: " + program.name
                } catch (e: NullPointerException) {
                    Log.w(TAG, "Unable to find program")
                }

            } else {
                // Without a program index the whole channel is played, and nothing happens if the
                // channel ID is unknown.
                val channelId = data!!.getStringExtra("stream_id")
                val channel = channelMediaHolder.getChannelById(channelId)
                if (channel != null)
                    playbackStarter.createPlaybackIntent(channel!!)
            }
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        // A null representation counts as an error only for task IDs outside
        // SKIP_NULL_CHECK_TASKS; then the user sees a toast, the activity finishes, and false is
        // returned.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && resultingRR == null) {
            Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        return true
    }

    override fun onChannelsUpdated() {
        // A new adapter replaces the old one so the pages reflect the changed channel set, using
        // the current lastDate and mMode.
        pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher, channelImageFetcher, lastDate, mMode, this)
        viewPager.adapter = pagerAdapter
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Because the adapter already exists here, this reselects the pager's current item without
        // animation.
        onSetupEpgContentDone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWaitSpinner(true)

        channelMediaHolder.isChannelListLoaded()

        setContentView(R.layout.activity_catchup)

        // The pager and fetchers are lateinit and must be assigned here, before onPostCreate can
        // reach onSetupEpgContentDone.
        viewPager = findViewById(R.id.pager)!!

        val imageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val imageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        val recordingThumbnailSrcHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        val recordingThumbnailSrcWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(this, imageWidth, imageHeight)
        // Uniform scaling is turned on only for channel logos; recording thumbnails keep the
        // fetcher's default.
        channelImageFetcher.setUniform(true)
        recordingsImageFetcher = ImageFetcherHelper.getImageFetcher(this, recordingThumbnailSrcWidth, recordingThumbnailSrcHeight)

        mMode = 1
    }

    override fun onItemDetailsSelected(v: View, mediaItem: Media) {
        var intent: Intent

        // Recordings open by their resource URI. Any other media must be a ProgramMedia, or the
        // cast below throws ClassCastException.
        if (mediaItem is RecordingProgramMedia) {
            intent = Intent(this, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            intent.putExtra("content_title", mediaItem.title)
        } else {
            intent = Intent(this, ProgramDetailActivity::class.java)
            val program = mediaItem as ProgramMedia
            intent.putExtra("stream_id", program.channelId)
            intent.putExtra("program_index", program.mStartTime.millis)
            intent.putExtra("media_resource", mediaItem.resourceHref)
        }
        // Both detail screens use the same request code, so their results go through the
        // PROGRAM_DETAIL_REQUEST_ID branch, which reads the same extra keys.
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID)
    }

    override fun onItemPlay(mediaItem: Media) {
        // Only recordings can play straight from the list; play requests for any other media are
        // ignored.
        if (mediaItem !is RecordingProgramMedia) return
        playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
    }

    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // When enable_menu is false, Home acts as Back: the result is cancelled and the
            // activity closes.
            android.R.id.home -> if (!resources.getBoolean(R.bool.enable_menu)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            } else {
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so channel updates rebuild the pager only
        // while the activity is in the foreground.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    protected override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // When logged out, loading waits for a successful LOGIN_REQUEST_ID result in
        // onActivityResult.
        if (isLoggedIn()) {
            initData()
        }

        try {
            // Some layouts may lack this container, so a null lookup is skipped; a boolean
            // resource decides whether it is visible.
            val categoriesContainer = findViewById<View>(R.id.channel_categories_container)
            if (categoriesContainer != null) {
                if (resources.getBoolean(R.bool.uses_channel_category_filters)) {
                    categoriesContainer.visibility = View.VISIBLE
                } else {
                    categoriesContainer.visibility = View.GONE
                }
            }
        } catch (ex: IllegalStateException) {
            Log.w(TAG, "unable to set categories fragment", ex)
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onProgramClick(v: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(applicationContext, ProgramDetailActivity::class.java)
        // The detail screen scales up from the clicked view's bounds, from offset 0,0 to its full
        // width and height.
        val options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.width, v.height)
        intent.putExtra("program_index", program.mStartTime.millis)
        intent.putExtra("stream_id", channelId)
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID, options.toBundle())
    }

    override fun onResume() {
        super.onResume()

        setCurrentScreenName("Catchup")

        channelMediaHolder.registerChannelSetChangedListener(this)

        // Only the calendar day is compared. For example, 10:00 and 15:00 on the same day both
        // give the same midnight, so data reloads and lastDate becomes now. After a 23:50 to 00:10
        // rollover the midnights differ, so there is no reload here.
        val lastDateStart = lastDate.withTimeAtStartOfDay()
        val currentDayStart = DateTime().withTimeAtStartOfDay()
        if (lastDateStart.isEqual(currentDayStart)) {
            if (isLoggedIn()) {
                initData()
                lastDate = DateTime()
            }
        }
    }

    fun onSetupEpgContentDone() {

        // -1 marks a newly created adapter, which needs no page restore; otherwise the pager's
        // current page is selected again.
        val currentPage = if (pagerAdapter != null) {
            viewPager.currentItem
        } else {
            pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher, channelImageFetcher, lastDate, mMode, this)
            viewPager.adapter = pagerAdapter
            -1
        }

        if (currentPage != -1) {
            viewPager.setCurrentItem(currentPage, false)
        }
    }

}
