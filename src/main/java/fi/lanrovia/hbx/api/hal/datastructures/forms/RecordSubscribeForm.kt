/*
 * A form read from a HAL representation that adds nothing of its own.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class RecordSubscribeForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR))
