/*
 * Lists recordings and recording buckets as HalResource rows, each row's layout chosen from the
 * item's class by the layout selector and filled through data binding. Items arrive through add or
 * addFromReadableRepresentation, which drop recordings lacking a playback link; neither call
 * notifies observers. Binding sets data-binding variables, loads a poster or a channel logo, and
 * gives recordings a push-gesture long click. While a RecyclerView observes the adapter it also
 * listens to ChannelMediaHolder and rebinds every row when the channel set changes.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.BR
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia

import org.koin.core.component.KoinComponent

class RecordingsMediaRVAdapter : RRRecyclerViewAdapter, ChannelMediaHolder.ChannelSetChangedListener, View.OnClickListener, KoinComponent {

    /**
     * Backing list in display order; adapter positions index straight into it.
     */
    private val recordings: MutableList<HalResource>
    private val context: Context
    /**
     * Used only for channel-logo fallbacks and must be set through setChannelImageFetcher before
     * such a row binds, since it is dereferenced with !!.
     */
    private var channelImageFetcher: ImageFetcher? = null

    /**
     * Creates an adapter holding a copy of the given items.
     */
    constructor(context: Context, recordingItems: List<HalResource>) : super(context) {
        this.recordings = ArrayList(recordingItems)
        this.context = context
    }

    /**
     * Starts empty; rows come from later add calls.
     */
    constructor(context: Context) : this(context, ArrayList())

    /**
     * Appends in the given order, keeping buckets and other items unchanged. Observers are not
     * notified, so the shown list does not change until a notify call is made.
     */
    override fun add(maps: List<*>) {
        if (maps != null) {
            for (map in maps) {
                // Exclude all RecordingProgramMedia items that do not have playback link.
                if (map is RecordingProgramMedia && !(map as RecordingProgramMedia).hasPlaybackLink()) {
                    continue
                }
                recordings.add(map as HalResource)
            }
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Null representations are skipped and each remaining one is turned into a HalResource by
        // HalObjectInstantiator before the same playback-link filter as add.
        readableRepresentations.filterNotNull().forEach { rrep ->
            val map = HalObjectInstantiator.getObjectFromReadableRepresentation(rrep)
            // Exclude all RecordingProgramMedia items that do
            // not have playback link.
            if (map is RecordingProgramMedia && !map.hasPlaybackLink()) {
                return@forEach
            }
            recordings.add(map)
        }
    }

    fun getCount(): Int {
        return recordings.size
    }

    fun getItem(position: Int): HalResource {
        return recordings[position]
    }

    override fun getItemCount(): Int {
        return recordings.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        val item = recordings[position]
        // The value is a layout resource id, which onCreateViewHolder inflates directly as
        // viewType.
        return mMediaLayoutSelector.getLayout(item.javaClass)
    }

    // Invoked when the channel set changes
    override fun onChannelsUpdated() {
        // Fallback logos are looked up by channel id at bind time, so rebinding every row picks up
        // the new channel set.
        notifyDataSetChanged()
    }

    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mediaItem = recordings[position]
        // Stays true for buckets and becomes false for RecordingProgramMedia; only false enables
        // the push gesture below.
        var isMediaItem = true
        // Data binding variable ids
        if (holder.mediaItem is RecordingProgramMedia) {
            holder.binding!!.setVariable(BR.program, holder.mediaItem)
            holder.binding!!.setVariable(BR.index, position)
            isMediaItem = false
        } else {
            holder.binding!!.setVariable(BR.bucket, holder.mediaItem)
            holder.binding!!.setVariable(BR.bucketIndex, position)
        }

        // Handle image loading here
        if (holder.ivLogo != null && mImageFetcher != null) {
            var link: Link? = null
            // Clears what a recycled holder showed, so a row with no image to load stays blank
            // instead of keeping a previous item's picture.
            holder.ivLogo!!.setImageDrawable(null)
            // Load bucket image
            if (holder.mediaItem is MediaBucket<*>) {
                // Takes the poster of the first top hit that has one; if none has, nothing is
                // loaded.
                for (media in (holder.mediaItem as MediaBucket<*>).topHitList) {
                    if ((media as RecordingProgramMedia).posterLink != null) {
                        link = media.posterLink
                        break
                    }
                }
                // Set full image mode for posters
                holder.ivLogo!!.scaleType = ImageView.ScaleType.CENTER_CROP
                link?.let { mImageFetcher?.loadImage(it.href, holder.ivLogo) }
                // Load single item image
            } else {
                link = (holder.mediaItem as RecordingProgramMedia).posterLink

                // Poster is null, handle fallback mode here if supported
                if (link == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    val channel = channelMediaHolder.getChannelById((holder.mediaItem as RecordingProgramMedia).channelId)
                    // Load logo unless null
                    if (channel != null) {
                        holder.ivLogo!!.scaleType = ImageView.ScaleType.CENTER
                        channelImageFetcher!!.loadImage(channel.channelLogoUri, holder.ivLogo)
                    }
                } else {
                    // Set full image mode for posters
                    holder.ivLogo!!.scaleType = ImageView.ScaleType.CENTER_CROP
                    link?.let { mImageFetcher?.loadImage(it.href, holder.ivLogo) }
                }
            }
        }

        // Long click push gesture for recording program items
        if (context.resources.getBoolean(R.bool.enable_push_gesture) && !isMediaItem) {
            val gestureListener: PushGestureListener = PushGestureListener(context, holder.itemView, holder.mediaItem as RecordingProgramMedia)
            holder.itemView.setOnLongClickListener(gestureListener)
        } else {
            // Cleared because a recycled holder may still carry the listener of a recording it
            // showed before.
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        // The cast holds because onCreateViewHolder creates only ViewHolder instances.
        onBindViewHolder(holder as ViewHolder, position)
    }

    /**
     * Inflates the item view of the given layout type and attaches click listeners to it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mInflater.inflate(viewType, parent, false)
        val holder = ViewHolder(v, context)

        // Attach listeners to views only once as they aren't removed
        v.setOnClickListener(this)
        val imgPlayButton: View? = v.findViewById(R.id.image_button_play)
        if (imgPlayButton != null) {
            // The play button's tag is the item view, whose tag is the holder, so the base onClick
            // reaches the same holder from either view.
            imgPlayButton.tag = v
            imgPlayButton.setOnClickListener(this)
        }
        v.tag = holder

        return holder
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        // Channel listening is tied to observer registration, starting here and stopping in
        // unregisterAdapterDataObserver.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    fun setChannelImageFetcher(channelImageFetcher: ImageFetcher) {
        this.channelImageFetcher = channelImageFetcher
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    /**
     * View holder for recording items, holding the data binding and the logo view.
     */
    class ViewHolder(v: View, context: Context) : MediaItemViewHolder<HalResource>(v) {
        var binding: ViewDataBinding? = null

        init {
            // Binds the inflated layout and sets its context variable once; per-row variables are
            // set in onBindViewHolder.
            binding = DataBindingUtil.bind(v)
            binding!!.setVariable(BR.context, context)
        }

        /**
         * Looks up the logo view once at creation, for reuse on every bind.
         */
        var ivLogo: ImageView? = v.findViewById<View>(R.id.logo) as ImageView

    }
}
