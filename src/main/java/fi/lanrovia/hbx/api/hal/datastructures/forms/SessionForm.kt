package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * A playback-session form (extend, expire, bookmark) carrying one value, an ISO-8601 period.
 */
class SessionForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)) {
    fun setValue(value: String) {
        val key = mProperties.keys.firstOrNull() ?: formData.template.keys.firstOrNull() ?: return
        formValues[key] = value
    }
}
