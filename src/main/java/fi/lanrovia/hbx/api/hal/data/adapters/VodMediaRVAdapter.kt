/*
 * Displays a list of HAL resources (VOD media items and media buckets) in a RecyclerView. Items
 * come in through add or addFromReadableRepresentation and are kept in one list. Each item's
 * runtime class picks a view type through mMediaLayoutSelector. onCreateViewHolder inflates that
 * type's layout and gets the matching holder from the shared viewHolderSelector, and binding is
 * handed to that holder's own bind. Both holders read poster sizes from the inherited
 * mImageFetcher, but only BucketViewHolder checks it for null.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

/**
 * Acts as the click listener for every item view it creates, and stores the view holder in each
 * view's tag.
 */
class VodMediaRVAdapter(private val context: Context) : RRRecyclerViewAdapter(context), View.OnClickListener {

    /**
     * Backing list for all positions; getItem and the other position lookups throw if a position
     * is outside its bounds.
     */
    private val items = ArrayList<HalResource>()

    fun getItem(position: Int): HalResource {
        return items[position]
    }

    private var pushGestureEnabled = false

    init {
        // Read once at construction; both holders check it to decide whether to attach a
        // long-press PushGestureListener.
        this.pushGestureEnabled = context.resources.getBoolean(R.bool.enable_push_gesture)

        // Ids come from getItemId, which hashes each item's resourceLink.
        setHasStableIds(true)
    }

