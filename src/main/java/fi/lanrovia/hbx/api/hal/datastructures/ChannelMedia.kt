/*
 * Wraps a channel representation, reading its flags, links and metadata, and keeps the channel's
 * programme schedule in a lazily created ProgramContainer. Most schedule queries and edits
 * (current, next, previous and ranged programmes, bulk additions, range deletion) go through to
 * that container. Programme-change listeners sit in a concurrent set and are called only when
 * notifyProgramListChanged runs on the main thread. Playback state comes from two links:
 * playbackUri for direct playback and playbackLink for a session, and that choice decides both the
 * access status and the cast target.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.os.Looper
import com.google.common.collect.Sets
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import org.joda.time.DateTime

class ChannelMedia(channelMedia: ReadableRepresentation) : Media(channelMedia), CastableMedia, UniquelyIdentifiable {
    /**
     * The container is built on first access and keyed by channelId, so it is never created for
     * channels whose schedule is never read.
     */
    private val programContainerHolder: Lazy<ProgramContainer> = lazy { createProgramContainer(this) }
    val programContainer: ProgramContainer
        get() = programContainerHolder.value

    private var retvChannel = false

    private var openAccess = false

    var playbackUri: Link? = null
        private set

    var channelLogoUri: String? = null
        private set

    var playbackLink: Link? = null
        private set

    var epgId: String? = null
        private set

    private var channelNumberValue: Int? = null

    private var catchupChannel = false

    var channelCategoryList: Set<String?> = emptySet()

    /**
     * A concurrent set, so listeners may be added or removed from other threads while a
     * notification loop is iterating.
     */
    private val programChangeListeners: MutableSet<ProgramSetChangedListener> = Sets.newConcurrentHashSet()

    val channelTerm: String = channelMedia.getValue("datalistTerm") as String

    var channelLogoLargeUri: String? = null
        private set

    /**
     * Cursor kept between getPreviousProgramForTime calls so that nearby queries start their
     * search close to the last result.
     */
    private var previousProgramIndex = 0

    init {
        channelMedia.getResourcesByRel("xrtv:image").forEach {
            val linkByRel = it.getLinkByRel("self")
            // matches needs the whole name to equal "large", so names that only contain it are
            // skipped.
            if (linkByRel.name?.matches(Regex("large")) == true)
                it.getLinkByRel("describes")?.let { describes -> channelLogoLargeUri = describes.href }
        }
        channelMedia.getResourcesByRel("xrtv:media-category").also {
            if (channelCategoryList.isEmpty()) {
                channelCategoryList = it.map { representation -> representation.resourceLink.href }.toSet()
            }
        }
    }

    /**
     * An empty href gives -1 instead of being parsed with channelIdPattern.
     */
    private val uniqueId: Long = when (resourceHref.length) {
        0 -> -1
        else -> parseUniqueIdentifier(channelIdPattern, resourceHref)
    }

    override fun readMetaData(metaDataRR: ReadableRepresentation) {
        super.readMetaData(metaDataRR)
        val data = metaDataRR.getValue("data") as Map<*, *>
        epgId = data["epg_channel_id"] as String?
        // channel_type is read but not stored
        val channelType = data["channel_type"] as String?
        channelNumberValue = data["channel_number"] as Int?
    }

    override fun setLinks(links: List<Link>) {
        // The chained takeKey/takeKeys blocks each handle one group of links, and the list the
        // chain returns goes to the superclass. The access flags are only ever set to true here,
        // never cleared, and unnamed or unknown access links are ignored.
        super.setLinks(links.takeKey("xrtv:access") { links2 ->
            links2.forEach { link ->
                when (link.name ?: return@forEach) {
                    "open-md-ch" -> openAccess = true
                    "autorec" -> retvChannel = true
                    "catchup" -> catchupChannel = true
                }
            }
        }.takeKey("xrtv:media-category") { _links: List<Link> ->
            if (channelCategoryList.isEmpty()) {
                channelCategoryList = _links.map { it.href }.toSet()
            }
        }.takeKeys(listOf("xrtv:playbackuri", "xrtv:logo", "xrtv:logo-large", "xrtv:playback-session")) { links2 ->
            links2.forEach { link: Link ->
                when (link.rel) {
                    "xrtv:playbackuri" -> playbackUri = link
                    "xrtv:logo" -> channelLogoUri = link.href
                    "xrtv:logo-large" -> channelLogoLargeUri = link.href
                    "xrtv:playback-session" -> playbackLink = link
                }
            }
        })
    }

    val playbackUriHref: String
        get() = playbackUri?.href ?: ""

    val channelId: String
        get() = resourceHref

    /// Check whether playbackUri is provided
    fun hasPlaybackUri(): Boolean {
        // A link whose href is empty counts as absent, the same as a null link.
        val _playbackHref = playbackUri?.href
        return !(_playbackHref == null || _playbackHref.isEmpty())
    }

    /// Check whether playbackLink is provided
    fun hasPlaybackLink(): Boolean {
        val _playbackHref = playbackLink?.href
        return !(_playbackHref == null || _playbackHref.isEmpty())
    }

    fun registerProgramSetChangedListener(listener: ProgramSetChangedListener) {
        programChangeListeners.add(listener)
    }

    fun unregisterProgramSetChangedListener(listener: ProgramSetChangedListener) {
        programChangeListeners.remove(listener)
    }
    /// Notifies all registered listeners of this channel
    ///
    /// - requires: has to be called within the main thread, otherwise nothing is notified
    fun notifyProgramListChanged() {
        // Called off the main thread, this returns without notifying anyone.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            programChangeListeners.forEach {
                it.onProgramsUpdated(this)
            }
        }
    }

    val playbackAccessStatus: PlaybackAccessStatus
        get() = if (playbackLink == null && playbackUri == null) {
            if (hasOpenAccess()) {
                PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE
            } else {
                PlaybackAccessStatus.NOT_PURCHASED
            }
        } else {
            PlaybackAccessStatus.PLAYABLE
        }

    fun hasOpenAccess(): Boolean {
        return openAccess
    }

    val currentProgram: ProgramMedia?
        get() = programContainer.currentProgram
    val nextProgram: ProgramMedia?
        get() = programContainer.getNextProgram()

    val currentProgramNotFoundTimeStamp: DateTime?
        get() = programContainer.currentProgramNotFoundTimeStamp

    fun setCurrentProgramSearchTimeStamp(timeStamp: DateTime) {
        programContainer.currentProgramSearchTimeStamp = timeStamp
    }

    fun getPreviousProgramForTime(theTime: DateTime): ProgramMedia? {
        val _programs = programContainer.programsList
        // Resets a cursor left past the end, for example after programmes were removed.
        if (_programs.size <= previousProgramIndex) previousProgramIndex = 0
        if (_programs.isEmpty()) {
            return null
        }
        // Steps back from the cursor in growing strides of 2, 4, 6 and so on until it reaches a
        // programme that starts before theTime. For example, from cursor 5 it checks index 4, then
        // index 2, then goes to -2, which is clamped to 0.
        var m = previousProgramIndex - 1
        var s = 1
        while (m >= 0 && !theTime.isAfter(_programs[m].mStartTime)) {
            m -= s * 2
            ++s
        }
        if (m < 0) m = 0
        var previousProgram: ProgramMedia? = null
        previousProgramIndex = m
        // Scans forward and keeps the last programme that starts strictly before theTime. On a
        // list ordered by start, that is the programme running at theTime. The cursor ends one
        // past that programme.
        val iterator = _programs.listIterator(m)
        while (iterator.hasNext()) {
            val program = iterator.next()
            if (program.mStartTime.isBefore(theTime)) {
                previousProgramIndex++
                previousProgram = program
            } else {
                break
            }
        }
        return previousProgram
    }

    /// Get complete set of programs related to this channel
    val programs: List<ProgramMedia>
        get() = programContainer.programsList.toList()

    /// Programs starting before stopTime, keeping only the trailing run that starts at or after startTime
    fun getProgramsBetween(startTime: DateTime, stopTime: DateTime): List<ProgramMedia> {
        // For example, with starts at 10, 11, 12 and 13 and a range of 11 to 13, takeWhile keeps
        // 10, 11 and 12, and takeLastWhile then keeps 11 and 12.
        programs.takeWhile { it.mStartTime < stopTime }.let { list ->
            return list.takeLastWhile { it.mStartTime >= startTime }.toList()
        }
    }

    fun removeProgram(program: ProgramMedia) {
        programContainer.remove(program)
        // The map is keyed by start time, so the entry is removed from both the container and its
        // map.
        programContainer.programsMap.remove(program.mStartTime)
    }


    fun clearBulkAdditions() {
        programContainer.clearBulkAdditions()
    }

    fun clearPrograms() {
        programContainer.clearPrograms()
    }

    fun commitBulkAdditions(): Set<Long>? {
        return programContainer.commitBulkAdditions()
    }

    fun deleteDateRange(from: Long, to: Long) {
        programContainer.removeRange(from, to).also { programsMapImpl ->
            if (programsMapImpl.isNotEmpty()) {
                notifyProgramListChanged()
                programContainer.deleteListFromMap(programsMapImpl)
            }
        }
    }

    val isAutoRecorded: Boolean
        get() {
            return this.catchupChannel or this.retvChannel
        }

    fun getProgram(time: DateTime): ProgramMedia? {
        return programContainer.programsMap[time] as ProgramMedia?
    }

    override fun toString(): String {
        return "($epgId) $name"
    }

    fun getCurrentPrograms(count: Int): List<ProgramMedia> {
        return programContainer.getCurrentPrograms(count)
    }

    val channelNumber: String
        get() = channelNumberValue?.toString() ?: ""

    val hasNoEPGServerSide: Boolean
        get() = programContainer.hasNoEPGServerSide

    /**
     * Needs a session whenever there is no usable direct playbackUri.
     */
    override fun requiresSession() = !hasPlaybackUri()

    enum class PlaybackAccessStatus {
        PLAYABLE,
        NOT_PLAYABLE_ON_DEVICE,
        NOT_PURCHASED
    }

    override val castHref: String? get() {
        // Uses the session link when a session is needed, otherwise the direct URI. A null result
        // makes isCastAvailable false.
        return when (requiresSession()) {
            true -> playbackLink?.href
            false -> playbackUri?.href
        }
    }

    override val isCastAvailable: Boolean get() {
        return castHref != null
    }

    fun isCatchupChannel(): Boolean {
        return catchupChannel
    }

    fun isRetvChannel(): Boolean {
        return retvChannel
    }

    override fun uniqueIdentifier(): Long {
        return uniqueId
    }

    companion object {
        const val PROFILE_STRING = "http://media.example/a/profiles/media/channel/"
        const val PROFILE_STRING_V2 = "http://api.example/a/xrtv/profiles/media/channel/"
        private val channelIdPattern = Regex("/ch-(\\d+)\$")
        fun createProgramContainer(channel: ChannelMedia): ProgramContainer {
            return ProgramContainer(channel.channelId)
        }
    }

    interface ProgramSetChangedListener {
        fun onProgramsUpdated(channel: ChannelMedia)
    }
}
