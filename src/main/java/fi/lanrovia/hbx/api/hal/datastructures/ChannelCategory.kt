/*
 * Models a channel category read from a HAL resource or built from a bare name. It holds its
 * channels and an optional color. Ordering uses only the name, but equality also needs the same
 * self href, so two categories with the same name from different resources compare as 0 yet are
 * unequal.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * A channel category and the channels that belong to it. Categories sort by name.
 */
class ChannelCategory : HalResource, Comparable<ChannelCategory> {
    val name: String
    var channelMediaList: List<ChannelMedia> = emptyList()
    var color: String? = null
        private set

    constructor(name: String) : super() {
        this.name = name
    }

    constructor(categoryRR: ReadableRepresentation) : super(categoryRR) {
        // Title is preferred, then name, then an empty string.
        name = (categoryRR.getValue("title", null) ?: categoryRR.getValue("name", "")) as String
        color = categoryRR.getValue("color", null) as String?
    }

    override fun compareTo(other: ChannelCategory): Int = name.compareTo(other.name)

    override fun equals(other: Any?): Boolean =
            other is ChannelCategory && other.name == name && other.resourceHref == resourceHref

    override fun hashCode(): Int = name.hashCode() * 31 + resourceHref.hashCode()

    override fun toString(): String = name
}
