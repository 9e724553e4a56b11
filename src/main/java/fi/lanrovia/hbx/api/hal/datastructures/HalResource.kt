package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * Base of every model built from a HAL resource: keeps the resource's own (self) link.
 */
open class HalResource {
    var resourceLink: Link? = null
        private set

    val resourceHref: String
        get() = resourceLink?.href ?: ""

    constructor()

    constructor(representation: ReadableRepresentation) {
        resourceLink = representation.resourceLink
    }

    constructor(link: Link) {
        resourceLink = link
    }
}
