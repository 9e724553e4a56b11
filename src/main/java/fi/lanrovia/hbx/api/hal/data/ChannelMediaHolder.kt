/*
 * Keeps the app's channels, channel categories and per-channel programs in memory, and tracks
 * which channel-days of EPG data are cached. HAL representations are converted in parallel chunks
 * and merged into channelMap, the channel list and the category map. Changes are announced by
 * posting runnables to handlers, and listeners are only called when those runnables run on the
 * main thread. channelMap has to be filled by addChannelsToSet before addChannels, and categories
 * loaded before channels, because addChannels looks up both. The epgCache is a weighted LRU keyed
 * by epgId plus start-of-day millis; evicting an entry deletes that day's programs from its
 * channel.
 */
package fi.lanrovia.hbx.api.hal.data

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap
import com.googlecode.concurrentlinkedhashmap.EntryWeigher
import com.googlecode.concurrentlinkedhashmap.EvictionListener
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.pmap
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque

/**
 * Implements EvictionListener so that epgCache, which registers this instance as its listener,
 * calls onEviction when a channel-day entry is dropped for capacity.
 */
class ChannelMediaHolder : EvictionListener<String, ChannelMediaHolder.StateHolder> {

    companion object {
        val TAG = ChannelMediaHolder::class.java.simpleName
        // Task Tag Constants:
        const val MODE_EPG = 0
        const val MODE_CATCHUP = 1
        const val MODE_RETV = 2
    }

    interface ChannelSetChangedListener {
        fun onChannelsUpdated()
    }

    interface ProgramSetChangedListener {
        fun onProgramsUpdated()
        fun onProgramsDeleted()
    }

    interface CategorySetChangedListener {
        fun onCategoriesUpdated()
    }

    /**
     * Declaration order matters: states are compared by ordinal (PARTIAL < LOADING < LOADED) in
     * channelHasEpgForDate and setEPGCacheState.
     */
    enum class CacheState {
        // Partially loaded but not all epg program needed
        // has been loaded
        PARTIAL,
        // Full epg caches are currently in process of loading
        LOADING,
        // Loaded fully or queued for full loading. All Epg
        // programs on given date have been loaded.
        LOADED
    }

    /**
     * state is mutable so setEPGCacheState can raise it in place. startTimeMs is the start-of-day
     * millis that, together with the channel's epgId, rebuilds the cache key and bounds the
     * deletion on eviction.
     */
    class StateHolder(var state: CacheState,
                      val startTimeMs: Long,
                      val channel: ChannelMedia) {
    }

