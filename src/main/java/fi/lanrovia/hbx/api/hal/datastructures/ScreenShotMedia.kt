/*
 * Screenshot image media built from a link or a full representation; both constructors pass
 * straight to ImageMedia.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class ScreenShotMedia : ImageMedia {

    constructor(link: Link) : super(link)
    constructor(mediaRR: ReadableRepresentation) : super(mediaRR)

    companion object {

        val PROFILE_STRING_SCREENSHOT = "http://api.tvprovider.example/a/xrtv/profiles/image/screenshot/"
    }
}
