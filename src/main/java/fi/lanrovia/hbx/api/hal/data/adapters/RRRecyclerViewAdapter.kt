/*
 * Serves as the abstract base for RecyclerView adapters of HAL media items, holding the inflater,
 * an image fetcher, a layout selector and a channel holder resolved from Koin. initAdapter swaps
 * in the layout selector and image fetcher that subclasses use when creating and binding rows.
 * Taps go through onClick, which finds the row's view holder from view tags and passes its item to
 * the registered OnItemClickListener. On its own the base builds only the empty view type and adds
 * nothing from representations.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class RRRecyclerViewAdapter(context: Context?) : RecyclerView.Adapter<MediaItemViewHolder<HalResource>>(),
        ReadableRepresentationAdapter, KoinComponent {

    /**
     * Every row reports id 0, so ids carry no identity here.
     */
    override fun getItemId(position: Int): Long { return 0 }
    private var onItemClickListener: OnItemClickListener? = null
    @JvmField
    var mImageFetcher: ImageFetcher? = null
    @JvmField
    var mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Resolved from Koin on the first read of channelMediaHolder, not at construction.
     */
    private val channelMediaHolderLazy: Lazy<ChannelMediaHolder> = inject()
    val channelMediaHolder: ChannelMediaHolder get() = channelMediaHolderLazy.value

    fun setOnClickListener(onClickListener: OnItemClickListener?) {
        this.onItemClickListener = onClickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets the same type, the selector's default layout resource; subclasses
        // that mix layouts override this.
        return mMediaLayoutSelector.defaultLayoutResource
    }

    override fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?) {
        this.mMediaLayoutSelector = mediaLayoutSelector
        this.mImageFetcher = imageFetcher
    }

    /**
     * Left empty, so representations passed to this base are dropped; subclasses override it to
     * fill their lists.
     */
    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
    }

    /**
     * Layout selector in use until initAdapter passes another one
     */
    @JvmField
    var mMediaLayoutSelector: MediaLayoutSelector = defaultLayoutSelector

    /**
     * Media items go to onMediaItemClick and MediaBucket items to onBucketItemClick, each with the
     * holder's layout position; any other item type, or no listener, produces no callback.
     */
    open fun onClick(v: View) {
        // The tag is either the view holder itself or a view whose tag is the view holder
        val holder: MediaItemViewHolder<*>? = when (val tag = v.tag) {
            is MediaItemViewHolder<*> -> v.tag
            else -> (tag as View).tag
        } as? MediaItemViewHolder<*>

        when {
            onItemClickListener != null && holder!!.mediaItem is Media -> {
                onItemClickListener!!.onMediaItemClick(v, holder.mediaItem as Media, holder.layoutPosition)
            }
            onItemClickListener != null && holder!!.mediaItem is MediaBucket<*> -> {
                onItemClickListener!!.onBucketItemClick(v, holder.mediaItem as MediaBucket<*>, holder.layoutPosition)
            }
        }
    }

    /**
     * Only EMPTY_VIEW (1000) is built here, inflating R.layout.empty_view without attaching it to
     * the parent; any other view type throws, so subclasses whose getItemViewType returns layout
     * resources must override this.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        when (viewType) {
            EMPTY_VIEW -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.empty_view, parent, false)
                return EmptyViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("Only type empty view is supported")
            }
        }
    }

    inner class EmptyViewHolder(itemView: View) : MediaItemViewHolder<HalResource>(itemView)

    /**
     * defaultLayoutSelector is one instance shared by every adapter until that adapter's
     * initAdapter replaces it.
     */
    companion object {

        /** Shared default layout selector */
        protected val defaultLayoutSelector: MediaLayoutSelector = MediaLayoutSelector()

        /** Type which indicates the empty view */
        const val EMPTY_VIEW = 1000
    }

    /**
     * Set through setOnClickListener; each callback receives the clicked view, the row's item and
     * its layout position.
     */
    interface OnItemClickListener {
        fun onMediaItemClick(v: View, media: Media, position: Int)
        fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int)
    }

}
