/*
 * Tracks the recording choices for one program on one target: the offered record and subscribe
 * options and forms, any existing subscriptions, the user's Selection and an error text. Assigning
 * the subscriptions also changes selection, so the order of assignment decides the final
 * selection. The derived flags compare the program start with the current clock on each read.
 */
package fi.lanrovia.hbx.api.client.ui.details

import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordIntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm

import org.joda.time.DateTime

data class RecordingTargetOption(val program: ProgramMedia,
                                 val target: String,
                                 var type: IntentForm.Option.Type? = null) {
    var recordingOption: IntentForm.Option? = null
    var subscriptionOption: IntentForm.Option? = null

    var recordForm: RecordIntentForm? = null
    var subscribeForm: RecordSubscribeForm? = null

    var favoriteSubscription : Subscription? = null
    set(value) {
        // Runs even when the value is null. SUBSCRIBE is kept, while DO_NOT_RECORD or
        // REMOVE_RECORDING become RECORD. For example, DO_NOT_RECORD becomes RECORD.
        selection = if (selection == RecordingTargetOption.Selection.SUBSCRIBE) RecordingTargetOption.Selection.SUBSCRIBE else RecordingTargetOption.Selection.RECORD
        field = value
    }
    var continuousSubscription: Subscription? = null
    set(value) {
        // Any assignment, null included, forces SUBSCRIBE. If it is assigned after
        // favoriteSubscription, it overrides the RECORD set there.
        selection = Selection.SUBSCRIBE
        field = value
    }
    var error : String? = null

    /**
     * Copied from the program once, at construction.
     */
    val startTime: DateTime = program.mStartTime
    // Common selection
    enum class Selection { DO_NOT_RECORD, RECORD, SUBSCRIBE, REMOVE_RECORDING }
    var selection: Selection = Selection.DO_NOT_RECORD

    val hasRecordingOption: Boolean
        get() = recordingOption != null || favoriteSubscription != null

    val hasSubscriptionOption: Boolean
        get() = subscriptionOption != null || continuousSubscription != null

    val isContinuousRecording: Boolean
        get() = continuousSubscription != null

    val isFavoriteRecording: Boolean
        get() = favoriteSubscription != null

    /**
     * A continuous subscription counts at any time, but a favorite one only for a future start. A
     * favorite starting exactly now is neither willBeRecorded nor isRecorded, because Joda's
     * isAfterNow and isBeforeNow are both strict.
     */
    val willBeRecorded: Boolean
        get() = (isFavoriteRecording && startTime.isAfterNow) || isContinuousRecording

    val isRecorded: Boolean
        get() = isFavoriteRecording && startTime.isBeforeNow

    /**
     * Unlike the subscription setters, this also clears any previous error.
     */
    fun select(selection: RecordingTargetOption.Selection) {
        this.selection = selection
        error = null
    }

}