    /**
     * The setter hands the holder's channel list to the category before storing it. The initial
     * placeholder is set by the initializer, which bypasses a custom setter, so the placeholder
     * never receives that list.
     */
    var allChannelsCategory: ChannelCategory = ChannelCategory("All placeholder")
    set(value) {
        value.channelMediaList = channelMediaList
        field = value
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the holder, and
     * every notify method acts only on the main thread. The holder must therefore be built on the
     * main thread for posted updates to reach listeners.
     */
    val channelHandler = Handler()
    val categoryHandler = Handler()
    val programHandler = Handler()
    val removalHandler = Handler()

    /**
     * A copy-on-write list lets readers iterate and copy it while another thread appends.
     */
    private val channelMediaList: CopyOnWriteArrayList<ChannelMedia> = Lists.newCopyOnWriteArrayList()

    /**
     * Keyed by name for the all-channels category and by resourceHref for loaded categories.
     * Insertion order is kept, so the all-channels entry comes before the sorted categories when
     * it is inserted first.
     */
    val channelCategoryMap: MutableMap<String, ChannelCategory> = LinkedHashMap()
    /**
     * Channels by channelId. addChannelsToSet fills it, and addChannels and addOrUpdatePrograms
     * resolve channels through it.
     */
    val channelMap: MutableMap<String, ChannelMedia> = LinkedHashMap()
    val channelSetListeners = Sets.newConcurrentHashSet<ChannelSetChangedListener>()

    val channelsUpdatedTask = Runnable {
        notifyChannelsUpdated()
    }
    val programSetListeners = Sets.newConcurrentHashSet<ProgramSetChangedListener>()
    val categorySetListeners = Sets.newConcurrentHashSet<CategorySetChangedListener>()

    val categoriesUpdatedTask = Runnable {
        notifyCategoriesUpdated()
    }
    /**
     * Channels whose program lists changed since the last notifyProgramsUpdated, which drains this
     * set.
     */
    val changedPrograms = Sets.newConcurrentHashSet<ChannelMedia>()
    val programsUpdatedTask = Runnable {
        notifyProgramsUpdated()
    }
    /**
     * Unlike the notify methods, this calls onProgramsDeleted without checking which thread it is
     * on.
     */
    val programRemovedTask = Runnable {
        for (listener in programSetListeners) {
            listener.onProgramsDeleted()
        }
    }

    // Every cached channel day counts as one unit of the cache capacity
    var weigher: EntryWeigher<String, StateHolder> = EntryWeigher<String, StateHolder> { _, _ -> 1 }
    /**
     * Both bounds start at construction time and are widened by addOrUpdatePrograms as program
     * start times arrive.
     */
    var minAvailEpg: DateTime? = DateTime()
    var maxAvailEpg: DateTime? = DateTime()

    /**
     * Each entry weighs 1, so at most 6000 channel-days are held, for example 200 channels for 30
     * days each. Beyond that the least recently used entries are evicted through onEviction.
     */
    val epgCache: ConcurrentLinkedHashMap<String, StateHolder> = ConcurrentLinkedHashMap.Builder<String, StateHolder>()
            .maximumWeightedCapacity(6000)
            .listener(this)
            .weigher(weigher)
            .build()

    val intentQueue = LinkedBlockingDeque<Intent>()
    /**
     * Task ids recorded by addTaskRun and checked by taskIsRun; clear and clearEPG empty it.
     */
    val taskRuns = Sets.newConcurrentHashSet<Int>()
    /**
     * Selected categories. getFilteredChannelMediaList reads only the first element.
     */
    val checkedChannelCategories = Sets.newConcurrentHashSet<ChannelCategory>()

    /**
     * Does nothing off the main thread; callers normally reach it through categoriesUpdatedTask
     * posted on categoryHandler.
     */
    fun notifyCategoriesUpdated() {
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.thread === Thread.currentThread()) {
            for (listener in categorySetListeners) {
                listener.onCategoriesUpdated()
            }
        }
    }

    /**
     * Only channels whose channelId is already in channelMap are kept, and the mapped instance
     * replaces the freshly parsed one. If addChannelsToSet has not run, nothing is added. Each
     * kept channel is appended to every loaded category it names, then to the holder's list.
     */
    fun addChannels(channelMediaRR: List<ReadableRepresentation>) {
        var channelMediaList = mutableListOf<ChannelMedia>()
        for (halChannelObject in channelMediaRR) {
            val chan = HalObjectInstantiator.getObjectFromReadableRepresentation(halChannelObject) as ChannelMedia
            channelMediaList.add(chan)
        }

        val distinctChannelMedia = mutableListOf<ChannelMedia>()
        for (channel in channelMediaList) {
            val existingChannel = channelMap.get(channel.channelId)
            if (existingChannel != null) {
                distinctChannelMedia.add(existingChannel)
            }
        }

        for (channel in distinctChannelMedia) {
            for (catId in channel.channelCategoryList) {
                val channelCategory: ChannelCategory?  = channelCategoryMap.get(catId)
                if (channelCategory != null) {
                    val message = "Adding channel $channel To category: $catId"
                    // Builds a new list with plus and reassigns it, instead of mutating the
                    // category's existing list.
                    channelCategory.channelMediaList = channelCategory.channelMediaList + channel
                } else {
                    Log.w(TAG, "Channel category list is not loaded for: $catId")
                }
            }
        }

        this.channelMediaList.addAll(distinctChannelMedia)

        val mainLooper = Looper.getMainLooper()

        // Listeners are only scheduled when this runs on the main thread; a call from a worker
        // thread adds the channels without posting.
        if (mainLooper.thread === Thread.currentThread()) {
            channelHandler.post(channelsUpdatedTask)
        }
    }

