/*
 * Base for HAL-backed items, with shared setting keys and prefixes and a helper that splits
 * comma-separated text into optionally prefixed entries.
 */
package fi.lanrovia.hbx.api.provider

import fi.lanrovia.hbx.api.hal.datastructures.HalResource

open class HbxItem: HalResource() {

   companion object {
        fun collectionStringToArrayWithOptionalPrefix(collectionString: String?, aPrefix: String?): Array<String> {

            // The literal text "null" counts as missing; an empty string also ends up as an empty
            // array once trailing blanks drop.
            if (collectionString==null || "null" == collectionString) {
                return emptyArray()
            }
            val prefix = aPrefix ?: ""
            val separated = collectionString.split(",".toRegex())

            //Remove the last elements that are empty
            val ready = separated.dropLastWhile(String::isEmpty)
            // "3,7," with prefix "ct-" gives ["ct-3","ct-7"]; a blank inside, as in "3,,7",
            // survives as a bare "ct-".
            val pairings = ready.map { "$prefix$it"}.toTypedArray()

            return pairings
        }

        const val KEY_PURCHASED = "purchased"
        const val KEY_FAVORITE = "favorite"
        const val KEY_HEADLINE = "headline"
        const val KEY_ORDER = "order"
        const val KEY_OFFSET = "offset"
        const val KEY_INTERVAL = "interval"

        const val KEY_SELECTED_CATEGORIES = "selectedCategories"
        const val KEY_SELECTED_PROVIDERS = "selectedProviders"

        const val PREFIX_PROVIDER = "pv-"
        const val PREFIX_CATEGORY = "ct-"

    }
}
