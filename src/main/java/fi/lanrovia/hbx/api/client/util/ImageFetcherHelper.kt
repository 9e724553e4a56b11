package fi.lanrovia.hbx.api.client.util

import android.content.Context
import com.google.android.displaybitmaps.util.ImageFetcher

object ImageFetcherHelper {
    /**
     * A fetcher that asks for images of the given size; 0 leaves that side to the server.
     */
    fun getImageFetcher(context: Context, width: Int, height: Int): ImageFetcher = ImageFetcher(context, width, height)
}
