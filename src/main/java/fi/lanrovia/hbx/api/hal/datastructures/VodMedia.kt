/*
 * Models a video-on-demand title from its HAL resource, on top of Media. Products are read at
 * construction. Metadata and links come in through the overridden readMetaData and setLinks, which
 * fill the detail fields, the category names and the purchase, trailer, provider and playback
 * links. The playback link drives casting. accessEndPeriod derives the remaining rental time from
 * the VOD access entry.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * A film or series episode of the video-on-demand catalogue.
 */
class VodMedia(vodRR: ReadableRepresentation) : Media(vodRR), CastableMedia {
    var description: String? = null
        private set
    var actors: String? = null
        private set
    var director: String? = null
        private set
    var genre: String? = null
        private set
    var ageRating: String? = null
        private set
    var audioLanguages: String? = null
        private set
    var subtitleLanguages: String? = null
        private set
    var availableUntil: DateTime? = null
        private set
    var purchaseFormLink: Link? = null
        private set
    var trailerLink: Link? = null
        private set
    var providerLink: Link? = null
        private set
    var playbackLink: Link? = null
        private set
    private var categoryNames: List<String> = emptyList()
    /**
     * Each xrtv:product resource becomes one Product, in resource order.
     */
    private val products: List<Product> = vodRR.getResourcesByRel("xrtv:product").map { Product(it) }

    /** End of the caller's rental, if the title is rented. */
    val accessEnd: DateTime? = access.firstOrNull { it.type == Access.Type.VOD }?.end

    /**
     * Null when there is no rental end or it has already passed. Otherwise it is the span from now
     * to the end, so an end two days ahead gives a two-day Period. It is recomputed on every read.
     */
    val accessEndPeriod: Period?
        get() = accessEnd?.let { if (it.isAfterNow) Period(DateTime.now(), it) else null }

    /**
     * Joins the collected category names with comma and space, such as "Drama, Comedy"; empty when
     * there are none.
     */
    val mediaCategoriesString: String
        get() = categoryNames.joinToString(", ")

    override fun readMetaData(metaDataRR: ReadableRepresentation) {
        super.readMetaData(metaDataRR)
        // Without a data map, the detail fields keep their previous values.
        val data = metaDataRR.getValue(META_KEY_DATA) as? Map<*, *> ?: return
        description = getMetaValue<String>(data, "description")
        actors = getMetaValue<String>(data, "actors")
        director = getMetaValue<String>(data, "director")
        genre = getMetaValue<String>(data, "genre")
        ageRating = getMetaValue<String>(data, "age_rating")
        audioLanguages = getMetaValue<String>(data, "audio_languages")
        subtitleLanguages = getMetaValue<String>(data, "subtitle_languages")
        // The end arrives as epoch milliseconds; a non-numeric value leaves availableUntil null.
        availableUntil = (data["available_until"] as? Number)?.let { DateTime(it.toLong()) }
    }

    override fun setLinks(links: List<Link>) {
        // Links with these five rels are consumed here; only the rest are passed on to Media's
        // setLinks.
        super.setLinks(links.takeKeys(listOf("xrtv:purchase-form", "xrtv:trailer", "xrtv:provider", "xrtv:media-category", "xrtv:playback-session")) { taken ->
            taken.forEach {
                // Each media-category link adds its title, else its name, else an empty string.
                // For the other rels, the last link seen wins.
                when (it.rel) {
                    "xrtv:purchase-form" -> purchaseFormLink = it
                    "xrtv:trailer" -> trailerLink = it
                    "xrtv:provider" -> providerLink = it
                    "xrtv:playback-session" -> playbackLink = it
                    "xrtv:media-category" -> categoryNames = categoryNames + (it.title ?: it.name ?: "")
                }
            }
        })
    }

    fun getProducts(): List<Product> = products

    /** A trailer named `direct` plays as it is; any other needs a playback session. */
    fun trailerRequireSession(): Boolean = trailerLink?.name != "direct"

    /**
     * The cast target is the playback link's href.
     */
    override val castHref: String?
        get() = playbackLink?.href

    /**
     * Casting is offered only when a playback link exists.
     */
    override val isCastAvailable: Boolean
        get() = castHref != null

    override fun requiresSession(): Boolean = true

    /** With onlyDescription the full description is preferred over the short one. */
    fun getShortDescription(onlyDescription: Boolean): String =
            if (onlyDescription) description ?: shortDescription else shortDescription

    override fun getTypeString(): String = "vod"
}
