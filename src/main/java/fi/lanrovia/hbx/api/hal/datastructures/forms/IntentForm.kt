/*
 * Turns a parsed HAL form into a JSON request body. fromReadableRepresentation reads the submit
 * href, method, content type, template, property rules and options, defaulting to POST and
 * application/json. Values collect in formValues, and one option may be chosen through
 * selectedOption. toFormString checks required properties first and only then serialises the body
 * with the shared Jackson mapper. clone gives each copy its own value map.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper
import java.io.Serializable

/**
 * A HAL form: submitted with [method] and content [type] to [href]. The body is the template
 * fields, the filled values and, for a chosen option, its "target".
 */
open class IntentForm(val formData: FormData) : Cloneable, Serializable {

    class FormData(val href: String, val method: String, val type: String,
                   val template: Map<String?, Any?>,
                   val properties: Map<String, Map<String, Any?>>,
                   val options: List<Option>) : Serializable

    class Option(val type: Type, val label: String, val name: String?, val href: String?, val value: String?) : Serializable {
        enum class Type {
            NETWORK, DEVICE, PRODUCT, UNKNOWN
        }
    }

    val href: String get() = formData.href
    val type: String get() = formData.type
    val method: String get() = formData.method
    val mProperties: Map<String, Map<String, Any?>> get() = formData.properties
    val options: List<Option> get() = formData.options

    var selectedOption: Option? = null
    /**
     * Is -1 when nothing is selected or the selected option is not among options.
     */
    val selectedOptionIndex: Int get() = options.indexOf(selectedOption)

    /**
     * Form values override template entries and are checked when validating required properties.
     */
    protected var formValues: HashMap<String, Any?> = HashMap()

    open fun toFormString(): String? {
        // Copies the template, keeping its key order.
        val dataMap: MutableMap<String?, Any?> = LinkedHashMap(formData.template)
        // Returns null, not a body, when a required property has no value.
        if (!validateFormData(dataMap)) {
            return null
        }
        val sb = StringBuilder()
        putMapToForm(dataMap, sb)
        return sb.toString()
    }

    /** False when a property marked required has no value. */
    open fun validateFormData(jsonData: Map<String?, Any?>): Boolean {
        // A required property passes if either the template or the collected values hold a
        // non-null value for it. A required "pin" absent from both fails.
        return mProperties.none { (key, prop) ->
            prop["required"] == true && jsonData[key] == null && formValues[key] == null
        }
    }

    fun putMapToForm(map: Map<String?, Any?>, sb: StringBuilder) {
        val body = LinkedHashMap(map)
        // Collected values replace template entries that have the same key.
        body.putAll(formValues)
        // The target is the option's href, else its value, and it overrides any entry already
        // stored under "target".
        selectedOption?.let { body[KEY_TARGET] = it.href ?: it.value }
        try {
            sb.append(JsonHelper.getObjectMapper().writeValueAsString(body))
        } catch (e: JsonProcessingException) {
            // On a serialisation failure nothing is appended, so toFormString returns an empty
            // string.
            e.printStackTrace()
        }
    }

    public override fun clone(): Any {
        val copy = super.clone() as IntentForm
        // super.clone copies fields shallowly. A fresh map keeps values set on the copy out of the
        // original, while formData and selectedOption stay shared.
        copy.formValues = HashMap(formValues)
        return copy
    }

    companion object {
        val TAG: String = IntentForm::class.java.simpleName
        const val KEY_TARGET = "target"

        @Suppress("UNCHECKED_CAST")
        fun fromReadableRepresentation(formRR: ReadableRepresentation): FormData {
            val properties = formRR.properties
            // A missing or non-list options property gives no options; unknown type strings map to
            // UNKNOWN.
            val options = (properties["options"] as? List<Map<String, Any?>> ?: emptyList()).map {
                val type = when (it["type"]) {
                    "network" -> Option.Type.NETWORK
                    "device" -> Option.Type.DEVICE
                    "product" -> Option.Type.PRODUCT
                    else -> Option.Type.UNKNOWN
                }
                // A missing label becomes empty; name, href and value stay null when absent or not
                // strings.
                Option(type, it["label"] as? String ?: "", it["name"] as? String, it["href"] as? String, it["value"] as? String)
            }
            // The form's own self link is the submit href, or an empty string when it is absent.
            return FormData(formRR.resourceLink?.href ?: "",
                    properties["method"] as? String ?: "POST",
                    properties["type"] as? String ?: "application/json",
                    properties["template"] as? Map<String?, Any?> ?: emptyMap(),
                    properties["properties"] as? Map<String, Map<String, Any?>> ?: emptyMap(),
                    options)
        }
    }
}
