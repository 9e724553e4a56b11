package fi.lanrovia.hbx.api.hal.tasks

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector

/**
 * An adapter that HAL tasks fill with the items of a response.
 */
interface ReadableRepresentationAdapter {
    fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?)
    fun add(halResources: List<*>)
    fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>)
}
