/*
 * Reads a star rating from a HAL representation as exact decimal bounds, step and value, plus the
 * rating system name, all fixed at construction.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import java.math.BigDecimal

class StarRating(ratingRR: ReadableRepresentation) : HalResource(ratingRR) {
    val max: BigDecimal
    val min: BigDecimal
    val step: BigDecimal
    val value: BigDecimal
    val system: String

    init {
        // A missing property reads as 0, or empty for system; a non-string value fails the cast,
        // and a non-numeric string makes BigDecimal throw.
        val properties = ratingRR.properties
        max = BigDecimal((properties[MAX_KEY] ?: "0") as String)
        min = BigDecimal((properties[MIN_KEY] ?: "0") as String)
        step = BigDecimal((properties[STEP_KEY] ?: "0") as String)
        value = BigDecimal((properties[VALUE_KEY] ?: "0") as String)
        system = (properties[SYSTEM_KEY] ?: "") as String
    }

    companion object {
        const val PROFILE_STRING = "http://api.tvprovider.example/a/xrtv/profiles/rating/star/"

        const val MAX_KEY = "max"
        const val MIN_KEY = "min"
        const val STEP_KEY = "step"
        const val SYSTEM_KEY = "system"
        const val VALUE_KEY = "value"
    }
}
