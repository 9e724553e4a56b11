/*
 * Models a content provider read from a HAL resource: its name (title before name), datalist term,
 * logo href and optional unlock form link.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * A content provider; providers with a conditional-auth form are PIN-locked.
 */
class MediaProvider(providerRR: ReadableRepresentation) : HalResource(providerRR) {
    val name: String = (providerRR.getValue("title", null) ?: providerRR.getValue("name", "")) as String
    val datalistTerm: String = providerRR.getValue("datalistTerm", "") as String
    /**
     * Empty when the resource has no logo link.
     */
    val logoUri: String = providerRR.getLinkByRel("xrtv:logo")?.href ?: ""
    val unlockFormLink: Link? = providerRR.getLinkByRel("xrtv:conditional-auth-form")

    /**
     * True exactly when the resource carries a conditional-auth form link.
     */
    fun needsConditionalAuth(): Boolean = unlockFormLink != null

    override fun toString(): String = name
}
