/*
 * Reads a form from a HAL representation and exposes its "model" and "name" values as properties.
 * Reading either one casts the stored value to String, so any other non-null value stored under
 * those keys fails.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class RegisterCastDeviceForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)) {
    var model: String?
        get() = formValues["model"] as String?
        set(value) { formValues["model"] = value }
    var name: String?
        get() = formValues["name"] as String?
        set(value) { formValues["name"] = value }
}
