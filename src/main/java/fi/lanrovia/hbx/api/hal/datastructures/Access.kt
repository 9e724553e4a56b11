/*
 * Wraps a HAL access-grant representation and reads everything up front in the constructor: the
 * name, the conditional auth form link, an optional start and end time, and a Type chosen from the
 * name of the inherited resourceLink. After construction the object only reads these values back.
 * getReadableType prefers the stored name and falls back to a fixed English label for the Type.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import android.util.Log
import com.google.common.base.Preconditions
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import org.joda.time.DateTime

/**
 * Model data type for hal+json type schema for post access grant.
 * It contains simplified "rel"-types for availability
 *
 * All types and rel-ation names are represents in [Type] enumerator.
 */
class Access(halObject: ReadableRepresentation) : HalResource(halObject) {
    enum class Type {
        CONDITIONAL,
        GENERIC,
        VOD,
        RECORD_NPVR,
        RECORD_LPVR,
        RECORD_AUTO,
        OPEN_CHANNEL,
        CATCHUP,
        START_OVER,
        PAUSE_LIVE_TV,
        PACKAGE,
        UNKNOWN

    }

    /**
     * Get human readable name for access
     *
     * @param context needs context to access strings
     * @return readable dynamic type name or unique name: [Access.getName]
     */
    fun getReadableType(context: Context): String {
        Preconditions.checkNotNull<Context?>(context)
        // The label is only reached when the name property exists but is blank, since a missing
        // name is already replaced with a default in the constructor; for example, a name of " "
        // with type VOD returns "Video On Demand".
        if (!name.isBlank()) {
            return name
        }
        // The when covers every Type constant, so it needs no else, and any new constant needs a
        // branch here.
        return when (type) {
            Type.CONDITIONAL -> "Conditional access"
            Type.GENERIC -> "Open generic access"
            Type.VOD -> "Video On Demand"
            Type.RECORD_NPVR -> "Record NPVR"
            Type.RECORD_LPVR -> "Record LPVR"
            Type.RECORD_AUTO -> "Record auto"
            Type.OPEN_CHANNEL -> "Open Channel"
            Type.CATCHUP -> "Catchup"
            Type.START_OVER -> "Start over"
            Type.PAUSE_LIVE_TV -> "Pause live tv"
            Type.PACKAGE -> "Package access"
            Type.UNKNOWN -> "Unknown"

        }
    }

    val name: String
    val type: Type
    val start: DateTime?
    val end: DateTime?
    val authFormLink: Link?

    init {
        // A missing value or one that is not a String falls back to the default name and logs a
        // warning.
        this.name = halObject.getProperties().get("name") as? String
            ?: run {
                Log.w(TAG, "No name found for Access")
                return@run "No name access"
            }
        // This is null when the representation has no link with this rel.
        this.authFormLink = halObject.getLinkByRel("xrtv:conditional-auth-form")
        // Construction fails with IllegalArgumentException without a resource link, because the
        // Type below is derived from its name.
        requireNotNull(resourceLink) { "Resource link was null" }
        // The names are matched exactly and are case-sensitive; for example, "npvr" gives
        // RECORD_NPVR, while "NPVR" falls through to UNKNOWN.
        this.type = when (resourceLink!!.getName()) {
            "gn-listed-md-pv" -> Type.GENERIC
            "cn-listed-md-pv" -> Type.CONDITIONAL
            "vod" -> Type.VOD
            "open-md-ch" -> Type.OPEN_CHANNEL
            "startover" -> Type.START_OVER
            "catchup" -> Type.CATCHUP
            "npvr" -> Type.RECORD_NPVR
            "lpvr" -> Type.RECORD_LPVR
            "pause" -> Type.PAUSE_LIVE_TV
            "package" -> Type.PACKAGE
            "auto" -> Type.RECORD_AUTO
            else -> {
                // Unrecognised names are logged rather than thrown, so the object is still built.
                Log.w(
                    TAG,
                    "Unknown resource name  " + resourceLink!!.getName() + " for " + name
                )
                Type.UNKNOWN
            }
        }

        // Times arrive as strings of epoch milliseconds and become null when absent. A non-numeric
        // string throws NumberFormatException, and a non-String value fails the cast.
        this.start = (halObject.getValue("start", null) as String?)?.toLong()?.let {
            DateTime(it)
        }
        this.end = (halObject.getValue("end", null) as String?)?.toLong()?.let {
            DateTime(it)
        }
    }

    companion object {
        /**
         * Static tag to easily identify class in console output
         */
        val TAG: String = Access::class.java.getSimpleName()

        /**
         * Profile URIs identify the kind of access grant, and the record subtypes extend the
         * PROFILE_STRING_RECORD prefix.
         */
        val PROFILE_STRING_CONDITIONAL: String =
            "http://api.provider.example/a/xrtv/profiles/access/conditional/"
        val PROFILE_STRING_GENERIC: String =
            "http://api.provider.example/a/xrtv/profiles/access/generic/"

        val PROFILE_STRING_CATCHUP: String =
            "http://api.provider.example/a/xrtv/profiles/access/record/catchup/"
        val PROFILE_STRING_STARTOVER: String =
            "http://api.provider.example/a/xrtv/profiles/access/record/startover/"
        val PROFILE_STRING_PAUSE_LVE_TV: String =
            "http://api.provider.example/a/xrtv/profiles/access/record/pauselivetv/"
        val PROFILE_STRING_RECORD_AUTO: String =
            "http://api.provider.example/a/xrtv/profiles/access/record/auto/"

        val PROFILE_STRING_SERVICE: String =
            "http://api.provider.example/a/xrtv/profiles/access/service/"
        val PROFILE_STRING_RECORD: String =
            "http://api.provider.example/a/xrtv/profiles/access/record/"


        /**
         * This is the link rel under which access resources are listed.
         */
        val XRTV_MEDIA_ACCESS = "xrtv:access"
    }
}
