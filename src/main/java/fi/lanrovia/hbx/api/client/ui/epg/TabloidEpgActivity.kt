/*
 * Runs a program guide in which each ViewPager page holds columnCount program tabloids, with a
 * horizontal channel list that follows the pager. onCreate builds the layout, the shared channel
 * image fetcher, the date title, the tabs and the channel list. onPostCreate calls initData when
 * logged in, and initData creates the pager adapter through onSetupEpgContentDone;
 * onChannelsUpdated later rebuilds the list and the adapter. The one epgDate is handed to the
 * pager adapter and pushed into the visible pages. Page index times columnCount gives a channel
 * index, and that mapping is used both ways between the pager and the channel list.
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
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.EpgCollectionPagerAdapter
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.datasource.getChannelList
import fi.lanrovia.hbx.api.client.ui.DatePickerActivityDialog
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.view.ChannelSlidingTabLayout
import fi.lanrovia.view.SlidingTabLayout
import org.joda.time.DateTime
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import kotlin.math.floor

/**
 * Shows the EPG as tabloids: a pager of program tabloids per channel, with a
 * channel list that follows the pager and scrolls it when a channel is clicked.
 * The shown date is picked from the action bar title.
 */
open class TabloidEpgActivity : DataAccessActivity(),
        ProgramArrayAdapter.ProgramClickListener, ChannelMediaHolder.ChannelSetChangedListener,
        RRRecyclerViewAdapter.OnItemClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Request codes tell results apart in onActivityResult, and the ARG_ keys are read from the
     * launching intent.
     */
    companion object {
        val logTag = TabloidEpgActivity::class.java.simpleName
        /**
         * A true value selects one tabloid per page and the on-now layout, both here and after
         * configuration changes.
         */
        const val ARG_ON_NOW = "on_now_mode"
        /**
         * Holds a stream id, read only when the pager adapter is first created, to open the page
         * of that channel.
         */
        const val ARG_SHOW_CHANNEL = "show_channel"
        const val PROGRAM_DETAIL_REQUEST_ID = 1
        const val DATE_PICKER_REQUEST_ID = 2
        /**
         * Passed as the request code to every playbackStarter call in onActivityResult.
         */
        const val ASYNC_TASK_CREATE_RECORDING_SESSION = 3
    }

    /**
     * Stays null until onSetupEpgContentDone or onChannelsUpdated creates it;
     * onSetupEpgContentDone treats null as first setup, and updateTitle skips the page refresh
     * while it is null.
     */
    private var pagerAdapter: EpgCollectionPagerAdapter? = null
    /**
     * The same instance is handed to the pager adapter and to each page's ProgramArrayAdapter; a
     * picked date replaces it only when the pager adapter accepts that date.
     */
    private lateinit var epgDate: DateTime
    private lateinit var channelImageFetcher: ImageFetcher
    private var channelImageWidth = 0
    private var channelImageHeight = 0
    /**
     * Tabloids per page; it is the divisor in onMediaItemClick and onSetupEpgContentDone, so the
     * tabloid_columns resource must be above zero.
     */
    protected var columnCount = 0
    private var onNowMode = false
    private lateinit var channelListView: RecyclerView
    private lateinit var channelAdapter: ChannelMediaRVAdapter
    private var tabLayout: SlidingTabLayout? = null

    /**
     * Maps a channel position to the page that holds it: with 3 columns, position 7 gives page 7/3
     * = 2, and the pager scrolls there smoothly.
     */
    override fun onMediaItemClick(view: View, pItem: Media, position: Int) =
            findViewById<ViewPager>(R.id.pager)!!.setCurrentItem(position/columnCount, true)

    override fun onBucketItemClick(view: View, pBucket: MediaBucket<*>, position: Int) {}
    /**
     * Subclasses may override this; the value goes to the category filter, getChannelList and
     * every pager adapter built here.
     */
    open val mMode: Int = ChannelMediaHolder.MODE_EPG

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // When not logged in, data is set up later by the login branch of onActivityResult, which
        // also calls initData.
        if (isLoggedIn()) initData()
        try {
            findViewById<FrameLayout>(R.id.channel_categories_container)?.apply {
                // The container's visibility comes from this expression: the filter fragment is
                // installed and VISIBLE only when the resource flag is set, else the container is
                // GONE.
                visibility = (if (resources.getBoolean(R.bool.uses_channel_category_filters)
                        && this@TabloidEpgActivity.findViewById<FrameLayout>(R.id.channel_categories_container) != null) {
                    CategoryFilterFragment
                            .newInstance(false, R.layout.generic_fragment_list, false, mMode).let {
                        supportFragmentManager.beginTransaction()
                                .replace(this@TabloidEpgActivity.findViewById<FrameLayout>(R.id.channel_categories_container)!!.id, it)
                                .commit()
                    }
                    View.VISIBLE
                } else View.GONE)
            }
        } catch (e: IllegalStateException) {
            Log.w(logTag, "unable to set categories fragment", e)
        }
    }

    override fun initData() {
        // The title is set first; the spinner is hidden at once if channels are already held, a
        // channel fetch is started, and then the pager is set up or re-paginated.
        updateTitle()
        if (!channelMediaHolder.getChannelMediaList().isEmpty()) {
            setShowWaitSpinner(false)
        }
        EPGService.runFetchChannelData(this)
        onSetupEpgContentDone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The spinner stays on until initData finds a non-empty channel list.
        setShowWaitSpinner(true)
        channelMediaHolder.isChannelListLoaded()
        onNowMode = intent.getBooleanExtra(ARG_ON_NOW, false)

        val layout: Int
        if (onNowMode) {
            columnCount = 1 //aux for 'on  now' activity
            layout = R.layout.activity_tabloid_epg_on_now
        } else {
            columnCount = resources.getInteger(R.integer.tabloid_columns)
            layout = R.layout.activity_tabloid_epg
        }
        setContentView(layout)

        // set epgDate which is a ref to DateTime object to be shared among the fragments
        epgDate = DateTime()
        // The fetcher is sized to the channel logo dimensions and is shared by the tab logos, the
        // channel list and every pager adapter.
        channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        channelImageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight)
        channelImageFetcher.setUniform(true)

        // Set up the action bar; its title opens the date picker.
        val actionBar = supportActionBar
        // The custom title view replaces the built-in title; tapping it opens the date picker, and
        // updateTitle writes the date into it.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true)

            val actionBarView = layoutInflater.inflate(R.layout.actionbar_title, null)
            val actionBarTitle = actionBarView.findViewById<View>(R.id.action_bar_title) as TextView
            actionBarTitle.setOnClickListener {
                if (it.id == R.id.action_bar_title) {
                    openDatePickerDialog()
                }
            }
            actionBar.customView = actionBarView
        }


        // channel tabs
        tabLayout = findViewById<SlidingTabLayout?>(R.id.pager_sliding_tabs)
        // The tab strip is optional in the layouts, so every use goes through a safe call.
        tabLayout?.apply {
            // Assign a custom view creator which is responsible for producing
            // the Views used in the tabs.
            setCustomTabView(R.layout.channel_item_logo_wide_static, R.id.channel_text_view)
            // Set the color of the tab indicator
            setSelectedIndicatorColors(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resources.getColor(R.color.skin_primary_color, theme)
            } else {
                @Suppress("DEPRECATION")
                resources.getColor(R.color.skin_primary_color)
            })

            // For Tab layouts with logos the logo ImageView can be added with an ID like this:
            if (this is ChannelSlidingTabLayout) {
                setCustomImageView(fi.lanrovia.alcom.R.id.logo, channelImageFetcher)
            }
        }

        // channels list
        channelListView = findViewById(R.id.rv_media_channels)!!
        channelListView.apply {
            val llm: LinearLayoutManager = LinearLayoutManager(this@TabloidEpgActivity)
            llm.orientation = resources.getInteger(R.integer.layout_horizontal)
            llm.recycleChildrenOnDetach = true
            layoutManager = llm
            setHasFixedSize(true)
            // Clicks on channels come back to onMediaItemClick, which moves the pager.
            channelAdapter = ChannelMediaRVAdapter(this@TabloidEpgActivity).also {
                it.initAdapter(MediaLayoutSelector(R.layout.channel_item_logo_wide_static), channelImageFetcher)
                it.setOnClickListener(this@TabloidEpgActivity)
                addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
                addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
                setAdapter(it)
            }
        }
        // Fills the list from whatever the holder has now; onChannelsUpdated calls this again when
        // the channel set changes.
        loadChannels()
    }

    /**
     * Resets the selection to the first channel before adding the list for the current mode.
     */
    private fun loadChannels() {
        val channelList = getChannelList(channelMediaHolder, this, mMode)
        channelAdapter.apply {
            setSelectedPosition(0)
            add(channelList)
        }
    }

    override fun onPause() {
        super.onPause()
        // The listener is registered only while resumed, so channel changes while paused do not
        // call onChannelsUpdated.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Program Guide")
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    /**
     * These callbacks all go through updateTitle, so the custom title keeps showing epgDate after
     * drawer, menu or section changes.
     */
    override fun onSectionAttached(number: String) = updateTitle()
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        updateTitle()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNavigationDrawerItemSelected(position: Int) {
        super.onNavigationDrawerItemSelected(position)
        updateTitle()
    }

    override fun restoreActionBar() = updateTitle()

    /**
     * Sends the current date under "date_time"; onActivityResult reads the picked date back under
     * the same key.
     */
    fun openDatePickerDialog() {
        startActivityForResult(
                Intent(this, DatePickerActivityDialog::class.java)
                        .putExtra("date_time", epgDate.millis),
                DATE_PICKER_REQUEST_ID)
    }

    /**
     * nextPage and prevPage move the pager one page with arrowScroll to the right or left.
     */
    fun nextPage() {
        findViewById<ViewPager>(R.id.pager)!!.arrowScroll(View.FOCUS_RIGHT)
    }

    fun prevPage() {
        findViewById<ViewPager>(R.id.pager)!!.arrowScroll(View.FOCUS_LEFT)
    }

    private fun updateTitle() {
        // The date string is followed by a small down triangle that marks the title as tappable.
        val tabTitle = "${DateFormatHelper.getDateString(this, epgDate)} \u25be"
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.customView?.let {
            (it.findViewById<View>(R.id.action_bar_title) as TextView).text = tabTitle
        }
        // Visible pages are refreshed only when the adapter reports that setDate took the date.
        pagerAdapter?.let { if (it.setDate(epgDate)) refreshPageDates() }
    }

    /**
     * Only the pages the ViewPager currently holds as children are updated: each page's tabloid
     * RecyclerView adapter gets epgDate and rebinds all rows.
     */
    fun refreshPageDates() {
        for (i in 0 until findViewById<ViewPager>(R.id.pager)!!.childCount) {
            findViewById<ViewPager>(R.id.pager)!!.getChildAt(i).apply {
                findViewById<RecyclerView>(R.id.epgTabloidContainer)!!.apply {
                    (adapter as ProgramArrayAdapter?)?.apply { setNewDate(epgDate); notifyDataSetChanged() }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When the menu is disabled, Home works as back: the activity finishes with
        // RESULT_CANCELED and consumes the event.
        return if (item.itemId == android.R.id.home) {
            if (!resources.getBoolean(R.bool.enable_menu)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
            super.onOptionsItemSelected(item)
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            val message = "Login Result was: $resultCode"
            // Login result OK.
            initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            // program_index is the program start time in milliseconds, as put by onProgramClick,
            // and is the key for looking the program up on its channel.
            if (data != null && data.hasExtra("program_index")) {
                try {
                    val streamId = data.getStringExtra("stream_id")
                    val programIndex = DateTime(data.getLongExtra("program_index", 0))
                    val program = channelMediaHolder.getChannelById(streamId)?.getProgram(programIndex)
                    // The non-null assertion throws when the channel or the program is not found,
                    // and the catch below turns that into a log line.
                    val message = "Opening recording: ${program!!.name}"
                    // Recordings are cast so the recording overload of createPlaybackIntent is
                    // used.
                    if (program is RecordingProgramMedia) {
                        val info = (program as RecordingProgramMedia)
                        playbackStarter.createPlaybackIntent(info, ASYNC_TASK_CREATE_RECORDING_SESSION)
                    } else {
                        playbackStarter.createPlaybackIntent(program, ASYNC_TASK_CREATE_RECORDING_SESSION)
                    }
                } catch (e: NullPointerException) {
                    Log.w(logTag, "Unable to find program")
                }
            } else if (data != null) { // no program index, play the channel
                val channel = channelMediaHolder.getChannelById(data.getStringExtra("stream_id"))
                playbackStarter.createPlaybackIntent(channel, ASYNC_TASK_CREATE_RECORDING_SESSION)
            }
        } else if (requestCode == DATE_PICKER_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            val timestamp = data?.getLongExtra("date_time", 0)
            // A timestamp of 0, which is also the value when the extra is missing, means no date
            // was picked, so nothing changes.
            if (timestamp == 0L) return
            val newDate = DateTime(timestamp)
            val adapter = pagerAdapter
            // The new date is kept only if a pager adapter exists and accepts it; otherwise
            // epgDate and the title stay as they were.
            if (adapter != null && adapter.setDate(newDate)) {
                this@TabloidEpgActivity.epgDate = newDate
                updateTitle()
                refreshPageDates()
            }
        }
    }

    /**
     * Rebuilds the channel list and replaces the pager adapter with one for the new channel set;
     * the page change listener added in onSetupEpgContentDone stays on the same ViewPager.
     */
    override fun onChannelsUpdated() {
        loadChannels()
        pagerAdapter = EpgCollectionPagerAdapter(
                supportFragmentManager, this,
                channelImageFetcher, columnCount, epgDate, mMode, onNowMode).also { adapter ->
            findViewById<ViewPager>(R.id.pager)!!.apply {
                setAdapter(adapter)
                tabLayout?.apply {
                    setViewPager(this@TabloidEpgActivity.findViewById<ViewPager>(R.id.pager))
                }
            }
        }
    }

    override fun onProgramClick(view: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(applicationContext, ProgramDetailActivity::class.java)
        // The start time and the channel id let onActivityResult find this program again when the
        // details screen returns a result.
        intent.putExtra("program_index", program.mStartTime.millis)
        intent.putExtra("stream_id", channelId)
        // The details screen scales up from the bounds of the clicked view.
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID,
                ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Column count depends on the new configuration, so it is read again and the pager is
        // re-paginated.
        columnCount = if (onNowMode) 1 else resources.getInteger(R.integer.tabloid_columns)
        onSetupEpgContentDone()
    }

    fun onSetupEpgContentDone() {
        pagerAdapter?.also { adapter ->
            val oldActualPosition = findViewById<ViewPager>(R.id.pager)!!.currentItem * adapter.tabloidsPerPage
            adapter.tabloidsPerPage = columnCount
            // then show the page that holds the previously first shown tabloid
            findViewById<ViewPager>(R.id.pager)!!
                    .setCurrentItem(floor(oldActualPosition * 1.0 / columnCount).toInt(), false)
        } ?: run {
            // On the first call the adapter is created and the activity is registered once for
            // page changes, which keeps the channel list in step.
            pagerAdapter = EpgCollectionPagerAdapter(
                    supportFragmentManager,
                    this, channelImageFetcher,
                    columnCount, epgDate, mMode, onNowMode).also { adapter ->
                findViewById<ViewPager>(R.id.pager)!!.apply {
                    setAdapter(adapter)
                    this.addOnPageChangeListener(this@TabloidEpgActivity)
                    tabLayout?.apply {
                        setViewPager(this@TabloidEpgActivity.findViewById<ViewPager>(R.id.pager))
                    }
                }
            }

            // Consume intent extra data
            intent?.extras?.apply {
                // If the adapter is missing, x is -1; ViewPager clamps negative items to the first
                // page.
                getString(ARG_SHOW_CHANNEL)?.let { streamId ->
                    val x = pagerAdapter?.getPageOf(channelMediaHolder.getChannelById(streamId)) ?: -1
                    findViewById<ViewPager>(R.id.pager)!!.currentItem = x
                }
            }
        }
    }

    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // During scrolling, position is the leftmost visible page, so with 3 columns page 2
        // selects channel 6 and scrolls the list to it.
        channelAdapter.setSelectedPosition(position * columnCount).also {
            channelListView.smoothScrollToPosition(position * columnCount)
        }
    }

    override fun onDestroy() {
        // The scope ProgramArrayAdapter opened under this class's name is closed, so its objects do
        // not outlive the activity.
        getKoin().getOrCreateScope(javaClass.simpleName, named("EPG_PROGRAM")).close()
        super.onDestroy()
    }
}
