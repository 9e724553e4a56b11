/*
 * Turns a HAL media representation into a media item: the main constructor reads name, title, the
 * first meta resource, access entries and devices, and keeps the raw links in pendingLinks. Those
 * links take effect only when init() hands them to setLinks, which routes each one by rel into the
 * poster, similar, view and cast form fields. The link and name constructors build bare items with
 * view LINK.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.util.Log

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator

import org.json.JSONException
import org.json.JSONObject

open class Media : HalResource {

    enum class View {
        EXTENDED, FULL, PARTIAL, LINK;

        companion object {
            /**
             * A null term gives null, and matching ignores case. "title" maps to PARTIAL and any
             * unknown term falls back to LINK, so "Full" gives FULL and "summary" gives LINK.
             */
            fun of(term: String?): View? {
                if (term == null) {
                    return null
                }
                return when (term.toLowerCase()) {
                    "extended" -> View.EXTENDED
                    "full" -> View.FULL
                    "link" -> View.LINK
                    "title" -> View.PARTIAL
                    else -> View.LINK
                }
            }
        }
    }

    val name: String
    /**
     * The getter falls back to name whenever the stored title is null.
     */
    var title: String? = null
        get() = if (field != null) field else name
        private set
    private var year: String? = null
    val yearString: String
        get() = if (year != null) year!! else ""
    var posterLink: Link? = null
    var view: View? = null
        private set
    var similarLink: Link? = null
        private set
    var castCredentialsFormLink: Link? = null
        private set
    var castIntentFormLink: Link? = null
    private var shortDescriptionText: String? = null
    open val shortDescription: String
        get() = if (shortDescriptionText != null) shortDescriptionText!! else ""

    val deviceList = mutableListOf<DeviceResource>()

    /**
     * Links from the representation wait here until init() applies them.
     */
    private var pendingLinks = listOf<Link>()

    /**
     * Null values in the "data" map are dropped first, and title and short description come from
     * the "value" entry of their nested maps. A meta block without a title sets title back to
     * null, so the getter then shows name.
     */
    open fun readMetaData(metaDataRR: ReadableRepresentation) {
        val dataObject = metaDataRR.getValue(META_KEY_DATA) as? Map<*, *>

        dataObject?.let {
            val metaData = filteredMap(it) { value -> value != null }
            year = metaData["year"] as String?

            val titleMap = stringMap(metaData["title"])
            title = titleMap["value"] as String?

            val shortDescriptionMap = stringMap(metaData["short_description"])
            shortDescriptionText = (shortDescriptionMap["value"] as String?)
        }
    }

    private fun stringMap(raw: Any?): Map<*, *> {
        // A non-map gives an empty map, and entries whose value is neither null nor a String are
        // dropped, so {"value": 5} yields no value.
        return (raw as? Map<*, *>)?.let { filteredMap(it) { value -> value == null || value is String } }
                ?: mapOf<Any, Any>()
    }


    /**
     * Each link is matched by rel, and unknown rels and push-intent are ignored. A later link with
     * the same rel overwrites an earlier one, and a view link without a name sets view to null.
     */
    open fun setLinks(links: List<Link>) {
        for (link in links) {
            when (link.rel) {
                Media.HAL_RESOURCE_POSTER -> posterLink = link
                Media.HAL_RESOURCE_PUSH_INTENT -> {}
                Media.HAL_RESOURCE_SIMILAR -> similarLink = link
                Media.HAL_RESOURCE_VIEW -> view = View.of(link.name)
                Media.HAL_RESOURCE_CAST_INTENT_FORM -> castIntentFormLink = link
                Media.HAL_RESOURCE_CAST_CREDENTIALS_FORM -> castCredentialsFormLink = link
            }
        }
    }

    val posterHref: String?
        get() = posterLink?.href

    fun hasSimilar(): Boolean {
        return similarLink != null
    }

    open fun getTypeString(): String {
        return "none"
    }

    /**
     * The session flag is always true. org.json removes a key put with null, so null credentials
     * or a null token leave out "token". A JSONException is printed and the object built so far is
     * returned.
     */
    fun getCCCustomData(castCredentials: CastCredentials?, playTrailer: Boolean = false): JSONObject {
        val customData = JSONObject()
        try{
            customData.put(DATA_KEY_SESSION, true)
            customData.put(DATA_KEY_TOKEN, castCredentials?.access_token)
            customData.put(DATA_KEY_MEDIA_LINK, resourceHref)
            customData.put(DATA_KEY_MEDIA_TYPE, if (playTrailer) "playable-promo" else "playable")
        }
        catch (e: JSONException){
            e.printStackTrace()
        }
        return customData
    }

    open fun getImages(): List<ImageMedia> {
        // Only the poster link is offered as an image; without it the list is empty.
        return posterLink?.let { listOf(ImageMedia(it)) } ?: listOf()
    }

    constructor(mediaRR: ReadableRepresentation) : super(mediaRR) {
        // A missing name is logged and replaced by an empty string, so construction goes on.
        name = try {
            mediaRR.getValue(HAL_KEY_NAME) as String
        } catch (e: RepresentationException) {
            Log.w(TAG, "Parameter \"name\" was not found: $mediaRR ${e.message}")
            ""
        }

        view = View.PARTIAL

        title = try {
            mediaRR.getValue("title") as String
        } catch (e: RepresentationException) {
            null
        }

        pendingLinks = mediaRR.links.toList()

        // The view ends as PARTIAL when a meta resource exists and LINK otherwise, until init()
        // applies an xrtv:view link.
        view = View.LINK

        val metaList = mediaRR.getResourcesByRel(HAL_RESOURCE_META)
        if (metaList != null && metaList.isNotEmpty()) {
            readMetaData(metaList[0])
            if (metaList.size > 1) {
                Log.d(TAG, "Media contains more than one map in the metadata array: $name")
            }
            view = View.PARTIAL
        }
        mediaRR.getResourcesByRel(Access.XRTV_MEDIA_ACCESS)?.forEach { accessRR ->
            try {
                // access is declared after the constructors, but Kotlin runs property initializers
                // before a secondary constructor body, so it is already an empty list here.
                // Entries rejected with IllegalStateException are logged and skipped.
                access.add(HalObjectInstantiator.getObjectFromReadableRepresentation(accessRR) as Access)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "${e.message}")
            }
        }

        mediaRR.getResourcesByRel("xrtv:devices")?.forEach { deviceRR ->
            deviceList.add(DeviceResource(deviceRR))
        }
    }

    constructor(link: Link) : super(link) {
        this.name = link.title ?: ""
        view = View.LINK
        title = null
        year = null
    }

    constructor(name: String) {
        this.name = name
        view = View.LINK
        title = null
        year = null
    }

    fun init() {
        // Clearing the list makes a second init() call a no-op.
        setLinks(pendingLinks)
        pendingLinks = emptyList()
    }

    val access: MutableList<Access> = mutableListOf()

    companion object {
        private val TAG = Media::class.java.simpleName

        const val HAL_KEY_NAME = "name"

        const val META_KEY_DATA = "data"
        const val HAL_RESOURCE_POSTER = "xrtv:poster"
        const val HAL_RESOURCE_VIEW = "xrtv:view"
        const val HAL_RESOURCE_IMAGE = "xrtv:image"
        const val HAL_RESOURCE_SIMILAR = "xrtv:similar"
        const val HAL_RESOURCE_META = "xrtv:meta"
        const val HAL_RESOURCE_CAST_INTENT_FORM = "xrtv:cast-intent-form"
        const val HAL_RESOURCE_CAST_CREDENTIALS_FORM = "xrtv:cast-credentials-form"
        const val HAL_RESOURCE_PUSH_INTENT = "xrtv:push-intent"

        const val DATA_KEY_SESSION = "session"
        const val DATA_KEY_TOKEN = "token"
        const val DATA_KEY_MEDIA_LINK = "media_link"
        const val DATA_KEY_MEDIA_TYPE = "media_type"

        // Returns the map itself when every entry has a String key and an accepted value,
        // otherwise a copy holding only such entries.
        private fun filteredMap(map: Map<*, *>, isValueAccepted: (Any?) -> Boolean): Map<*, *> {
            if (map.all { entry -> entry.key is String && isValueAccepted(entry.value) }) {
                return map
            }
            Log.w("asMapOfType", "Type check failed, filtering map content")
            return map.filter { entry -> entry.key is String && isValueAccepted(entry.value) }
        }

        // Returns the single capture group as a Long, e.g. regex "id/(\d+)" on "id/42" gives 42.
        // It returns -1 on no match, a group count other than one, a non-participating group,
        // or a value outside Long.
        fun parseUniqueIdentifier(regex: Regex, input: String): Long {
            if(!regex.containsMatchIn(input)){
                return -1L
            }
            val matcher = regex.toPattern().matcher(input)
            matcher.find()
            val result = matcher.toMatchResult()
            // groupCount counts the groups in the pattern, not the groups that matched, so a
            // pattern with two groups returns -1 even on a match.
            if(result.groupCount() != 1){
                return -1L
            }
            val identifier = result.group(1) ?: return -1L
            return try{
                identifier.toLong()
            }
            catch (e: NumberFormatException) {
                Log.w(Media.TAG, "Exception while parsing identifier in string: $input", e)
                -1L
            }
        }

        inline fun <reified T> getMetaValue(dataMap: Map<*, *>, key: String): T? {
            // A missing key gives null, and a non-map element gives an empty map, hence null. If
            // any entry lacks a String key or a T value, such entries are dropped first; for
            // example, {"value": "X", "lang": 1} with T = String keeps "X".
            val metaElement = dataMap[key] ?: return null
            var metaMap: Map<*, *> = metaElement as? Map<*, *> ?: mapOf<Any, Any>()
            if (!metaMap.all { entry -> entry.key is String && entry.value is T }) {
                Log.w("asMapOfType", "Type check failed, filtering map content")
                metaMap = metaMap.filter { entry -> entry.key is String && entry.value is T }
            }
            return metaMap["value"] as T?
        }
    }
}
