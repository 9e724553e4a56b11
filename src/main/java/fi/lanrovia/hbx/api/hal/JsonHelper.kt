package fi.lanrovia.hbx.api.hal

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The one Jackson mapper the data layer writes JSON bodies with.
 */
object JsonHelper {
    private val objectMapper = ObjectMapper()

    @JvmStatic
    fun getObjectMapper(): ObjectMapper = objectMapper
}
