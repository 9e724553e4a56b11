/*
 * Models a castable recorded program that keeps its playback-session link, the channel it was
 * recorded from and an optional record-subscription form. setLinks picks out the two link rels it
 * needs, and the cast, recording and id members are derived from those links and the resource
 * href.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm

class RecordingProgramMedia : ProgramMedia, CastableMedia {

    var playbackLink: Link? = null
        private set
    private var mOriginalChannel: Link? = null
    var favoriteForm: RecordSubscribeForm? = null
        private set

    constructor(mediaItem: ReadableRepresentation) : super(mediaItem) {
        // Only the first embedded record-subscription form is used; without one favoriteForm stays
        // null.
        mediaItem.getResourcesByRel("xrtv:record-subscription-form")?.let {
            if (it.size > 0) {
                favoriteForm = RecordSubscribeForm(it[0] as ReadableRepresentation)
            }
        }
    }

    override val castHref: String?
        get() = if (hasPlaybackLink()) playbackLink?.href else null
    /**
     * Empty when the channel link or its title is missing.
     */
    val originalChannelName: String
        get() = if (mOriginalChannel != null && mOriginalChannel!!.title != null) mOriginalChannel!!.title else ""
    override fun getTypeString(): String = "recording"

    fun hasPlaybackLink(): Boolean {
        return playbackLink != null
    }

    override val isCastAvailable: Boolean
        get() = castHref != null

    /**
     * True with a playback link or with the inherited recording link.
     */
    override fun isRecording() = hasPlaybackLink() || hasRecordingLink()

    override fun parseId(): Long {
        // The regex captures the digits after a trailing /rc-, so .../rc-42 yields 42; other hrefs
        // do not match.
        return Media.parseUniqueIdentifier(RE_UNIQUE_IDENTIFIER, resourceHref)
    }

    override fun requiresSession(): Boolean = true

    override fun setLinks(links: List<Link>) {
        // The callback stores the media-channel link as both channelLink and the original channel,
        // and the playback-session link as playbackLink; super.setLinks gets what takeKeys
        // returns.
        super.setLinks(takeKeys(links, listOf("xrtv:media-channel", "xrtv:playback-session")) { linkList: List<Link> ->
            for (link in linkList) {
                when (link.rel) {
                    "xrtv:media-channel" -> {
                        channelLink = link
                        mOriginalChannel = link
                    }
                    "xrtv:playback-session" -> playbackLink = link
                }
            }
        })
    }

    companion object {

        const val PROFILE_STRING = "http://xrtv.tvprovider.example/a/profiles/media/recording/"
        const val PROFILE_STRING_V2 = "http://api.tvprovider.example/a/xrtv/profiles/media/recording/"

        val RE_UNIQUE_IDENTIFIER = Regex("/rc-(\\d+)$")

    }
}
