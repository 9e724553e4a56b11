/*
 * Models a recording subscription built from a bare link or a full representation and sorts it
 * into one of three types by the name of its resource link. The type decides the label shown and
 * whether the subscription can be deleted. Only the full form carries the recording and
 * record-location links.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import com.google.common.base.Preconditions
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.data.StringService

class Subscription : HalResource {
    val name: String
    val type: Type
    val recordingLink: Link?
    val recordLocation: Link?

    constructor(halLink: Link) : super(halLink) {
        // Link title, or empty when absent; a bare link carries no recording or location links, so
        // both are null.
        name = halLink.title ?: ""
        // Any other resource name, or no resource link at all, throws IllegalArgumentException and
        // construction fails.
        type = when (resourceLink?.name) {
            AUTORECORD_CHANNEL_RESOURCE -> Type.AUTO_RECORDED
            FAVORITE_SCHEDULE_RESOURCE -> Type.SCHEDULED
            FAVORITE_RECORD_RESOURCE -> Type.RECORDED
            else -> throw IllegalArgumentException("Unknown resource name: ${resourceLink?.name}")
        }

        recordingLink = null
        recordLocation = null
    }

    constructor(halResource: ReadableRepresentation) : super(halResource) {
        val properties = halResource.properties

        // Throws if the name property is missing or not a string.
        this.name = properties[NAME_KEY] as String
        this.recordingLink = halResource.getLinkByRel(MEDIA_RECORDING_REL)
        this.recordLocation = halResource.getLinkByRel(RECORD_LOCATION_REL)

        type = when (resourceLink?.name) {
            AUTORECORD_CHANNEL_RESOURCE -> Type.AUTO_RECORDED
            FAVORITE_SCHEDULE_RESOURCE -> Type.SCHEDULED
            FAVORITE_RECORD_RESOURCE -> Type.RECORDED
            else -> throw IllegalArgumentException("Unknown resource name: ${resourceLink?.name}")
        }
    }

    fun getReadableRecordLocation(): String? = recordLocation?.title
    /**
     * Scheduled and recorded subscriptions map to localized strings; auto-recorded ones give an
     * empty string.
     */
    fun getReadableType(context: Context): String {
        Preconditions.checkNotNull(context)
        return when (type) {
            Type.SCHEDULED -> StringService.getText(context, R.string.recordings_do_not_always_save)
            Type.RECORDED -> StringService.getText(context, R.string.general_remove)
            else -> ""
        }
    }

    fun hasRecordLocation() = recordLocation != null
    /**
     * Auto-recorded subscriptions are the only ones that cannot be deleted.
     */
    fun isDeletable() = when (type) {
        Type.SCHEDULED, Type.RECORDED -> true
        else -> false
    }

    companion object {

        const val PROFILE_STRING_AUTO_RECORDED = "http://api.tvprovider.example/a/xrtv/profiles/auto_recorded/schedule/"
        const val PROFILE_STRING_SCHEDULE = "http://api.tvprovider.example/a/xrtv/profiles/subscription/schedule/"

        private const val AUTORECORD_CHANNEL_RESOURCE = "autorecord-channel"
        private const val FAVORITE_SCHEDULE_RESOURCE = "favorite-schedule"
        private const val FAVORITE_RECORD_RESOURCE = "favorite-record"
        private const val MEDIA_RECORDING_REL = "xrtv:media-recording"
        private const val RECORD_LOCATION_REL = "xrtv:record-location"
        private const val NAME_KEY = "name"
    }

    enum class Type {
        AUTO_RECORDED, SCHEDULED, RECORDED
    }
}
