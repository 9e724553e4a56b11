/*
 * Drives an EPG day grid in which each row covers a block of groupHoursCount hours and holds one
 * nested RecyclerView per channel, listing that channel's programs inside the block.
 * setChannelAndDate and setNewDate set the channels and day, drop cached item IDs and start
 * program fetches for that day and the next. Channels report new data through onProgramsUpdated,
 * which drops the IDs and rebinds every row. Binding a row runs populateProgramGroup, which
 * creates any missing per-channel lists (sharing one view pool from a Koin scope), fills them and
 * returns the program count. Clicks from the nested lists reach the activity when it implements
 * ProgramClickListener.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool
import com.google.common.base.Objects
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.wrapContent
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named

class ProgramArrayAdapter(private val activity: Activity) : RecyclerView.Adapter<ProgramArrayAdapter.ProgramRowViewHolder>(),
    ChannelMedia.ProgramSetChangedListener, RRRecyclerViewAdapter.OnItemClickListener, KoinComponent {

    companion object {
        val TAG = ProgramArrayAdapter::class.simpleName

        /**
         * Exposed as a plain static field; getDisplayStart adds it, so with 4 the first row starts
         * at 04:00 and the last block runs up to 04:00 on the next day.
         */
        @JvmField
        val EPG_TIME_DISPLACEMENT = 4 //hours the displayed day is shifted forward from 00:00

        /**
         * Shared by all instances and reassigned by each adapter's init; the static view holders
         * read it to print their hour label.
         */
        lateinit var mDateFormatTime: DateTimeFormatter
        private val cachedRows = ArrayList<View>()
        /**
         * Counts attachments across every instance; cachedRows is cleared only when it drops back
         * to zero.
         */
        var numAdaptersAttached = 0
    }

    private var channels : List<ChannelMedia> = ArrayList()
    /**
     * Epoch placeholder until setChannelAndDate or setNewDate supplies a day.
     */
    private var visibleDateStart = DateTime(0)
    private var groupHoursCount = activity.resources.getInteger(R.integer.epg_group_hours_count)
    private val inflater = LayoutInflater.from(activity)
    private var clickListener: ProgramClickListener? = null
    private var dataListener: ProgramDataListener? = null
    private val recycledViewPool : RecycledViewPool
    /**
     * Item IDs keyed by position; cleared whenever the channels, the date or any channel's
     * programs change, so IDs are recomputed from fresh data.
     */
    private val itemIdCache = mutableMapOf<Int,Long>()

    init {
        mDateFormatTime = DateFormatHelper.getTimeFormat(activity)
        // Without this interface on the activity, program clicks are dropped.
        if (activity is ProgramClickListener) {
            clickListener = activity
        }
        // RecyclerView only accepts this before any observer is registered, so it must stay in
        // init.
        setHasStableIds(true)
        // The scope ID is the activity's class name, so adapters in activities of the same class
        // share one scope and one pool.
        val epgScope = getKoin().getOrCreateScope(activity.javaClass.simpleName, named("EPG_PROGRAM"))
        // If resolving the pool throws IllegalStateException, a warning is logged and a private
        // pool is used instead.
        recycledViewPool = try {
            epgScope.get<RecycledViewPool>(RecycledViewPool::class, null, null)
        } catch (e: IllegalStateException) {
            Log.w(TAG, e.localizedMessage, e)
            RecycledViewPool()
        }
    }

    interface ProgramClickListener {
        fun onProgramClick(v: View, program: ProgramMedia, channelId: String)
    }

    fun setOnProgramDataListener(aListener: ProgramDataListener) {
        dataListener = aListener
    }

    interface ProgramDataListener {
        fun onProgramsLoaded(changedPosition: Int)
    }

    class ProgramRowViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        lateinit var visibleHourStart: DateTime
        /**
         * visibleHourStart must be assigned before this call; a block with no programs collapses
         * to height 0.
         */
        fun bindContent(programCount: Int) {
            this.programCount = programCount
            hourText.text = mDateFormatTime.print(visibleHourStart)
            rowLayout.layoutParams.height = if (programCount>0) wrapContent else 0
        }
        private val rowLayout : ConstraintLayout = item.findViewById(R.id.llEpgRow)!!
        private val hourText: TextView = item.findViewById(R.id.tvHourGroupText)!!
        val programRow : LinearLayout = item.findViewById(R.id.tabloidEpgProgramRow)!!
        var programCount = 0
    }

    /**
     * Returns a new DateTime; for a day starting at midnight this gives 04:00.
     */
    fun getDisplayStart() : DateTime =
        DateTime(visibleDateStart).plusHours(EPG_TIME_DISPLACEMENT)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramRowViewHolder {
        val rowLayout = inflater.inflate(R.layout.tabloid_epg_row, parent, false)
        return ProgramRowViewHolder(rowLayout)
    }

    /**
     * Number of hour groups in a day
     */
    override fun getItemCount(): Int {
        // Integer division: 3 hours gives 8 rows, while 5 would give 4 rows covering only 20
        // hours.
        return 24/groupHoursCount
    }

    /**
     * The ID is a hash of the channel list, every program in the block and the block bounds, so a
     * block whose content changes gets a new ID once the cache is cleared. Example: position 2
     * with 3-hour groups covers 10:00 to 13:00 of the display day.
     */
    override fun getItemId(position: Int): Long {
        val storedId   = itemIdCache[position]
        if (storedId != null) {
            return storedId
        }
        val startHour  = getDisplayStart().plusHours(position*groupHoursCount)
        val endHour    = DateTime(startHour).plusHours(groupHoursCount)
        val itemMedias = ArrayList<Any>()
        channels.forEach { channel ->
            itemMedias.addAll(channel.getProgramsBetween(startHour, endHour))
        }
        val itemId = Objects.hashCode(channels, itemMedias, startHour, endHour).toLong()
        itemIdCache[position] = itemId
        return itemId
    }

    /**
     * Programrow callback, view has been created, populate views inside it.
     */
    override fun onBindViewHolder(item: ProgramRowViewHolder, position: Int) {
        // Empties the nested lists first so a reused holder never shows the previous block's
        // programs.
        onViewRecycled(item)
        val viewGroup = item.itemView as ViewGroup

        val newRowCount = populateProgramGroup(item.programRow, position)
        // Notifies only when the count moves by more than 2 from what this holder last showed: 10
        // to 13 notifies, 10 to 12 does not. A new holder starts from 0.
        if (dataListener != null && (abs(newRowCount - item.programCount) > 2)) {	//Data has changed for this group
            dataListener?.onProgramsLoaded(position)
        }

        val groupHourStart = getDisplayStart().plusHours(position*groupHoursCount)
        item.visibleHourStart = groupHourStart
        item.bindContent(newRowCount)
    }

    override fun onViewRecycled(holder: ProgramRowViewHolder) {
        // Every child is expected to be a RecyclerView with a ProgramMediaRVAdapter, as built in
        // populateProgramGroup; anything else fails the cast.
        holder.programRow.children.forEach { programRecycler ->
            val adapter = (programRecycler as RecyclerView).adapter as ProgramMediaRVAdapter
            adapter.set(emptyList<ProgramMedia>())
        }
        super.onViewRecycled(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        ++numAdaptersAttached
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        --numAdaptersAttached
        if (numAdaptersAttached == 0) {
            cachedRows.clear();
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Fill in ProgramMedia items to view containers, returns the number of programs shown
     */
    fun populateProgramGroup(programSet: LinearLayout, position: Int): Int {
        // Same block bounds as getItemId, so IDs and contents describe the same hours.
        val groupHourStart = getDisplayStart().plusHours(position*groupHoursCount)
        val groupHourEnd = DateTime(groupHourStart).plusHours(groupHoursCount)
        var rowCount = 0
        var channelIndex = 0

        //prepare views for fill
        channels.forEach { channel ->
            if (programSet.childCount <= channelIndex) {
                RecyclerView(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                    )
                    layoutManager = LinearLayoutManager(activity)
                    // One shared pool lets program item views be reused across channels and rows.
                    this.setRecycledViewPool(recycledViewPool) //recycled view pools from koin scopes
                    val programMediasAdapter = ProgramMediaRVAdapter(activity, emptyList())
                    programMediasAdapter.initAdapter(MediaLayoutSelector(R.layout.program), null)
                    programMediasAdapter.setOnClickListener(this@ProgramArrayAdapter)
                    adapter = programMediasAdapter
                    this.setItemViewCacheSize(6) //preload
                }.also { rv ->
                    programSet.addView(rv)
                }
            }
            ++channelIndex
        }

        // The index ties each child to the channel at the same position in channels.
        val indexedRows = programSet.children.toList().mapIndexed { index, view -> Pair(index, view) }

        //fill views with data
        runBlocking {
            indexedRows.forEach { (index, view) ->
                val programMediaAdapter: ProgramMediaRVAdapter = (view as RecyclerView).adapter as ProgramMediaRVAdapter
                // Children past the end of the channel list get an empty list.
                val programs = channels.getOrNull(index)?.getProgramsBetween(groupHourStart, groupHourEnd) ?: emptyList()
                programMediaAdapter.set(programs)
                programMediaAdapter.notifyDataSetChanged()
                rowCount += programs.size
            }
        }

        return rowCount
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        // Bucket items are not expected here; any such click throws.
        throw NotImplementedError()
    }

    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // Assumes the nested lists hold only ProgramMedia; the program's channelId is passed on as
        // the channel ID.
        val program = media as ProgramMedia
        val scheduleId = program.channelId
        clickListener?.onProgramClick(v, program, scheduleId)
    }

    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        // Updates from channels outside the current list are ignored.
        if (channels.contains(channelMedia)) {
            itemIdCache.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * List of channels and date
     */
    fun setChannelAndDate(channelList: List<ChannelMedia>, aNewCalendarDate: DateTime) {
        // While a list observes this adapter, the subscription moves to the new channels.
        if (hasObservers()) channels.forEach { x -> x.unregisterProgramSetChangedListener(this) }
        channels        = channelList
        if (hasObservers()) channels.forEach { x -> x.registerProgramSetChangedListener(this) }
        // Stored at midnight; the 04:00 displacement is applied only through getDisplayStart.
        visibleDateStart = aNewCalendarDate.withTimeAtStartOfDay()
        itemIdCache.clear()
        // The display day runs past midnight into the next day, so both days are fetched.
        EPGService.runFetchByChannelListAndTime(activity, channels, visibleDateStart)
        EPGService.runFetchByChannelListAndTime(activity, channels, visibleDateStart.plusDays(1))
    }

    /**
     * Changes only the date, keeping the channel list
     */
    fun setNewDate(aNewCalendarDate: DateTime) {
        val newDate = aNewCalendarDate.withTimeAtStartOfDay()
        // The same day again causes no refetch and keeps the cached IDs.
        if (visibleDateStart.compareTo(newDate) != 0) {
            visibleDateStart = newDate
            itemIdCache.clear()
            EPGService.runFetchByChannelListAndTime(activity, channels, visibleDateStart)
            EPGService.runFetchByChannelListAndTime(activity, channels, visibleDateStart.plusDays(1))
        }
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        // The channels held now are subscribed; setChannelAndDate moves the subscription later.
        channels.forEach { x -> x.registerProgramSetChangedListener(this) }
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        // Each unregistration removes this adapter from all current channels.
        channels.forEach { x -> x.unregisterProgramSetChangedListener(this) }
    }
}

/**
 * Takes a snapshot list of the children, used by onViewRecycled and populateProgramGroup.
 */
private val ViewGroup.children: List<View> get() = (0 until childCount).map { getChildAt(it) }
