/*
 * Models a media category from a HAL resource, a plain map or a bare name. Only the HAL
 * constructor reads level and poster; the other constructors leave level at 0 and poster null.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * A category of media (genre, collection); its datalist term is what queries filter by.
 */
class MediaCategory : HalResource {
    val name: String
    val datalistTerm: String
    var level = 0
        private set
    var posterHref: String? = null
        private set

    constructor(name: String) : super() {
        this.name = name
        // With only a name, the datalist term is empty.
        datalistTerm = ""
    }

    constructor(map: Map<*, *>) : super() {
        // As in the HAL constructor, title is preferred over name.
        name = (map["title"] ?: map["name"] ?: "") as String
        datalistTerm = (map["datalistTerm"] ?: "") as String
    }

    constructor(categoryRR: ReadableRepresentation) : super(categoryRR) {
        name = (categoryRR.getValue("title", null) ?: categoryRR.getValue("name", "")) as String
        datalistTerm = categoryRR.getValue("datalistTerm", "") as String
        // The level arrives as a string; a non-numeric value makes toInt throw
        // NumberFormatException.
        level = (categoryRR.getValue("level", "0") as String).toInt()
        posterHref = categoryRR.getLinkByRel("xrtv:poster")?.href
    }

    override fun toString(): String = name
}
