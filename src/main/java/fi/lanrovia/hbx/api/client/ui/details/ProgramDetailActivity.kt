/*
 * The programme can be shown twice: first from the channel data already held in
 * channelMediaHolder, then from the fetched HAL resource. Both paths end in showProgram, which
 * stores the programme and refreshes the single detail fragment. initData runs in onPostCreate,
 * after onCreate may have found the cached programme. When no media_resource extra was given, that
 * programme's own link is fetched instead, and the activity closes only when neither link exists.
 * The fragment sends its watch buttons back here, where the result intent is built before the
 * activity finishes.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import org.joda.time.DateTime

/**
 * Details of one programme. The programme is the one of channel `stream_id` starting at
 * `program_index` (millis), shown at once from the channel's programmes, then fetched in full from
 * `media_resource` (or its own resource). Watch returns RESULT_OK with `stream_id` (the caller
 * plays the channel); watch recording adds `program_index` (the caller plays the programme).
 */
class ProgramDetailActivity : DataAccessActivity(), MediaDetailFragment.MediaDetailControlsCallbacks {

    /**
     * Channel id from the intent, echoed back in the result; when it is null, the programme's
     * channelId is used instead.
     */
    private var streamId: String? = null
    /**
     * Stays null when the intent has no program_index, and then nothing is shown before the fetch
     * returns.
     */
    private var programStart: DateTime? = null
    private var mediaResource: String? = null
    /**
     * The programme currently shown, set by showProgram; initData falls back to its resource link.
     */
    private var program: ProgramMedia? = null

    private lateinit var detailFragment: ProgramMediaDetailFragment
    private lateinit var imageFetcher: ImageFetcher
    private lateinit var backdropImageFetcher: ImageFetcher

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the resources do not ask for a full-screen detail, the activity is a dialog that
        // closes on a touch outside it.
        if (!resources.getBoolean(R.bool.detail_dialog_as_full_activity)) {
            setFinishOnTouchOutside(true)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)

        streamId = intent.getStringExtra(ARG_STREAM_ID)
        // The hasExtra check keeps a missing extra from becoming a start time of 0.
        if (intent.hasExtra(ARG_PROGRAM_INDEX)) {
            programStart = DateTime(intent.getLongExtra(ARG_PROGRAM_INDEX, 0))
        }
        mediaResource = intent.getStringExtra(ARG_MEDIA_RESOURCE)

        val thumbnailWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        // The thumbnail height is 1.25 times the width; 200 px wide asks for 250 px tall.
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, thumbnailWidth, (thumbnailWidth * 1.25f).toInt())
        backdropImageFetcher = ImageFetcherHelper.getImageFetcher(this,
                resources.getDimensionPixelSize(R.dimen.promo_backdrop_width),
                resources.getDimensionPixelSize(R.dimen.promo_backdrop_height))

        // After a recreation, the existing fragment is reused rather than a second one being
        // added. commitNow adds a new fragment at once, before showProgram below can use it.
        detailFragment = supportFragmentManager.findFragmentById(R.id.container_frame) as? ProgramMediaDetailFragment
                ?: ProgramMediaDetailFragment().also {
                    supportFragmentManager.beginTransaction().add(R.id.container_frame, it).commitNow()
                }

        val start = programStart
        if (start != null) {
            // A missing channel, or no programme at that start, leaves the page empty until the
            // fetch returns.
            channelMediaHolder.getChannelById(streamId)?.getProgram(start)?.let { showProgram(it) }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isLoggedIn) {
            initData()
        }
    }

    override fun initData() {
        val href = mediaResource ?: program?.resourceHref
        // With no link, a programme already shown from the cache stays. Otherwise there is nothing
        // to show, so the activity closes.
        if (href.isNullOrEmpty()) {
            if (program == null) {
                finish()
            }
            return
        }
        // The thread-pool executor runs this fetch alongside other AsyncTasks instead of queuing
        // it behind them.
        AsyncHALContentTask(this as Context, TASK_FETCH_PROGRAM).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, href)
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        // An empty result, or one arriving after the activity began finishing, is dropped.
        if (resultingRR == null || isFinishing || isDestroyed) {
            return false
        }
        if (taskID == TASK_FETCH_PROGRAM) {
            (HalObjectInstantiator.getObjectFromReadableRepresentation(resultingRR) as? ProgramMedia)?.let { showProgram(it) }
        }
        return true
    }

    private fun showProgram(media: ProgramMedia) {
        program = media
        // An empty channel name keeps the current title.
        if (media.channelName.isNotEmpty()) {
            title = media.channelName
        }
        detailFragment.setImageFetcher(media, imageFetcher, backdropImageFetcher)
        // The call is made here directly because onViewCreated fills the views only once, when the
        // view is first created.
        detailFragment.setViewData()
    }

    override fun onMediaControlsClick(v: View, media: Media) {
        val programMedia = media as? ProgramMedia ?: return
        val result = Intent().putExtra(ARG_STREAM_ID, streamId ?: programMedia.channelId)
        // Other controls do nothing on this screen.
        when (v.id) {
            R.id.button_watch -> {
                setResult(RESULT_OK, result)
                finish()
            }
            R.id.button_recording_watch -> {
                // The start time is returned in millis under program_index, the same key this
                // activity reads on start.
                setResult(RESULT_OK, result.putExtra(ARG_PROGRAM_INDEX, programMedia.mStartTime.millis))
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        const val ARG_STREAM_ID = "stream_id"
        const val ARG_PROGRAM_INDEX = "program_index"
        const val ARG_MEDIA_RESOURCE = "media_resource"
        private const val TASK_FETCH_PROGRAM = 0
    }
}
