/*
 * Collects validated property values for a device and serializes them as a JSON Patch array.
 * setProperty accepts a value only for a property the form declares. It rejects a value that fails
 * the property's pattern and truncates one longer than its maxlength. Accepted values accumulate
 * in values, replacing earlier ones for the same key. toFormString turns each stored value into an
 * "add" operation whose path comes from the property's path entry or defaults to "/key". It then
 * writes the list with the shared Jackson mapper.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.JsonHelper

import java.io.Serializable
import java.util.LinkedList

/**
 * Device form whose property values are sent as a JSON Patch document.
 */
class DeviceForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)), Serializable {
    private enum class PatchFormat {
        JSON_PATCH //application/json-patch+json
    }

    /**
     * Keyed by property name, so setting the same property twice keeps only the latest value.
     */
    private var values: MutableMap<String, String> = mutableMapOf()

    init {
        if (formData.type.contains("json-patch+json")) {
            val patchFormat = PatchFormat.JSON_PATCH
        }
    }

    fun isFormDataEmpty(): Boolean {
        if (values.isEmpty()) {
            Log.w(IntentForm.TAG, "Form data not set!")
            return true
        }
        return false
    }

    fun setProperty(property: String, value: String): Boolean {
        val prop = mProperties[property]
        if (prop != null) {
            // matches requires the whole value to fit, so a pattern of "[0-9]+" rejects "12a".
            val pattern = prop[VALIDATION_PATTERN] as String?
            if (pattern != null) {
                if (!value.matches(pattern.toRegex())) {
                    return false
                }
            }
            val maxLength = prop[VALIDATION_MAX_LENGTH]
            if (maxLength != null) {
                // With maxlength 5, "abcdefg" is stored as "abcde" and the call still returns
                // true.
                val max = maxLength as Int
                values[property] = if (value.length > max) value.substring(0, max) else value
            } else {
                values[property] = value
            }
        } else {
            // Properties the form does not declare are never stored.
            return false
        }

        return true
    }

    override fun toFormString(): String? {
        val mapList: MutableList<MutableMap<String, Any?>> = LinkedList()
        for ((key, value) in values) {
            val prop = mProperties[key]
            var p: String? = null
            if (prop != null) {
                p = prop["path"] as String?
            }
            if (p == null) {
                // For example, key "name" with no path entry gives "/name".
                p = "/$key"
            }
            // Each entry serializes as {"op":"add","path":"/name","value":"x"}.
            val header = mutableMapOf<String, Any?>(
                    "op" to "add",
                "path" to p,
                "value" to value)
            mapList.add(header)
        }
        isFormDataEmpty()

        val mapper: ObjectMapper = JsonHelper.getObjectMapper()
        var formData: String? = null
        try {
            // With no stored values this writes "[]"; a serialization failure leaves formData
            // null, which is returned.
            formData = mapper.writeValueAsString(mapList)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }

        return formData
    }

    companion object {
        const val PROPERTY_MODEL: String = "model"
        const val PROPERTY_NAME: String = "name"
        const val PROPERTY_MAC: String = "mac"
        const val PROPERTY_FIRMWARE: String = "firmware"
        const val VALIDATION_PATTERN: String = "pattern"
        const val VALIDATION_MAX_LENGTH: String = "maxlength"
    }
}
