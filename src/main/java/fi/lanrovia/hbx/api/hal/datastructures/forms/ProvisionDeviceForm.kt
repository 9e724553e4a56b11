/*
 * Reads a form from a HAL representation and lets callers fill its "identifier" value.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class ProvisionDeviceForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)) {
    fun setIdentifier(identifier: String?) {
        formValues["identifier"] = identifier
    }
}
