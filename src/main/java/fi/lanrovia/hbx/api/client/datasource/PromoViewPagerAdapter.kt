/*
 * Keeps a list of Media and shows one ViewPager page per item, inflating the layout the
 * MediaLayoutSelector gives for the item's class and filling in title, short description and
 * poster. initAdapter must run before the first page is built, because instantiateItem relies on
 * the selector being set. Items arrive through add or addFromReadableRepresentation.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

/**
 * The promo pages: one page per media, in the layout the selector names for its class, with the
 * poster, title and short description.
 */
class PromoViewPagerAdapter(private val context: Context) : PagerAdapter(), ReadableRepresentationAdapter {
    private val items = ArrayList<Media>()
    private var layoutSelector: MediaLayoutSelector? = null
    private var imageFetcher: ImageFetcher? = null
    private var channelImageFetcher: ImageFetcher? = null

    override fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?) {
        layoutSelector = mediaLayoutSelector
        this.imageFetcher = imageFetcher
    }

    fun setChannelImageFetcher(fetcher: ImageFetcher?) {
        channelImageFetcher = fetcher
    }

    override fun add(halResources: List<*>) {
        // Non-Media entries are dropped; the pager is not notified here.
        items.addAll(halResources.filterIsInstance<Media>())
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Each representation is converted first, and add then drops any result that is not a
        // Media.
        add(readableRepresentations.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) })
    }

    fun getMediaItem(position: Int): Media = items[position]

    override fun getCount() = items.size

    /**
     * The page key that instantiateItem returns is the view itself, so the test is identity.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val media = items[position]
        // The layout depends on the media's runtime class, so different Media subclasses can get
        // different page layouts.
        val view = LayoutInflater.from(context).inflate(layoutSelector!!.getLayout(media.javaClass), container, false)
        view.findViewById<TextView>(R.id.media_title)?.text = media.title
        view.findViewById<TextView>(R.id.media_description)?.text = media.shortDescription
        view.findViewById<ImageView>(R.id.logo)?.let { logo ->
            media.posterLink?.let { imageFetcher?.loadImage(it.href, logo) }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