    /**
     * Blocks the caller while chunks of 100 representations are converted in parallel, then drops
     * programs with an empty channelId. A recording program is routed only if its channel is in
     * channelMap. Other programs use their own channelId and collect every channel in the list
     * with that id. updatedChannels grows across the whole batch, so each change marks every
     * channel seen so far.
     */
    fun addOrUpdatePrograms(channelProgramListRR: List<ReadableRepresentation>) {
        val updatedChannels = mutableSetOf<ChannelMedia>()
        var channel: ChannelMedia? = null
        var channelId: String? = null

        runBlocking {
            pmap(channelProgramListRR.chunked(100)) {
                it.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it)
                        as ProgramMedia }
            }.flatten()
        }.filter {
            it.channelId.length > 0
        }.forEach{ program ->

                if (program is RecordingProgramMedia) {
                    val recordingChannel = channelMap.get(program.channelId)
                    if (recordingChannel != null) {
                        updatedChannels.add(recordingChannel)
                        channelId = recordingChannel.channelId
                    } else {
                        channelId = null
                    }
                } else {
                    channelId = program.channelId
                    updatedChannels.addAll(getChannelsByChannelId(program))
                }

                if (program.hasRecordingLink()) {
                    val message = "Program has a recording: ${program.name}"
                }

                channel = channelId?.let { channelMap.get(it) }

                if (channel != null) {
                    val programContainer = channel!!.programContainer
                    if (programContainer != null) {
                        val startTimeKey = program.mStartTime
                        // Only one bound moves per program. Example: with both bounds at
                        // construction time and a program starting yesterday, max is not before
                        // it, so min becomes yesterday.
                        if (maxAvailEpg != null && maxAvailEpg!!.isBefore(startTimeKey)) {
                            maxAvailEpg = DateTime(startTimeKey)
                        } else if(minAvailEpg != null && minAvailEpg!!.isAfter(startTimeKey)) {
                            minAvailEpg = DateTime(startTimeKey)
                        }
                        // A new start time is added and an existing one is replaced; listeners are
                        // only scheduled when the container reports a change.
                        if (!programContainer.hasProgramWithStartTime(startTimeKey)) {
                            var add = programContainer.addContent(program)
                            if (add) {
                                changedPrograms.addAll(updatedChannels)
                                programHandler.post(programsUpdatedTask)
                            }
                        } else {
                            val added = programContainer.updateContent(startTimeKey, program)
                            if (added) {
                                val message = "Updated program: ${program.name}"
                                changedPrograms.addAll(updatedChannels)
                                programHandler.post(programsUpdatedTask)
                            }
                        }
                    }
                }
            }
    }

    /**
     * Converts chunks of 50 in parallel and stores only channels whose id is not yet mapped, so an
     * existing instance is never replaced. Two entries with the same id in one call both pass the
     * check, and the later one wins.
     */
    fun addChannelsToSet(channelMediaRR: List<ReadableRepresentation>) {
        var channels = runBlocking {
            pmap(channelMediaRR.chunked(50)) {
                it.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it)
                        as ChannelMedia }
            }.flatten()
        }

        // Filter out duplicate channels
        val filteredChannelList = mutableListOf<ChannelMedia>()
        channels.forEach{ channel ->
            val existingChannel = channelMap.containsKey(channel.channelId)
            if (!existingChannel) {
                filteredChannelList.add(channel)
            }
        }

        filteredChannelList.forEach{ e -> channelMap[e.channelId] = e }
    }

    /**
     * Single selection: after adding, retainAll drops every other category, leaving exactly this
     * one. Example: {All} plus Sports gives add true and retainAll true, so the channel update is
     * posted and true is returned.
     */
    fun addCheckedChannelCategory(channelCategory: ChannelCategory): Boolean {
        val ret = checkedChannelCategories.add(channelCategory)

        val changed = checkedChannelCategories.retainAll(Lists.newArrayList(channelCategory)) or ret

        if (changed) {
            channelHandler.post(channelsUpdatedTask)
        }
        return changed
    }

    /**
     * The first call inserts and checks the all-channels category. Parsed categories are sorted
     * and stored by resourceHref, replacing any entry with the same href. The update is posted on
     * every call.
     */
    fun addOrUpdateChannelCategories(channelCategoryListRR: List<ReadableRepresentation>) {
        if (!channelCategoryMap.containsValue(allChannelsCategory)) {
            channelCategoryMap[allChannelsCategory.name] = allChannelsCategory
            checkedChannelCategories.add(allChannelsCategory)
        }
        val categories = runBlocking {
            pmap(channelCategoryListRR.chunked(50)) {
                it.map {
                    HalObjectInstantiator.getObjectFromReadableRepresentation(it, ChannelCategory::class.java)
                            as ChannelCategory
                }
            }.flatten()
        }.sorted()
        categories.forEach{ e -> channelCategoryMap[e.resourceHref] = e }
        categoryHandler.post(categoriesUpdatedTask)
    }

    fun addOrUpdatePrograms(channelProgramRR: ReadableRepresentation) {
        addOrUpdatePrograms(listOf(channelProgramRR))
    }

    fun addTaskRun(task: Int) {
        taskRuns.add(task)
    }

    fun notifyChannelsUpdated() {
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.thread === Thread.currentThread()) {
            for (listener in channelSetListeners) {
                listener.onChannelsUpdated()
            }
        }
    }

    /**
     * Iterates the pending channels, tells each its program list changed, and removes exactly the
     * ones it saw. Channels added while it runs stay queued for the next run. Listeners are only
     * called when something was pending, so extra posted runs do nothing.
     */
    fun notifyProgramsUpdated() {
        val mainLooper = Looper.getMainLooper()

        if (mainLooper.thread === Thread.currentThread()) {
            val contentUpdated = changedPrograms.size > 0
            val itr = changedPrograms.iterator()
            val delList = LinkedList<ChannelMedia>()
            while (itr.hasNext()) {
                val next: ChannelMedia = itr.next()
                delList.add(next)
                next.notifyProgramListChanged()
            }
            changedPrograms.removeAll(delList)
            if (contentUpdated) {
                for (listener in programSetListeners) {
                    listener.onProgramsUpdated()
                }
            }
        }
    }

    /**
     * @return true if the EPG of the given day is loading or loaded for the channel.
     */
    fun channelHasEpgForDate(channelMedia: ChannelMedia, date: DateTime): Boolean {
        // Cache keys are built from dates trimmed to a full hour
        if (!((date.getMinuteOfHour() == 0) && (date.getSecondOfMinute() == 0))) {
            // Only minutes and seconds are checked: 14:00 passes and maps to that day's midnight
            // key, while 14:30 throws.
            throw IllegalStateException("Epg cache is grouped by full days")
        }

        val cacheKey = channelMedia.epgId + date.withTimeAtStartOfDay().getMillis()

        val state = epgCache.get(cacheKey)
        if (state != null) {
            // True for LOADING or LOADED; false for PARTIAL or for no entry.
            return state.state >= CacheState.LOADING
        } else {
            return false
        }
    }

    /**
     * Also drops the all-channels category from the map and the checked set; the next
     * addOrUpdateChannelCategories inserts it again.
     */
    fun clear() {
        epgCache.clear()
        channelMap.clear()
        channelMediaList.clear()
        taskRuns.clear()
        checkedChannelCategories.clear()
        channelCategoryMap.clear()
        notifyDataSetChanged()
    }

    fun clearBulkProgramAdditions() {
        for (channel in channelMediaList) {
            channel.clearBulkAdditions()
        }
    }

    /**
     * Reduces the selection to the all-channels category. Example: {Sports} gives retainAll true,
     * the set is then empty, All is added, and true is returned. {All} returns false and posts
     * nothing.
     */
    fun clearCheckedChannelCategories(): Boolean {
        var ret = checkedChannelCategories.retainAll(setOf(allChannelsCategory))
        if (checkedChannelCategories.isEmpty()) {
            ret = checkedChannelCategories.add(allChannelsCategory)
        }
        if (ret) {
            channelHandler.post(channelsUpdatedTask)
        }
        return ret
    }

    /**
     * The same runnable may be posted once per channel. The first run drains every queued channel,
     * and later runs find nothing and skip listeners.
     */
    fun clearEPG() {
        epgCache.clear()
        clearBulkProgramAdditions()
        for (channel in channelMediaList) {
            channel.clearPrograms()
            changedPrograms.add(channel)
            programHandler.post(programsUpdatedTask)
        }
        taskRuns.clear()
    }

    /**
     * Drops LOADING entries so those days count as not loaded and can be requested again. The key
     * is rebuilt in the same epgId-plus-millis form that setEPGCacheState uses.
     */
    fun clearEpgCacheStateLoading() {
        for (stateHolder: StateHolder in epgCache.values) {
            if (stateHolder.state === CacheState.LOADING) {
                val message = "Removed cache state loading for:${stateHolder.channel.epgId}${stateHolder.startTimeMs}"
                epgCache.remove(stateHolder.channel.epgId!! + stateHolder.startTimeMs)
            }
        }
    }

    /**
     * Each channel's committed additions return the dates, as millis, that gained programs, and
     * every such date is given newCacheState. A date that is not on a full hour makes
     * setEPGCacheState throw.
     */
    fun commitBulkProgramAdditions(newCacheState: CacheState) {
        for (channel in channelMediaList) {
            var updatedDates = channel.commitBulkAdditions()
            if (updatedDates != null && updatedDates.isNotEmpty()) {
                changedPrograms.add(channel)
                programHandler.post(programsUpdatedTask)

                for (dateNum in updatedDates) {
                    setEPGCacheState(channel, DateTime(dateNum.toLong()), newCacheState)
                    val message = "$newCacheState: (${channel.epgId}) ${channel.name} for date: ${DateTime(dateNum.toLong()).toString("dd.MM.yyyy")}"
                }
            }
        }
    }

    fun getChannelById(channelId: String?): ChannelMedia? {
        if (channelId == null) return null
        return channelMap[channelId]
    }

    /**
     * Categories that hold at least one catchup channel; empty categories are dropped first.
     */
    fun getChannelCategoryContainingCatchupChannels(): List<ChannelCategory> {
        return channelCategoryMap.values
                .filter { !it.channelMediaList.isEmpty() }
                .filter {
                    it.channelMediaList.any{ chan -> chan.isCatchupChannel() }
                }.toList()
    }

    fun getChannelCategoryContainingRetvChannels(): List<ChannelCategory> {
        return channelCategoryMap.values
                .filter { !it.channelMediaList.isEmpty() }
                .filter {
                    it.channelMediaList.any{ chan -> chan.isAutoRecorded }
                }.toList()
    }

    fun getChannelCategoryList(): List<ChannelCategory> {
        return channelCategoryMap.values.toList()
    }

    fun getChannelCategoryListFilterEmpty(): List<ChannelCategory> {
        return channelCategoryMap.values
                .filter { it.channelMediaList.isNotEmpty() }
                .toList()
    }

    fun getChannelMediaList(): List<ChannelMedia> {
        return channelMediaList.toList()
    }

    fun getChannelMediaListAutoRecorded(): List<ChannelMedia> {
        return getChannelMediaList().filter { it.isAutoRecorded }
    }

    fun getChannelMediaListCatchup(): List<ChannelMedia> {
        return getChannelMediaList().filter { it.isCatchupChannel() }
    }

    fun getChannelMediaListPlayableOnDevice(): List<ChannelMedia> {
        return getChannelMediaList().filter { it.playbackAccessStatus === ChannelMedia.PlaybackAccessStatus.PLAYABLE }
    }

    fun getChannelMediaListReTV(): List<ChannelMedia> {
        return getChannelMediaList().filter { it.isRetvChannel() }
    }

    fun getChannelsByChannelId(program: ProgramMedia): List<ChannelMedia> {
        return channelMediaList.filter { it.channelId == program.channelId }
    }

    fun getChannelsByChannelId(channelId: String): List<ChannelMedia> {
        return channelMediaList.filter { it.channelId == channelId }
    }

    fun getCheckedChannelCategoriesList() : List<ChannelCategory> {
        return checkedChannelCategories.toList()
    }

    fun getCheckedChannelCategorySet(): Set<ChannelCategory> {
        return checkedChannelCategories
    }

    /**
     * Uses only the first checked category. Iteration order of a concurrent hash set is
     * unspecified, so with several checked categories the choice is arbitrary. Falls back to every
     * channel when none is checked.
     */
    fun getFilteredChannelMediaList(): List<ChannelMedia> {
        val checked = getCheckedChannelCategoriesList()
        if (checked.isNotEmpty()) {
            return checked[0].channelMediaList.toList()
        } else {
            return getChannelMediaList()
        }
    }

    fun getFilteredChannelMediaListAutoRecorded(): List<ChannelMedia> {
        return getFilteredChannelMediaList().filter { it.isAutoRecorded }
    }

    fun getFilteredChannelMediaListCatchup(): List<ChannelMedia> {
        return getFilteredChannelMediaList().filter { it.isCatchupChannel() }
    }

    fun getFilteredChannelMediaListPlayableOnDevice(): List<ChannelMedia> {
        return getFilteredChannelMediaList().filter { it.playbackAccessStatus === ChannelMedia.PlaybackAccessStatus.PLAYABLE }
    }

    fun getFilteredChannelMediaListReTV(): List<ChannelMedia> {
        return getFilteredChannelMediaList().filter { it.isRetvChannel() }
    }

    fun getInternalChannelCategoryList(): List<ChannelCategory> {
        return channelCategoryMap.values.toList()
    }

    /**
     * For an unknown channel, or one without a container, returns a fresh container that is not
     * stored, so changes made to it are not kept.
     */
    fun getProgramContainerByChannelId(channelId: String): ProgramContainer {
        val channel = channelMap.get(channelId)
        return (channel?.programContainer ?: ProgramContainer(channelId))
    }

    /**
     * Reflects the list filled by addChannels, while isChannelMapLoaded reflects channelMap from
     * addChannelsToSet.
     */
    fun isChannelListLoaded(): Boolean {
        return channelMediaList.size > 0
    }

    fun isChannelMapLoaded(): Boolean {
        return channelMap.isNotEmpty()
    }

    /**
     * Notifies listeners that the cache of this holder
     * has been cleared or is otherwise changed in its
     * entirety.
     */
    fun notifyDataSetChanged() {
        channelHandler.post(channelsUpdatedTask)
        programHandler.post(programsUpdatedTask)
    }

    /**
     * Deletes the channel's programs from the day's start to one day later, so the data for that
     * channel-day is dropped along with its cache entry.
     */
    override fun onEviction(key: String, value: StateHolder) {
        value.channel.deleteDateRange(value.startTimeMs, value.startTimeMs + DateUtils.DAY_IN_MILLIS)
        val message = "Evicted program data for: (${value.channel.epgId})${value.channel.name} and date: ${DateTime(value.startTimeMs).toString("dd.MM.yyyy")}"
    }

    fun registerCategorySetChangedListener(aListener: CategorySetChangedListener) {
        categorySetListeners.add(aListener)
    }

    fun registerChannelSetChangedListener(aListener: ChannelSetChangedListener) {
        channelSetListeners.add(aListener)
    }

    fun registerProgramSetChangedListener(aListener: ProgramSetChangedListener) {
        programSetListeners.add(aListener)
    }

    /**
     * When the all-channels category is in the map and this removal empties the selection, All is
     * checked again. Returns true if anything changed.
     */
    fun removeCheckedChannelCategory(channelCategory: ChannelCategory): Boolean {
        val ret = checkedChannelCategories.remove(channelCategory)
        var remains = ret
        if (channelCategoryMap.containsValue(allChannelsCategory)) {
            if (checkedChannelCategories.isEmpty()) {
                remains = checkedChannelCategories.add(allChannelsCategory) or ret
            }
        }
        if (remains) {
            channelHandler.post(channelsUpdatedTask)
        }
        return remains
    }

    /**
     * Only a RecordingProgramMedia at that start time is removed, but both notifications are
     * posted whenever the channel exists.
     */
    fun removeRecording(channelId: String, programStart: DateTime) {
        val channel = getChannelById(channelId)

        if (channel != null) {
            val program = channel.getProgram(programStart)
            if (program != null) {
                if (program is RecordingProgramMedia) {
                    val message = "Removed program $program from channel: $channel"
                    channel.removeProgram(program)
                    changedPrograms.add(channel)
                }
            }
            removalHandler.post(programRemovedTask)
            programHandler.post(programsUpdatedTask)
        }
    }

    /**
     * The entry is updated in place only when newState is at least the current state. A lower
     * state falls to the else branch and overwrites the entry with a fresh holder at that state.
     * Example: LOADED followed by PARTIAL leaves PARTIAL.
     */
    fun setEPGCacheState(channelMedia: ChannelMedia, date: DateTime, newState: ChannelMediaHolder.CacheState) {
        // Cache keys are built from dates trimmed to a full hour
        if (!((date.getMinuteOfHour() == 0) && (date.getSecondOfMinute() == 0))) {
            throw IllegalStateException("Epg cache is grouped by full hours")
        }

        val cacheKey = channelMedia.epgId + date.withTimeAtStartOfDay().getMillis()

        val state = epgCache[cacheKey]
        if (state != null && newState >= state.state) {
            state.state = newState
            epgCache.replace(cacheKey, state)
        } else {
            epgCache[cacheKey] = StateHolder(newState, date.withTimeAtStartOfDay().getMillis(), channelMedia)
        }
    }

    fun taskIsRun(task: Int) : Boolean {
        return taskRuns.contains(task)
    }

    fun unregisterCategorySetChangedListener(aListener: CategorySetChangedListener) {
        categorySetListeners.remove(aListener)
    }

    fun unregisterChannelSetChangedListener(aListener: ChannelSetChangedListener) {
        channelSetListeners.remove(aListener)
    }

    fun unregisterProgramSetChangedListener(aListener: ProgramSetChangedListener) {
        programSetListeners.remove(aListener)
    }
}