    override fun add(halResources: List<*>) {
        // The cast is unchecked, and elements are added as given, without the VodMedia/MediaBucket
        // filter used in addFromReadableRepresentation.
        items.addAll(halResources as List<HalResource>)
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Each representation is converted by HalObjectInstantiator; any result that is neither
        // VodMedia nor MediaBucket, null included, is dropped.
        synchronized(items) {
            for (representation in readableRepresentations) {
                val obj = HalObjectInstantiator.getObjectFromReadableRepresentation(representation)
                if (obj is VodMedia) {
                    items.add(obj)
                } else if (obj is MediaBucket<*>) {
                    items.add(obj)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Two items with equal resourceLink values get the same id; an item with no link falls
        // back to its position, e.g. 3 for the fourth item.
        val l = items[position].resourceLink
        return if (l != null) l.hashCode().toLong() else position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The type comes from the item's concrete class, so a VodMedia and a MediaBucket map to
        // different layouts and holders.
        return mMediaLayoutSelector.getType(items[position].javaClass)
    }

    override fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?) {
        // Only delegates to the base class.
        super.initAdapter(mediaLayoutSelector, imageFetcher)
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        // The holder is passed as both the receiver and the first argument, so its bind gets
        // itself as vh.
        holder.bind(holder, getItem(position))
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): MediaItemViewHolder<HalResource> {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val view = mInflater.inflate(
                mMediaLayoutSelector.getLayout(viewType),
                parent,
                false)

        // The holder class for this view type is cast unchecked to a
        // MediaItemViewHolder<HalResource> subtype.
        val viewHolder = viewHolderSelector.getViewHolder(
                mMediaLayoutSelector.getTypeClass(viewType) as Class<out MediaItemViewHolder<HalResource>>,
                this,
                view)

        view.setOnClickListener(this)
        view.tag = viewHolder

        return viewHolder
    }

    /**
     * Title and poster views must exist in the layout; genre, description and year views are
     * optional and skipped when absent.
     */
    inner class VodViewHolder(v: View) : MediaItemViewHolder<VodMedia>(v) {
        internal var titleView: TextView
        internal var genreView: TextView?
        internal var descriptionView: TextView?
        internal var yearView: TextView?
        internal var posterView: ImageView

        init {
            // The !! throws if the inflated layout has no title view.
            titleView = v.findViewById(R.id.movie_poster_title)!!
            this.genreView = v.findViewById(R.id.movie_poster_genre)
            descriptionView = v.findViewById(R.id.movie_poster_description)
            yearView = v.findViewById(R.id.movie_poster_year)
            this.posterView = v.findViewById(R.id.logo)!!
        }

        override fun bind(vh: MediaItemViewHolder<VodMedia>, item: VodMedia) {
            // Skip rebinding when the same item is already shown at the current image size
            if (item == vh.mediaItem) {
                // Returns early only when the item is equal to the one already bound and the
                // poster height still matches the fetcher's height, so a changed image size forces
                // a full rebind.
                if ((vh as VodViewHolder).posterView.layoutParams.height == mImageFetcher!!.imageHeight) {
                    return
                }
            }

            // The fields below are read back from holder.mediaItem after super.bind, not from the
            // item argument.
            super.bind(vh, item)

            val holder = vh as VodViewHolder

            val mediaItem = holder.mediaItem as VodMedia?
            if (mediaItem != null) {

                holder.titleView.text = mediaItem.title

                run {

                    // This local holds the genre view despite its name, and it gets the media's
                    // category string.
                    val yearView = holder.genreView
                    if (yearView != null) {
                        yearView.text = mediaItem.mediaCategoriesString
                    }
                }

                run {

                    val yearView = holder.yearView
                    if (yearView != null) {
                        // An empty year string hides the year view instead of showing blank text.
                        if (mediaItem.yearString.length == 0) {
                            yearView.visibility = View.GONE
                        } else {
                            yearView.visibility = View.VISIBLE
                            yearView.text = mediaItem.yearString
                        }
                    }
                }

                run {

                    val yearView = holder.descriptionView
                    if (yearView != null) {
                        // The resource flag is passed to getShortDescription to choose what the
                        // description contains.
                        yearView.text = mediaItem.getShortDescription(
                                context.resources.getBoolean(R.bool.vod_show_only_description))
                    }
                }

                if (pushGestureEnabled) {
                    // The listener gets the holder's bound media item.
                    val pushGestureListener = PushGestureListener(context, holder.itemView, holder.mediaItem)
                    holder.itemView.setOnLongClickListener(pushGestureListener)
                }

                val posterLink = mediaItem.posterLink

                // The poster is sized to the fetcher's image dimensions; the item width changes
                // only if it was WRAP_CONTENT, and its height is always set to WRAP_CONTENT.
                holder.posterView.layoutParams.height = mImageFetcher!!.imageHeight
                holder.posterView.layoutParams.width = mImageFetcher!!.imageWidth

                if (holder.itemView.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    holder.itemView.layoutParams.width = mImageFetcher!!.imageWidth
                }

                holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                TAG
                "Overflow: " + holder.posterView.layoutParams.width
                // With no poster link, a placeholder drawable is shown instead of loading an
                // image.
                if (posterLink != null) {
                    mImageFetcher!!.loadImage(posterLink.href, holder.posterView)
                } else {
                    holder.posterView.setImageDrawable(context.resources.getDrawable(R.drawable.image_placeholder))
                }
            }

        }
    }

    /**
     * Binds a MediaBucket: the title comes from the bucket, while genre, year, description,
     * gesture and poster come from its first top hit.
     */
    inner class BucketViewHolder(v: View) : MediaItemViewHolder<MediaBucket<*>>(v) {
        internal var titleView: TextView
        internal var genreView: TextView?
        internal var descriptionView: TextView?
        internal var yearView: TextView?
        internal var countView: TextView?
        internal var posterView: ImageView

        /**
         * These properties read and write the same backing fields as the internal views.
         */
        var ivPoster: ImageView
            get() = this.posterView
            set(posterView) {
                this.posterView = posterView
            }

        var tvCount: TextView?
            get() = countView
            set(countView) {
                this.countView = countView
            }

        var tvDescription: TextView?
            get() = descriptionView
            set(descriptionView) {
                this.descriptionView = descriptionView
            }

        var tvGenre: TextView?
            get() = genreView
            set(genreView) {
                this.genreView = genreView
            }

        var tvTitle: TextView
            get() = titleView
            set(titleView) {
                this.titleView = titleView
            }

        var tvYear: TextView?
            get() = yearView
            set(yearView) {
                this.yearView = yearView
            }

        init {
            titleView = v.findViewById(R.id.movie_poster_title)!!
            this.genreView = v.findViewById(R.id.movie_poster_genre)
            descriptionView = v.findViewById(R.id.movie_poster_description)
            yearView = v.findViewById(R.id.movie_poster_year)
            this.countView = v.findViewById(R.id.general_item_count)
            this.posterView = v.findViewById(R.id.logo)!!
        }

        override fun bind(vh: MediaItemViewHolder<MediaBucket<*>>, item: MediaBucket<*>) {

            super.bind(vh, item)

            val holder = vh as BucketViewHolder

            // The safe call leaves the title null if no item is bound.
            val mediaItem = holder.mediaItem as MediaBucket<*>?
            holder.titleView.text = mediaItem?.name

            // Details are taken from the bucket's first top hit
            val media = (holder.mediaItem!! as MediaBucket<*>).topHitList[0] as VodMedia

            run {

                val yearView = holder.genreView
                if (yearView != null) {
                    yearView.text = media.mediaCategoriesString
                    // The genre view is hidden when the category string is null or empty.
                    yearView.visibility = if (Strings.isNullOrEmpty(media.mediaCategoriesString)) View.GONE else View.VISIBLE
                }
            }

            run {
                val countView = holder.countView
                if (countView != null) {
                    // item.count is both the plural quantity and the format argument, so a count
                    // of 1 and a count of 5 can pick different plural forms.
                    val items = context.resources.getQuantityString(R.plurals.general_item_count, item.count, item.count)
                    countView.text = items
                    countView.visibility = if (Strings.isNullOrEmpty(items)) View.GONE else View.VISIBLE
                }
            }

            run {

                val yearView = holder.yearView
                if (yearView != null) {
                    if (media.yearString.length == 0) {
                        yearView.visibility = View.GONE
                    } else {
                        yearView.visibility = View.VISIBLE
                        yearView.text = media.yearString
                    }
                }

            }

            run {

                val yearView = holder.descriptionView
                if (yearView != null) {
                    yearView.text = media.getShortDescription(
                            context.resources.getBoolean(R.bool.vod_show_only_description))
                }
            }

            // The listener gets the top-hit media, not the bucket itself.
            if (pushGestureEnabled) {
                val pushGestureListener = PushGestureListener(context, holder.itemView, media)
                holder.itemView.setOnLongClickListener(pushGestureListener)
            }

            val posterLink = media.posterLink

            // With no fetcher, sizing and image loading are skipped and the poster view is left as
            // it was.
            if (mImageFetcher != null) {

                holder.posterView.layoutParams.height = mImageFetcher!!.imageHeight
                holder.posterView.layoutParams.width = mImageFetcher!!.imageWidth

                if (holder.itemView.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    holder.itemView.layoutParams.width = mImageFetcher!!.imageWidth
                }

                holder.posterView.layoutParams.height = mImageFetcher!!.imageHeight
                if (posterLink != null) {
                    mImageFetcher!!.loadImage(posterLink.href, holder.posterView)
                } else {
                    holder.posterView.setImageDrawable(context.resources.getDrawable(R.drawable.image_placeholder))
                }
            }

        }
    }

    companion object {

        /**
         * Simple class name of the adapter.
         */
        val TAG: String = VodMediaRVAdapter::class.java.simpleName

        /**
         * A single mapping shared by all adapter instances: VodMedia goes to VodViewHolder and
         * MediaBucket goes to BucketViewHolder.
         */
        private val viewHolderSelector = MediaViewHolderSelector()
                .addClassView(VodMedia::class.java, VodViewHolder::class.java)
                .addClassView(MediaBucket::class.java, BucketViewHolder::class.java)
    }
}
