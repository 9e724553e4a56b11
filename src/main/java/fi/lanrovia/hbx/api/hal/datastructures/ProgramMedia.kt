/*
 * Models one broadcast program built from a HAL representation, adding start and stop times,
 * description, actors, director, channel links, record and subscribe forms and subscription lists
 * to what the base media type holds. The init block scans the embedded resources for forms and
 * subscriptions, while readMetaData fills times and text and setLinks fills links. Subscriptions
 * from both sources go through addSubscription, which files each one into a list by its type.
 * Times, duration and subscription lists then drive the progress, recording-state, ordering,
 * equality and unique-id methods.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import android.util.Log
import com.google.common.base.Objects
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordIntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm
import org.joda.time.DateTime
import org.joda.time.Period
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class ProgramMedia(mediaItem: ReadableRepresentation) : Media(mediaItem), Comparable<ProgramMedia>, UniquelyIdentifiable, KoinComponent {

    companion object {
        private val TAG6 = ProgramMedia::class.java.simpleName

        const val PROFILE_STRING = "http://profiles.media.example/a/profiles/media/program/"
        const val PROFILE_STRING_V2 = "http://api.media.example/a/tv/profiles/media/program/"
        const val PROGRAM_TYPE = "program"

        const val HAL_KEY_PROGRAM_START = "start"
        const val HAL_KEY_PROGRAM_END = "end"

        const val HAL_KEY_ACTORS = "actors"
        const val HAL_KEY_DIRECTOR = "director"
        const val HAL_KEY_DESCRIPTION = "description"

        /**
         * Captures the run of digits between "/pr-" and "@" in a resource href; parseId feeds it
         * to the base parser.
         */
        val RE_UNIQUE_IDENTIFIER = "/pr-(\\d+)@".toRegex()
    }

    // program id in the high 32 bits, start time in seconds (25 bits) in the low bits
    private val uniqueId: Long = if (resourceHref.isEmpty()) -1L else {
        (parseId().shl(32)) + ((mStartTime.millis / 1000).and(0x1ffffff))
    }

    /**
     * Set by readMetaData from the "start" value; read before that, this lateinit property throws.
     */
    lateinit var mStartTime : DateTime
    lateinit var mStopTime : DateTime
    var mDuration: Period? = null
    set(value) {
        field = value
    }



    /** ProgramMedia description.
     *
     */
    var description : String? = null
        get() = if (field != null) field else shortDescription
        private set

    /** Film / TV-program actors.
     *
     */
    var actors : String? = null
        private set

    /** Media makers.
     *
     */
    var director : String? = null
        private set

    var channelLink: Link? = null
        internal set

    private var alternateMediaChannels: List<Link>? = null


    // ------------------------------------------------------------------------------------------ subscriptions

    var recordingLink : Link? = null
        private set

    @Suppress("LocalVariableName")
    val autoRecordSubscriptions : MutableList<Subscription> by lazy { mutableListOf<Subscription>() }

    @Suppress("LocalVariableName")
    val continuousSubscriptions : MutableList<Subscription> by lazy { mutableListOf<Subscription>() }

    @Suppress("LocalVariableName")
    val favoriteSubscriptions : MutableList<Subscription> by lazy { mutableListOf<Subscription>() }

    // ------------------------------------------------------------------------------------------ schedule subscription

    private val channelMediaHolder : ChannelMediaHolder by inject()

    var isContinuousRecordable = false
        private set

    var recordForm : RecordIntentForm? = null
        private set

    var subscribeForm : RecordSubscribeForm? = null
        private set

    private var hasSubscriptionResources = false

    // ------------------------------------------------------------------------------------------

    var isRecordable = false
        private set


    /**
     * Keys of the resources map are rel names, and each value is passed whole to the matching form
     * or Subscription constructor.
     */
    init {
        // walk comprehension to process link parts
        mediaItem.resources.forEach { (rel, rrs) ->
            when (rel) {
                "xrtv:record-intent-form" -> {
                    // The program counts as recordable if at least one option of the record form
                    // is of type NETWORK; a form with none leaves isRecordable false.
                    recordForm = RecordIntentForm(rrs).apply {
                        this.options.forEach { option ->
                            if (option.type == IntentForm.Option.Type.NETWORK) {
                                isRecordable = true
                                val message = "${this@ProgramMedia.name} has network record option"
                            }
                        }
                    }
                }
                "xrtv:schedule-subscription-form" -> {
                    // The same NETWORK test on the schedule-subscription form sets
                    // isContinuousRecordable.
                    subscribeForm = RecordSubscribeForm(rrs).apply {
                        this.options.forEach { option ->
                            if (option.type == IntentForm.Option.Type.NETWORK) {
                                isContinuousRecordable = true
                                val message = "${this@ProgramMedia.name} has network subscribe option"
                            }
                        }
                    }
                }
                "xrtv:subscription" -> { // resource alternative to link
                    // This flag makes setLinks skip "xrtv:subscription" links, so a subscription
                    // embedded as a resource is not added a second time from a link.
                    hasSubscriptionResources = true
                    addSubscription(Subscription(rrs))
                }
            }
        }
    }

    fun autoRecordSubscriptionList() : MutableList<Subscription> {
        return autoRecordSubscriptions
    }

    /**
     * Determines whether this programs start time is the same as current program in channels program-container
     * @return true if this program is current program at channel program container
     */
    fun isCurrentProgram() : Boolean {
        // Finds the channel's program container by channelId and compares its current program's
        // start time with ours; if there is no current program, null never equals the start time
        // and the result is false.
        return channelMediaHolder.getProgramContainerByChannelId(this.channelId).currentProgram?.mStartTime == mStartTime
    }

    /**
     * Update period by start and stop times.
     */
    fun updateDuration(){
        // The millisecond difference is divided as a Long before rounding, so it is cut to whole
        // minutes: 5,430,000 ms (90 min 30 s) gives a Period of 90 minutes.
        mDuration = (mStopTime.millis - mStartTime.millis).let { Period.minutes(Math.round((it / 60000L).toDouble()).toInt()) }
    }

    /**
     * Gives an empty string while no "xrtv:media-channel" link has been stored.
     */
    open val channelId: String get() = channelLink?.href ?: ""

    val channelName: String get() = channelLink?.name ?: ""

    /**
     * Get duration formatted according to language.
     * @see DateFormatHelper.getPeriodString
     */
    fun getDuration(context: Context) = mDuration?.let { DateFormatHelper.getPeriodString(context, it) } ?: ""

    /**
     * Clamps to 0 before the start and to 100 after the stop; in between it is the elapsed share
     * of the slot, so start 10:00, stop 11:00 and now 10:15 give 25.
     */
    fun getProgressPercent() : Int {

        val nowTime = DateTime()

        if (nowTime.isBefore(mStartTime)){
            return 0
        }
        if (nowTime.isAfter(mStopTime)){
            return 100
        }

        return ((nowTime.millis - mStartTime.millis).toDouble() / (mStopTime.millis - mStartTime.millis).toDouble() * 100).toInt()
    }

    override fun getTypeString(): String = PROGRAM_TYPE

    //
    // Special methods/convenience accessors.
    //


    fun hasActors() : Boolean {
        return actors != null
    }

    fun hasContinuousSubscriptions() : Boolean {
        return continuousSubscriptions.isNotEmpty()
    }

    fun hasDirector() : Boolean {
        return director != null
    }

    // convenience method
    fun hasFavoriteSubscription() : Boolean {
        // True when either the favorite list or the continuous list has an entry.
        return hasFavoriteSubscriptions() || hasContinuousSubscriptions()
    }

    fun hasFavoriteSubscriptions() : Boolean {
        return favoriteSubscriptions.isNotEmpty()
    }

    fun hasRecordingLink() : Boolean {
        return ( recordingLink != null )
    }

    //
    // Lazy helper methods
    //

    private fun addSubscription(subscription: Subscription){

        // RECORDED types go to the favorite list, SCHEDULED to the continuous list and
        // AUTO_RECORDED to the auto-record list; any other type returns early and is dropped.
        val subscriptionList = when {
            subscription.type == Subscription.Type.RECORDED -> {
                val message = "Favourite subscription found for: $name"
                favoriteSubscriptionList()
            }
            subscription.type == Subscription.Type.SCHEDULED -> {
                val message = "Recurring subscription found for: $name"
                continuousSubscriptionList()
            }
            subscription.type == Subscription.Type.AUTO_RECORDED -> {
                autoRecordSubscriptionList()
            }
            else -> {
                return
            }
        }

        subscriptionList.add(subscription)

    }

    fun continuousSubscriptionList() : MutableList<Subscription> {

        return continuousSubscriptions
    }

    fun favoriteSubscriptionList() : MutableList<Subscription> {

        return favoriteSubscriptions
    }

    /**
     * Returns [value] as a map of the given key and value types, dropping entries of other types.
     * Anything other than a map gives an empty map.
     */
    private inline fun <reified K, reified V> asMapOfType(value: Any?): Map<K, V> {
        // Null or any other non-map value gives an empty map, so lookups on it yield null.
        if (value !is Map<*, *>) {
            return emptyMap()
        }
        // When every entry already passes the reified type checks, the same map object is returned
        // uncast-copied; otherwise a filtered copy is built below.
        if (value.all { it.key is K && it.value is V }) {
            @Suppress("UNCHECKED_CAST")
            return value as Map<K, V>
        }
        Log.w("asMapOfType", "Type check failed, filtering map content")
        // LinkedHashMap keeps the source map's entry order for the entries that pass.
        val filtered = LinkedHashMap<K, V>()
        for ((key, entryValue) in value) {
            if (key is K && entryValue is V) {
                filtered[key] = entryValue
            }
        }
        return filtered
    }

    //
    // Traits
    //

    override fun compareTo(other: ProgramMedia): Int {

        // Sorting orders programs by start time only, so two programs starting at the same moment
        // compare as 0.
        return this.mStartTime.compareTo(other.mStartTime)

    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this.javaClass != other.javaClass) {
            return false
        }

        // After the class check, equality rests on hashCode, which mixes channel id, start time,
        // alternate channels, all three subscription lists and description.
        return (this.hashCode() == other.hashCode())
    }

    open fun isFavoriteRecording(): Boolean {
        // Needs a favorite subscription and a start time already in the past; continuous
        // subscriptions are ignored here.
        val isRealRecording = hasFavoriteSubscriptions() && mStartTime.isBeforeNow
        return isRealRecording
    }

    open fun isRecording(): Boolean {
        // Like isFavoriteRecording, but continuous subscriptions also count through
        // hasFavoriteSubscription.
        return hasFavoriteSubscription() && mStartTime.isBeforeNow
    }

    override fun toString(): String {
        return "${ProgramMedia::class.java.simpleName}[" +
                " epgId:" + channelId +
                " starts:" + mStartTime +
                " name:" + name +
                " ]"
    }

    /**
     * The id is built at construction as parseId() shifted into the high 32 bits plus start
     * seconds cut to 25 bits, so id 7 with start 1000 s gives (7 shl 32) + 1000; an empty
     * resourceHref gives -1.
     */
    override fun uniqueIdentifier(): Long = uniqueId

    open fun parseId(): Long = Media.parseUniqueIdentifier(RE_UNIQUE_IDENTIFIER, resourceHref)

    override fun hashCode(): Int =
        Objects.hashCode(channelId, mStartTime, alternateMediaChannels,
            autoRecordSubscriptions, continuousSubscriptions, favoriteSubscriptions, description ?: "")

    override fun readMetaData(metaDataRR: ReadableRepresentation) {
        super.readMetaData(metaDataRR)

        // The "data" value is coerced with asMapOfType, so a missing or malformed block gives an
        // empty map, not an exception.
        val metaData = asMapOfType<String, Any>(metaDataRR.getValue("data"))
        mStartTime = DateTime(metaData[HAL_KEY_PROGRAM_START])
        mStopTime = DateTime(metaData[HAL_KEY_PROGRAM_END])

        // "abstract" HAL meta-data items

        description = asMapOfType<String, String>(metaData[HAL_KEY_DESCRIPTION])["value"]
        actors = asMapOfType<String, String>(metaData[HAL_KEY_ACTORS])["value"]
        director = asMapOfType<String, String>(metaData[HAL_KEY_DIRECTOR])["value"]

        (metaData["length"] as String?)?.let {
            if (it.isNotEmpty()) {
                mDuration = Period.parse(it)
            }
        }
    }

    override fun setLinks(links: List<Link>) {
        // Link rels are matched by string in the lambda; a "xrtv:media-recording" link becomes
        // recordingLink and a "xrtv:media-channel" link becomes channelLink, which channelId and
        // channelName read.
        super.setLinks(links.takeKeys(listOf("xrtv:subscription", "xrtv:media-recording", "xrtv:media-channel")) { items ->
            items.forEach {
                when (it.rel) {
                    "xrtv:subscription" -> {
                        // A subscription link is turned into a Subscription only if the resource
                        // scan found none, so the same subscription is not filed twice.
                        if (hasSubscriptionResources == false){
                            val subscription = Subscription(it)
                            addSubscription(subscription)
                        }
                    }
                    "xrtv:media-recording" -> recordingLink = it
                    "xrtv:media-channel" -> channelLink = it
                    "xrtv:alternate-media-channel" -> {
                        if (alternateMediaChannels != null && alternateMediaChannels!!.isNotEmpty()) {
                            val message = "Link \"alternate-media-channel\" found: " + name
                        }
                    }
                }
            }
        })
    }

}
