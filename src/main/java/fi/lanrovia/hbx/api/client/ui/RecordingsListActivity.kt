package fi.lanrovia.hbx.api.client.ui

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchPagerAdapter
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.view.SlidingTabLayout

/**
 * The recordings list (menu "recordings", and the home rows' "more"): the recordings behind the
 * content_data_uri extra, or all recordings. A recording plays or opens its details; a
 * removed recording (result 2000 of the details) is passed on to the caller. It is also the app's
 * search (ACTION_SEARCH from the screens without a search of their own): the movies, recordings and
 * programmes found, a tab each.
 */
class RecordingsListActivity : DataAccessActivity(), ProgramCallbacksHandler.ProgramCallbacks, MediaGridFragment.Callbacks {
    companion object {
        const val ARG_CONTENT_DATA_URI = "content_data_uri"
        const val RECORDING_DETAIL_REQUEST_ID = 4
        const val RESULT_RECORDING_REMOVED = 2000
    }

    private var listFragment: RecordingsListFragment? = null
    private var detailProgram: ProgramMedia? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        detailProgram = lastCustomNonConfigurationInstance as? ProgramMedia
        if (Intent.ACTION_SEARCH == intent.action) {
            setContentView(R.layout.activity_search_pager)
            val pager = findViewById<ViewPager>(R.id.pager)!!
            pager.adapter = SearchPagerAdapter(supportFragmentManager, this, HttpClientHelper.getMediaQueryUrl(this),
                    intent.getStringExtra(SearchManager.QUERY) ?: "", this, this)
            findViewById<SlidingTabLayout>(R.id.pager_sliding_tabs)!!.setViewPager(pager)
            return
        }
        val contentUri = intent.getStringExtra(ARG_CONTENT_DATA_URI)
        val filter = if (contentUri == null) {
            MediaQueryFilter().addProfile(MediaProfileTerm.RECORDING).setView(MediaQueryFilter.MediaView.FULL)
        } else null
        val fragment = RecordingsListFragment.newInstance(contentUri ?: HttpClientHelper.getMediaQueryUrl(this),
                filter, false, R.layout.recordings_fragment_list, true, true)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        listFragment = fragment
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isLoggedIn) {
            initData()
        }
    }

    override fun initData() {
        listFragment?.init()
    }

    override fun onItemPlay(item: Media) {
        if (item is RecordingProgramMedia) {
            playbackStarter.createPlaybackIntent(item, R.id.async_task_create_playback_session)
        }
    }

    override fun onItemDetailsSelected(parentView: View, item: Media) {
        if (item is RecordingProgramMedia) {
            val intent = Intent(this, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, item.resourceHref)
            intent.putExtra("content_title", item.title)
            startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
        } else if (item is ProgramMedia) {
            detailProgram = item
            startActivityForResult(Intent(this, ProgramDetailActivity::class.java).putExtra(ProgramDetailActivity.ARG_MEDIA_RESOURCE, item.resourceHref),
                    TabloidEpgActivity.PROGRAM_DETAIL_REQUEST_ID)
        }
    }

    // a movie found opens its details from the grid itself
    override fun onItemDetailsSelected(mediaItem: Media) {}

    override fun onOpenBucket(bucket: MediaBucket<*>) {
        bucket.mediaLink?.let {
            startActivity(Intent(this, RecordingsListActivity::class.java).putExtra(ARG_CONTENT_DATA_URI, it.href)
                    .putExtra("activity_settings_array", Bundle().apply { putString("activity_name", bucket.name) }))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RECORDING_DETAIL_REQUEST_ID && resultCode == RESULT_RECORDING_REMOVED) {
            setResult(RESULT_RECORDING_REMOVED)
            listFragment?.init()
        } else if (requestCode == TabloidEpgActivity.PROGRAM_DETAIL_REQUEST_ID && resultCode == RESULT_OK && data != null) {
            // watch recording plays the programme found, watch its channel
            val media = if (data.hasExtra(ProgramDetailActivity.ARG_PROGRAM_INDEX)) detailProgram
                    else channelMediaHolder.getChannelById(data.getStringExtra(ProgramDetailActivity.ARG_STREAM_ID))
            playbackStarter.createPlaybackIntent(media, R.id.async_task_create_playback_session)
        }
    }

    override fun onResume() {
        super.onResume()
        currentScreenName = "Recordings"
    }

    @Suppress("DEPRECATION", "OverridingDeprecatedMember")
    override fun onRetainCustomNonConfigurationInstance(): Any? = detailProgram
}
