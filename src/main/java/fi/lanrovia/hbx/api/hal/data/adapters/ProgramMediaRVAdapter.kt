/*
 * Feeds a RecyclerView with program entries and grouped buckets of programs, picking each row's
 * layout from the item's class and filling it through data binding. Each row shows a poster image,
 * or a channel logo found by channel id when no poster exists and a resource flag allows it. The
 * nested view holder draws the recording and favorite indicators. The list is filled through add,
 * set or addFromReadableRepresentation, and the RecyclerView then reads it through item count,
 * view type, holder creation and binding. While an observer is registered, the adapter also
 * listens for channel set changes and rebinds every row when they arrive, so channel logos can
 * appear once channel data is present.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.databinding.BaseObservable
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
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import java.util.concurrent.CopyOnWriteArrayList

class ProgramMediaRVAdapter : RRRecyclerViewAdapter, ChannelMediaHolder.ChannelSetChangedListener,
    View.OnClickListener {

    /**
     * Holds ProgramMedia and MediaBucket entries; each accessor casts entries to HalResource, so
     * other element types would fail at bind time.
     */
    private val items: MutableList<Any?>
    private var channelImageFetcher: ImageFetcher? = null
    val mContext: Context

    constructor(mContext: Context) : this(mContext, emptyList())

    /**
     * Items is a copy of programItems, so later changes to the caller's list are not seen; a
     * CopyOnWriteArrayList is used only when null is passed.
     */
    constructor(mContext: Context, programItems: List<Any?>? = mutableListOf()) : super(mContext) {
        this.mContext = mContext
        this.items = programItems?.toMutableList() ?: CopyOnWriteArrayList()
    }

    /**
     * The returned value is the layout resource itself, which onCreateViewHolder inflates directly
     * as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position] as HalResource
        return mMediaLayoutSelector.getLayout(item.javaClass)
    }

    /**
     * Ids come from the resource's hashCode, so two items with equal hashes report the same id.
     */
    override fun getItemId(position: Int): Long {
        return (items[position] as HalResource).hashCode().toLong()
    }

    /**
     * The holder is stored in the view's tag so a click handler can get back from the view to its
     * item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val view = mInflater.inflate(viewType, parent, false)
        val holder = ProgramViewHolder(view, mContext)
        view.setOnClickListener(this)
        view.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        onBindViewHolder(holder as ProgramViewHolder, position)
    }

    fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        // Becomes true only for non-ProgramMedia rows, which keeps the push-gesture listener
        // below, with its ProgramMedia cast, off bucket rows.
        var activated = false
        holder.mediaItem = items[position] as HalResource

        if (holder.mediaItem is ProgramMedia) {
            holder.bind(holder, items[position] as HalResource)
            holder.binding?.setVariable(BR.program, holder.mediaItem)
            holder.binding?.setVariable(BR.index, position)
            holder.itemView.isActivated = (holder.mediaItem as ProgramMedia).isCurrentProgram()
        }
        else {
            holder.binding?.setVariable(BR.bucket, holder.mediaItem)
            holder.binding?.setVariable(BR.bucketIndex, position)
            holder.itemView.isActivated = activated
            activated = true
        }

        // Background and logo image
        if (holder.ivLogo != null && mImageFetcher != null) {
            var poster: Link? = null
            var pm: ProgramMedia? = null

            // For a bucket, the poster comes from the first top hit that has a poster link, and
            // that program's channel id is used for the logo fallback.
            if (holder.mediaItem is MediaBucket<*>) {
                pm = (holder.mediaItem as MediaBucket<ProgramMedia>).topHitList.firstOrNull {
                    it.posterLink != null
                }
                poster = pm?.posterLink
            } else if (holder.mediaItem is ProgramMedia) {
                pm = holder.mediaItem as ProgramMedia
                poster = pm.posterLink
            }

            // Clearing first stops a recycled view from showing the previous row's image while the
            // new one loads or when nothing is loaded.
            holder.ivLogo?.setImageDrawable(null)
            // If background image is not available try to load channel logo instead
            if (poster == null &&
                mContext.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)
            ) {
                // Uses the separate channel fetcher, which is null until setChannelImageFetcher is
                // called, in which case no logo is loaded.
                val channel = channelMediaHolder.getChannelById(pm?.channelId)
                if (channel != null) {
                    channelImageFetcher?.loadImage(channel.channelLogoUri, holder.ivLogo, false)
                }
            } else if (poster != null) {
                val imageUrl = poster.href
                if (imageUrl != null) {
                    mImageFetcher?.loadImage(imageUrl, holder.ivLogo)
                    holder.ivLogo?.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
        }

        // For example, with the flag on, a ProgramMedia row gets a long-click listener, while a
        // bucket row, or any row with the flag off, has its listener cleared so a recycled view
        // does not keep an old one.
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture) && !activated) {
            val listener = PushGestureListener(mContext, holder.itemView,
                holder.mediaItem as ProgramMedia)
            holder.itemView.setOnLongClickListener(listener)
        }
        else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * If every element is a ProgramMedia, the list is appended as is; otherwise it is filtered
     * first.
     */
    override fun add(halResources: List<*>) {
        halResources?.let {
            if (halResources.all { it is ProgramMedia }) {
                this.items.addAll(halResources)
            } else {
                // Anything that is neither ProgramMedia nor a bucket of them (a grouped query) is dropped.
                this.items.addAll(halResources.filter { it is ProgramMedia || it is MediaBucket<*> })
            }
        }
    }

    /**
     * Unlike add, this keeps only ProgramMedia, so buckets passed here are dropped.
     */
    fun set(halResources: List<*>) {
        this.items.clear()
        if (halResources.all { it is ProgramMedia }) {
            this.items.addAll(halResources)
        } else {
            this.items.addAll(halResources.filterIsInstance<ProgramMedia>())
        }
    }

    fun setChannelImageFetcher(channelImageFetcher: ImageFetcher?) {
        this.channelImageFetcher = channelImageFetcher
    }

    /**
     * Rebinds every row so rows that fell back to a channel logo can find their channel.
     */
    override fun onChannelsUpdated() {
        notifyDataSetChanged()
    }

    /**
     * Each representation must instantiate to a ProgramMedia, or the cast throws.
     */
    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for (rr in readableRepresentations) {
            val mbp = HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as ProgramMedia
            items.add(mbp)
        }
    }

    fun getItem(position: Int): HalResource? {
        return items[position] as HalResource?
    }

    /**
     * Channel updates are followed only while the RecyclerView observes this adapter, and the
     * unregister override below ends them.
     */
    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    /**
     * Binds one row's views and sets its recording and favorite indicators from the program's
     * times and flags.
     */
    class ProgramViewHolder : MediaItemViewHolder<HalResource> {

        val binding: ViewDataBinding?
        private val blinkAnimation : Animation
        val ivLogo : ImageView?
        private val favoriteIndicator : View?
        private val recordingIndicator : View?
        private val recordingIndicatorPlayable : View?

        constructor(v: View, context: Context) : super(v) {
            // A view whose layout has no data binding yields a null binding, and every binding
            // call is skipped for it.
            binding = DataBindingUtil.bind<ViewDataBinding>(v)
            blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
            binding?.setVariable(BR.context, context)
            ivLogo = v.findViewById(R.id.logo) as ImageView?
            favoriteIndicator = v.findViewById(R.id.favorite_indicator)
            recordingIndicator = v.findViewById(R.id.recording_indicator)
            recordingIndicatorPlayable = v.findViewById(R.id.recording_indicator_playable)
        }

        /**
         * Expects a ProgramMedia; the adapter calls this only for such items.
         */
        override fun bind(vh: MediaItemViewHolder<HalResource>, item: HalResource) {
            super.bind(vh, item)
            // Manually notify the binding of changes.
            if (binding is BaseObservable) {
                (binding as BaseObservable).notifyChange()
            }
            val programMedia = item as ProgramMedia

            recordingIndicator?.let {
                // A current program with a favorite recording blinks; a future one that has a
                // favorite recording but no favorite subscription shows without blinking.
                it.visibility = if (programMedia.isCurrentProgram() &&
                    programMedia.isFavoriteRecording()) {
                    it.startAnimation(blinkAnimation)
                    View.VISIBLE
                } else if (programMedia.mStartTime.isAfterNow &&
                    programMedia.isFavoriteRecording() &&
                    !programMedia.hasFavoriteSubscription()) {
                    it.animation?.cancel()
                    it.animation = null
                    View.VISIBLE
                } else {
                    // Cancelling the animation matters because holders are recycled, and a view
                    // that blinked for an earlier program would keep blinking.
                    it.animation?.cancel()
                    it.animation = null
                    View.INVISIBLE
                }
            }

            // Shown only for future programs that have a favorite subscription.
            favoriteIndicator?.let {
                it.visibility = if (programMedia.mStartTime.isAfterNow &&
                    programMedia.hasFavoriteSubscription()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }

            // Marks a program that has ended and has a recording, which is then playable.
            recordingIndicatorPlayable?.let {
                it.visibility = if (programMedia.mStopTime.isBeforeNow &&
                    programMedia.isRecording()) {
                    View.VISIBLE
                }
                else {
                    View.INVISIBLE
                }
            }
        }
    }
}
