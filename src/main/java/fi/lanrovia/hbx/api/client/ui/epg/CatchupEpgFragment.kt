/*
 * Shows a horizontal strip of channel logos, a horizontal strip of dates, and a vertical list of
 * one channel's programs for the chosen day. onCreate reads the arguments and builds the channel
 * and date lists, and onCreateView must follow it because it feeds those lists to the adapters.
 * Picking a channel or a date calls fetchPrograms, which shows the programs already held and asks
 * EPGService for fresh ones. The fragment registers as program-set listener on the selected
 * channel only, and onProgramsUpdated cuts the channel's programs down to the chosen day and
 * refills the list. Scrolling the list slides the selector group out of view and back.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.collect.Lists
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.getChannelList
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.VerticalSpacer
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.DateTimeAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import org.joda.time.DateTime

class CatchupEpgFragment: DataAccessFragment(),
    View.OnClickListener,
    DateTimeAdapter.OnDateClickListener,
    RRRecyclerViewAdapter.OnItemClickListener,
    ChannelMedia.ProgramSetChangedListener,
    RecordingsMediaExpandableRVAdapter.RecordingButtonClickListener {

    companion object {
        private val TAG = CatchupEpgFragment::class.java.simpleName

        /**
         * The visible date is stored in the arguments as epoch millis and read back in onCreate,
         * while both image fetchers are only set on fields of the new instance.
         */
        fun newInstance(pos: Int, visibleDate: Date, imageFetcher: ImageFetcher, channelImageFetcher: ImageFetcher) = CatchupEpgFragment().apply {
            setImageFetcher(imageFetcher)
            setChannelImageFetcher(channelImageFetcher)
            arguments = Bundle().apply {
                putInt("channel_index", pos)
                putLong("visible_date", visibleDate.time)
            }
        }

        /**
         * Without this overload no mode is stored, and onCreate falls back to MODE_CATCHUP. A null
         * callbacks handler makes the details, play and bucket clicks do nothing.
         */
        fun newInstance(programCallbackHandler: ProgramCallbacksHandler.ProgramCallbacks, pos: Int, visibleDate: Date, imageFetcher: ImageFetcher, channelImageFetcher: ImageFetcher, mode: Int) = newInstance(pos, visibleDate, imageFetcher, channelImageFetcher).apply {
            arguments?.putInt("mode", mode)
            programCallbacksHandler = programCallbackHandler
        }
    }

    /**
     * Set in onCreate, so onCreateView, which adds it to the channel adapter, depends on onCreate
     * having run first.
     */
    private lateinit var mChannelList: List<ChannelMedia>
    /**
     * Holds the newest day first, so index 0 is the day the list was built; onResume relies on
     * that.
     */
    private var dateList: List<DateTime>? = null

    private var imageFetcher: ImageFetcher? = null
    private var channelImageFetcher: ImageFetcher? = null

    private var dateAdapter: DateTimeAdapter? = null

    private var channelDateSelectorGroup: View? = null
    /**
     * Chooses the day count, whether the day window is capped at the current time, and whether the
     * program list is reversed.
     */
    private var mode: Int = 0
    /**
     * Stops the global layout listener from adding the top spacer more than once per view;
     * onDestroyView resets it so a new view gets its own spacer.
     */
    private var spacerAdded = false

    /**
     * The one channel this fragment is registered on as listener; code that changes it unregisters
     * from the old channel first.
     */
    private var selectedChannel: ChannelMedia? = null
    private lateinit var mSelectedDate: DateTime
    private lateinit var mRecyclerView: RecyclerView
    private var programsAdapter: RecordingsMediaExpandableRVAdapter? = null
    private var programCallbacksHandler: ProgramCallbacksHandler.ProgramCallbacks? = null

    fun setImageFetcher(imageFetcher: ImageFetcher) {
        this.imageFetcher = imageFetcher
    }

    fun setChannelImageFetcher(imageFetcher: ImageFetcher) {
        this.channelImageFetcher = imageFetcher
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val mRootView: View = inflater.inflate(R.layout.fragment_catchup_channel_date, container, false)

        // Channel selection logo RecyclerView
        val channelLogoRV: RecyclerView = mRootView.findViewById(R.id.rv_media_channels)!!
        channelDateSelectorGroup = mRootView.findViewById(R.id.channel_date_selector_group)

        var layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = resources.getInteger(R.integer.layout_horizontal)
        layoutManager.isAutoMeasureEnabled = true

        channelLogoRV.layoutManager = layoutManager
        channelLogoRV.setHasFixedSize(true)

        // Date selection RecyclerView
        val dateRV: RecyclerView = mRootView.findViewById(R.id.rv_catchup_dates)!!
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = resources.getInteger(R.integer.layout_horizontal)
        layoutManager.isAutoMeasureEnabled = true

        dateRV.layoutManager = layoutManager
        dateRV.setHasFixedSize(true)

        // Program data RecyclerView
        mRecyclerView = mRootView.findViewById(R.id.item_list_container)!!
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = resources.getInteger(R.integer.layout_vertical)
        layoutManager.isAutoMeasureEnabled = true

        mRecyclerView.run {
            setLayoutManager(layoutManager)
            setHasFixedSize(true)
            // The selector group overlays the list, and its translationY follows the scroll,
            // clamped to between -height and 0. With height 200 and translationY -150, scrolling
            // down by 80 gives max(-200, -230) = -200; scrolling up by 50 then gives min(0, -150)
            // = -150.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    channelDateSelectorGroup?.let {
                        with(it) {
                            // Scroll down
                            if (dy > 0 && translationY > -height) {
                                translationY = max(-height.toFloat(), translationY - dy)
                                requestLayout()
                            }
                            // Scroll up
                            else if (dy < 0 && translationY < 0) {
                                translationY = min(0f, translationY - dy)
                            }
                        }
                    }
                }
            })
        }

        // Channels selection Adapter
        val channelAdapter = ChannelMediaRVAdapter(requireActivity()).apply {
            initAdapter(MediaLayoutSelector(R.layout.channel_item_logo_wide_static), channelImageFetcher)
            add(mChannelList)
        }
        // Highlights the first logo, matching the first channel that is selected further down.
        channelAdapter.setSelectedPosition(0)
        channelAdapter.setOnClickListener(this)
        channelLogoRV.adapter = channelAdapter

        // Default date
        mSelectedDate = DateTime()

        // Dates selection Adapter
        val dateAdapter = DateTimeAdapter(context, dateList!!, null, R.layout.date_list_item).apply {
            setOnDateClickListener(this@CatchupEpgFragment)
        }

        val spaceDecoration = SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin))
        channelLogoRV.addItemDecoration(spaceDecoration)
        dateRV.adapter = dateAdapter

        this.dateAdapter = dateAdapter

        // List of programs Adapter
        programsAdapter = RecordingsMediaExpandableRVAdapter(requireContext())
        programsAdapter?.run {
            initAdapter(MediaLayoutSelector()
                .addClassView(RecordingProgramMedia::class.java, R.layout.recording_media_list_item)
                .addClassView(ProgramMedia::class.java, R.layout.program_media_list_item)
                .addClassView(MediaBucket::class.java, R.layout.recording_media_card_item),
                imageFetcher, channelImageFetcher)

            // With no channels, nothing is selected or fetched and the program list stays empty.
            if (mChannelList.isNotEmpty()) {
                // initial search with first channel
                val channelMedia = mChannelList[0]
                selectedChannel?.unregisterProgramSetChangedListener(this@CatchupEpgFragment)

                channelMedia.registerProgramSetChangedListener(this@CatchupEpgFragment)
                selectedChannel = channelMedia

                // This runs before the adapter is attached to mRecyclerView, but programsAdapter
                // is already assigned, so onProgramsUpdated can fill it.
                fetchPrograms()
            }

            setHasStableIds(false)
            setOnClickListener(this@CatchupEpgFragment)
            setRecordingButtonClickedListener(this@CatchupEpgFragment)
            mRecyclerView.adapter = this
        }

        // Set initial top space for RecyclerView
        mRecyclerView.viewTreeObserver?.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!spacerAdded) {
                    val topPadding = channelDateSelectorGroup!!.height
                    mRecyclerView.addItemDecoration(VerticalSpacer(topPadding))
                    spacerAdded = true
                }
            }
        })

        return mRootView
    }

    /**
     * Clicks on items that are not channels are ignored. The listener moves from the old channel
     * to the new one, so only the selected channel triggers list updates.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        if (media is ChannelMedia) {
            val channelMedia = media as ChannelMedia
            selectedChannel?.unregisterProgramSetChangedListener(this)

            channelMedia.registerProgramSetChangedListener(this)
            selectedChannel = channelMedia

            fetchPrograms()
        }
    }

    override fun onClick(v: View?) {

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there are no arguments, DateTime receives null and Joda takes the current time.
        mSelectedDate = DateTime(arguments?.getLong("visible_date"))
        mode = arguments?.getInt("mode", ChannelMediaHolder.MODE_CATCHUP) ?: ChannelMediaHolder.MODE_CATCHUP

        dateList = createDateList(getDayCount())

        mChannelList = getChannelList(channelMediaHolder,requireContext(), mode)
    }

    override fun onResume() {
        super.onResume()

        // Rebuild the date list when the day has changed since it was created
        dateList?.get(0)?.let {
            // Only the day of month is compared. A list built on the 3rd and resumed on the 4th is
            // rebuilt with the 4th as its first entry.
            if (it.dayOfMonth != DateTime.now().dayOfMonth) {
                dateList = createDateList(getDayCount())
                dateList?.let { list -> dateAdapter?.setDateList(list) }
            }
        }
    }

    override fun onDestroyView() {
        // Unregistering here stops program updates from reaching a fragment whose views are gone.
        selectedChannel?.unregisterProgramSetChangedListener(this)
        selectedChannel = null
        spacerAdded = false
        super.onDestroyView()
    }

    override fun onDateClick(date: DateTime) {
        mSelectedDate = date

        fetchPrograms()
    }

    override fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<ProgramMedia>) {
        programCallbacksHandler?.onOpenBucket(mediaBucket)
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        //This is not used
    }


    /**
     * Does nothing when the fragment has no context or no channel is selected. It shows the
     * programs already held first, then requests the selected date's programs for this single
     * channel.
     */
    private fun fetchPrograms() {

        val context = context ?: return

        selectedChannel?.let {
            // Show the programs already loaded for the channel
            onProgramsUpdated(it)

            val channelMediaList: MutableList<ChannelMedia> = ArrayList()
            channelMediaList.add(it)
            EPGService.runFetchByChannelListAndTime(context, channelMediaList, mSelectedDate)
        }
    }

    /**
     * Returns num + 1 dates, today first and then one per earlier day, each at the current time of
     * day. num 0 gives only today, and num 7 gives eight entries.
     */
    private fun createDateList(num: Int): List<DateTime> {
        val today = DateTime()

        val list = (0..num).map {
            val time = today.minusDays(it).millis
            DateTime(time)
        }

        return list.toList()
    }

    /**
     * The argument is not used: the selected channel is looked up again in channelMediaHolder by
     * its id, and the !! throws if the holder no longer has it.
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        selectedChannel ?: return

        val newAdapterChannel = channelMediaHolder.getChannelById(selectedChannel!!.channelId)!!
        val programMediaList = newAdapterChannel.programs

        // See if there are programs for that channel in the list
        // that are on the same day as selectedDate
        val startHour = mSelectedDate.withTimeAtStartOfDay()
        // The window ends at the next midnight, but in RETV and CATCHUP modes an end that lies in
        // the future is cut back to now. Selecting today at 14:00 gives 00:00 to 14:00; selecting
        // yesterday gives yesterday 00:00 to today 00:00.
        val nextStartHour = DateTime(mSelectedDate.withTimeAtStartOfDay().millis).plusDays(1).run {
            if ((mode == ChannelMediaHolder.MODE_RETV || mode == ChannelMediaHolder.MODE_CATCHUP) && isAfter(DateTime.now())) {
                DateTime.now()
            } else {
                this
            }
        }

        var firstItem: ProgramMedia? = null
        var lastItem: ProgramMedia? = null

        // Relies on the list being in start-time order. firstItem is the first program starting
        // at or after midnight, and lastItem is the last one starting before the window end.
        programMediaList.forEach { program ->

            if (firstItem == null && !program.mStartTime.isBefore(startHour)) {
                firstItem = program
            }
            if (firstItem != null && program.mStartTime.isBefore(nextStartHour)) {
                lastItem = program
            }
        }


        // indexOf compares with equals, and a null item gives -1.
        var startIndex = programMediaList.indexOf(firstItem)
        var endIndex = programMediaList.indexOf(lastItem)

        // If no program falls in the window, 0 and -1 turn the subList below into an empty list
        // instead of failing.
        if (-1 == startIndex || -1 == endIndex) {
            startIndex = 0
            endIndex = -1
        }

        var programMediaSubList: List<ProgramMedia> = programMediaList.subList(startIndex, endIndex + 1)

        val adapter = programsAdapter
        // The list is rebuilt only if its size or any item at the same position differs from what
        // the adapter holds.
        var mustUpdate = adapter == null || adapter.itemCount != programMediaSubList.size

        if (!mustUpdate) {
            for (i in programMediaSubList.indices) {
                if (programMediaSubList[i] != adapter!!.getItem(i)) {
                    mustUpdate = true
                    break
                }
            }
        }

        if (mustUpdate) {
            // Update adapter
            adapter?.run {
                // The adapter is cleared even when the window is empty, which leaves the list
                // blank.
                clear()
                if (endIndex >= startIndex) {
                    // Every mode except EPG shows the newest program first. Guava's Lists.reverse
                    // returns a reversed view of the sublist.
                    programMediaSubList = if (this@CatchupEpgFragment.mode != ChannelMediaHolder.MODE_EPG) {
                        Lists.reverse(programMediaSubList)
                    } else {
                        programMediaSubList
                    }
                    add(programMediaSubList)
                    notifyDataSetChanged()
                }
            }
        }
    }

    private fun getDayCount(): Int {
        // EPG mode shows only today. An unknown mode gets 7, which createDateList turns into eight
        // days.
        return when (mode) {
            ChannelMediaHolder.MODE_EPG -> 0
            ChannelMediaHolder.MODE_CATCHUP -> resources.getInteger(R.integer.num_catchup_days)
            ChannelMediaHolder.MODE_RETV -> resources.getInteger(R.integer.num_retv_days)
            else -> 7
        }
    }

    override fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int) {
        // Any other button id is ignored.
        when(buttonId) {
            R.id.button_details -> programCallbacksHandler?.onItemDetailsSelected(v, media)
            // This button id comes from the fi.lanrovia.alcom resources, not this module's R.
            fi.lanrovia.alcom.R.id.button_recording_watch -> programCallbacksHandler?.onItemPlay(media)
        }
    }

    override fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int) {
        when(buttonId) {
            R.id.button_details -> programCallbacksHandler?.onItemDetailsSelected(v, media)
            // Recordings can also be played from image_button_play, besides the watch button.
            fi.lanrovia.alcom.R.id.button_recording_watch, R.id.image_button_play -> programCallbacksHandler?.onItemPlay(media)
        }
    }
}
