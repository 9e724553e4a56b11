/*
 * Wraps one image of a HAL resource. Built from a full representation, it reads the required type
 * and uses the "describes" link as the image link. Built from a bare link, it keeps that link and
 * leaves the type empty.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

open class ImageMedia : HalResource {

    val type: String
    private val imageLink: Link?

    constructor(imageResource: ReadableRepresentation) : super(imageResource) {
        // The cast to a non-null String makes construction fail when the type value is null or not
        // a string.
        type = imageResource.getValue(KEY_TYPE) as String
        val alt: String? = imageResource.getValue(KEY_ALT, null) as String?
        imageLink = imageResource.getLinkByRel("describes")
    }

    constructor(link: Link) : super(link) {
        type = ""
        imageLink = link
    }

    /**
     * Gives an empty string when there is no image link, so callers never receive null.
     */
    val imageLinkHref: String
        get() = if (imageLink != null) imageLink.href else ""

    companion object {
        val PROFILE_STRING_POSTER_V2 = "http://api.service.example/a/xrtv/profiles/image/poster/"

        val PROFILE_STRING_POSTER = "http://profiles.service.example/a/profiles/image/poster/"
        val PROFILE_STRING_COVER_V2 = "http://api.service.example/a/xrtv/profiles/image/cover/"
        val PROFILE_STRING_COVER = "http://profiles.service.example/a/profiles/image/cover/"
        val PROFILE_STRING_BACKDROP = "http://api.service.example/a/xrtv/profiles/image/backdrop/"
        val PROFILE_STRING_LOGO = "http://api.service.example/a/xrtv/profiles/image/logo/"

        private const val KEY_TYPE = "type"
        private const val KEY_ALT = "alt"
    }
}
