/*
 * Shows a RecyclerView list of recordings, scheduled programs and buckets of either, where tapping
 * a row either expands it in place or is forwarded to a RecordingButtonClickListener, depending on
 * a boolean resource. Items sit in a mutable list filled by add or addFromReadableRepresentation.
 * getItemViewType maps each item's runtime class through mMediaLayoutSelector, and
 * onCreateViewHolder picks one of three inner holders through the shared viewHolderSelector,
 * storing the holder in the row view's tag so click handlers can find it again. expandedPosition
 * is the shared state: onClick writes it, and each holder's bind reads it to show or hide the
 * expanded area. An initAdapter overload must run before binding, and a channel image fetcher must
 * be set whenever the channel-logo-as-poster resource is on.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.joda.time.DateTime

/**
 * The adapter is itself the row click target for program and bucket rows through onClick, and it
 * rebinds everything when the channel set changes, because channel names and logos are looked up
 * by id at bind time.
 */
class RecordingsMediaExpandableRVAdapter (private val context: Context) : RRRecyclerViewAdapter(context), View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener {

    enum class ResourceType { BUCKET, RECORDING, PROGRAM, OTHER }

    /**
     * Backing list for all rows; add, addFromReadableRepresentation and remove do not notify the
     * RecyclerView, so callers must send the change notifications themselves.
     */
    private val items: MutableList<HalResource> = ArrayList()
    /**
     * Layout position of the one expanded row, or -1 when no row is expanded; onClick writes it
     * and every holder's bind compares its own layoutPosition against it.
     */
    private var expandedPosition = -1
    /**
     * Loads channel logos in place of missing posters; if it is null when a poster-less item is
     * bound with uses_channel_logo_as_recording_poster on, bind throws IllegalStateException.
     */
    private var channelImageFetcher: ImageFetcher? = null

    /**
     * No-op fallback, so buttonClickListener is never null and clicks can be dispatched without
     * null checks.
     */
    private val defaultButtonClickListener: RecordingButtonClickListener
    private var buttonClickListener: RecordingButtonClickListener


    init {
        defaultButtonClickListener = DummyButtonClickListener()
        buttonClickListener = defaultButtonClickListener
    }

    /**
     * Drops the screen's listener when the adapter leaves its RecyclerView, so later clicks go to
     * the no-op listener instead of a screen that may be gone.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        buttonClickListener = defaultButtonClickListener
    }

    /**
     * Registration happens per attached row view, not once per adapter, so the listener is
     * registered while any row is on screen.
     */
    override fun onViewAttachedToWindow(holder: MediaItemViewHolder<HalResource>) {
        super.onViewAttachedToWindow(holder)
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onViewDetachedFromWindow(holder: MediaItemViewHolder<HalResource>) {
        super.onViewDetachedFromWindow(holder)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    /**
     * A full rebind is used because any row may show a channel name or logo that comes from the
     * updated channel set.
     */
    override fun onChannelsUpdated() {
        this.notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return items.size
    }

    fun getItem(position: Int): HalResource {
        return items[position]
    }

    fun remove(position: Int) {
        items.removeAt(position)
    }

    /**
     * The unchecked cast means every element must be a HalResource, otherwise the loop throws
     * ClassCastException when it reaches the bad element.
     */
    override fun add(halResources: List<*>) {
        for (resource:HalResource in halResources as List<HalResource>) {
            items.add(resource)
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for(representation: ReadableRepresentation in readableRepresentations) {
            // The instantiator turns each representation into a concrete HalResource subclass, and
            // that class later decides the row's view type and holder.
            val item = HalObjectInstantiator.getObjectFromReadableRepresentation(representation)
            items.add(item)
        }
    }

    fun clear() {
        // The size is captured before clearing so the removal notice covers every former row; with
        // 5 items this sends notifyItemRangeRemoved(0, 5).
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemViewType(position: Int): Int {
        // An empty list yields the fixed type 1000; otherwise the type is whatever
        // mMediaLayoutSelector registered for the item's runtime class.
        if (items.size == 0) {
            return 1000
        }

        return mMediaLayoutSelector.getType(items[position].javaClass)
    }

    fun initAdapter(resourceId: Int, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?) {
        // resourceId serves as the default layout and is also registered for ProgramMedia and
        // RecordingProgramMedia, so both item kinds inflate the same layout.
        initAdapter(MediaLayoutSelector(resourceId)
                .addClassView(ProgramMedia::class.java, resourceId)
                .addClassView(RecordingProgramMedia::class.java, resourceId), imageFetcher)
        this.channelImageFetcher = channelImageFetcher
    }

    fun initAdapter(layoutSelector: MediaLayoutSelector?, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?) {
        // The selector is declared nullable but must be non-null here; the !! throws
        // NullPointerException otherwise.
        initAdapter(layoutSelector!!, imageFetcher)
        this.channelImageFetcher = channelImageFetcher
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        val v = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), viewGroup, false)
        // The view type's class is mapped to a holder class by viewHolderSelector; tagging the
        // view with its holder is what lets onClick and the button listeners get from a clicked
        // view back to its item.
        val holder = viewHolderSelector.getViewHolder(mMediaLayoutSelector.getTypeClass(viewType) as Class<out MediaItemViewHolder<HalResource>>, this, v)
        v.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, i: Int) {
        // An empty list has nothing to bind, so the recycled view is left as it was.
        if (items.isEmpty()) {
            return
        }

        val item = items[i]

        // Only plain ProgramMedia items qualify, not the RecordingProgramMedia subclass; a
        // favourite recording whose start time has passed triggers a server fetch on every bind,
        // and its recordingLink must be non-null or the !! throws.
        if (item !is RecordingProgramMedia) {
            if (item is ProgramMedia) {
                if (item.isFavoriteRecording() && item.mStartTime.isBefore(DateTime.now())) {
                    // This part get's the description for the program from the server.
                    EPGService.runFetchProgramData(context, item.recordingLink!!.href)
                }
            }
        }
        holder.bind(holder, items[i])
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        // The clicked view's tag must be a holder; row views get theirs in onCreateViewHolder, and
        // the bucket play button is tagged with its holder in its init.
        val holder = view.tag as MediaItemViewHolder<*>
        // With nothing expanded this stays 0, so row 0 is the one refreshed as the previously
        // expanded row.
        var oldExpanded = 0

        if (expandedPosition >= 0) {
            oldExpanded = expandedPosition
        }

        // Toggle: tapping the expanded row collapses it, and tapping any other row moves the
        // expansion there. With row 3 expanded, tapping row 5 refreshes rows 3 and 5, and bind
        // then opens row 5.
        expandedPosition = if (expandedPosition == holder.layoutPosition) -1 else holder.layoutPosition
        // When the resource is false, no row stays expanded; the click is forwarded based on the
        // class registered for the tapped row's view type.
        if (context.resources.getBoolean(R.bool.expand_recording_bucket_view))
        {
            notifyItemChanged(oldExpanded)
            notifyItemChanged(expandedPosition)
        } else {
            val type = mMediaLayoutSelector.getTypeClass(getItemViewType(expandedPosition))
            // The class checks compare exact classes, so a RecordingProgramMedia row matches only
            // this first branch and not the ProgramMedia one.
            if (type == RecordingProgramMedia::class.java) {
                buttonClickListener.recordingButtonClicked(view, getItem(expandedPosition) as RecordingProgramMedia, R.id.button_details)
            }
            if (type == ProgramMedia::class.java) {
                buttonClickListener.programButtonClicked(view, getItem(expandedPosition) as ProgramMedia, R.id.button_details)
            } else if (type == MediaBucket::class.java) {
                buttonClickListener.bucketMoreButtonClicked(view, getItem(expandedPosition) as MediaBucket<ProgramMedia>)
            }
            // The reset keeps later binds from drawing the forwarded row as expanded.
            expandedPosition = -1
        }
    }

    fun setChannelImageFetcher(channelImageFetcher: ImageFetcher?) {
        this.channelImageFetcher = channelImageFetcher
    }

    fun setRecordingButtonClickedListener(listener: RecordingButtonClickListener?) {
        // Passing null restores the no-op listener rather than storing null.
        buttonClickListener = listener ?: defaultButtonClickListener // if null, don't listen for click events
    }

    /**
     * Holder for ProgramMedia rows; the title, description, both logo views and the expanded area
     * must exist in the layout (the !! in init), while the other views are optional.
     */
    inner class ProgramViewHolder(itemView: View) : MediaItemViewHolder<ProgramMedia>(itemView) {

        var titleView: TextView
        var lengthView: TextView? = null
        var descriptionView: TextView
        var airedView: TextView? = null
        var channelNameView: TextView? = null
        var posterLogoView: ImageView
        var channelLogoView: ImageView
        var expandedArea: LinearLayout
        var watchButton: View? = null
        var detailsButton: View? = null
        var moreButton: View? = null

        override fun bind(vh: MediaItemViewHolder<ProgramMedia>, item: ProgramMedia) {
            super.bind(vh, item)
            val holder = vh as ProgramViewHolder

            holder.titleView.text = holder.mediaItem?.title
            holder.descriptionView.text = holder.mediaItem?.description
            if (holder.lengthView != null) {
                holder.lengthView!!.text = holder.mediaItem?.getDuration(context)
            }
            // The aired text is the start time rendered with the date-time formatter, then a
            // space, then the same time rendered with the time format.
            if (airedView != null) {
                airedView!!.text = "${holder.mediaItem?.mStartTime?.toString(DateFormatHelper.getDateTimeFormatter(context))} ${holder.mediaItem?.mStartTime?.toString(DateFormatHelper.getTimeFormat(context))}"
            }

            // The channel is resolved from the item's channelId; its name is shown only when the
            // channel is found and the layout has a channel name view.
            val channelMedia = channelMediaHolder.getChannelById(holder.mediaItem?.channelId)
            if(channelMedia != null) {
                if (holder.channelNameView != null) {
                    holder.channelNameView!!.text = channelMedia.name
                }
            }

            // The expanded row shows its extra area and lets the description run to 100 lines;
            // every other row hides the area and clips the description to 2 lines.
            if (holder.layoutPosition == expandedPosition) {
                holder.expandedArea.visibility = View.VISIBLE
                holder.descriptionView.maxLines = 100
            } else {
                holder.expandedArea.visibility = View.GONE
                holder.descriptionView.maxLines = 2
            }
            // With no poster link and the flag on, the channel logo replaces the poster if the
            // channel is known; with a poster link, the poster is loaded through mImageFetcher;
            // otherwise both image views keep the visibility they had from earlier binds.
            var posterLink = holder.mediaItem?.posterLink
            if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                // This check runs before the channel lookup result is used, so a missing fetcher
                // throws even when no channel would be found.
                if (channelImageFetcher == null)
                    throw IllegalStateException("You need to set the channel image fetcher before using this method")
                if (channelMedia != null) {
                    holder.posterLogoView.visibility = View.GONE
                    holder.channelLogoView.visibility = View.VISIBLE
                    channelImageFetcher?.loadImage(channelMedia.channelLogoUri, holder.channelLogoView, false)
                }
            } else if(posterLink != null) {
                holder.channelLogoView.visibility = View.GONE
                holder.posterLogoView.visibility = View.VISIBLE
                mImageFetcher?.loadImage(posterLink.href, holder.posterLogoView)
            }
        }

        init {
            View.OnClickListener { view ->
                val o = (view.tag as View).tag as ProgramViewHolder
                val media = o.mediaItem as ProgramMedia? ?: return@OnClickListener
                buttonClickListener.programButtonClicked(view, media, R.id.button_details)
            }
            // Row taps go to the adapter's onClick, so program rows take part in expansion or
            // forwarding.
            itemView.setOnClickListener(this@RecordingsMediaExpandableRVAdapter)
            titleView = itemView.findViewById(R.id.program_poster_title)!!
            lengthView = itemView.findViewById(R.id.program_poster_length)
            descriptionView = itemView.findViewById(R.id.program_poster_description)!!
            airedView = itemView.findViewById(R.id.program_poster_aired)
            channelNameView = itemView.findViewById(R.id.program_aired_on_channel)
            posterLogoView = itemView.findViewById(R.id.logo)!!
            channelLogoView = itemView.findViewById(R.id.channel_logo)!!
            expandedArea = itemView.findViewById(R.id.expanded_area)!!
            watchButton = itemView.findViewById(R.id.button_recording_watch)
            // Tagging the button with the row view lets its listener read the holder from that
            // view's tag, which onCreateViewHolder set.
            watchButton?.tag = itemView
            watchButton?.setOnClickListener(View.OnClickListener {
                val o = (it.tag as View).tag as ProgramViewHolder
                val media = o.mediaItem as ProgramMedia? ?: return@OnClickListener
                // The button's own view id is passed as buttonId, so the listener can tell which
                // button was pressed.
                buttonClickListener.programButtonClicked(it, media, it.id)
            })
            detailsButton = itemView.findViewById(R.id.button_details)
            // The details and more listeners are shared by all holders and act on the row at
            // expandedPosition, not on the row the button sits in.
            detailsButton?.setOnClickListener(detailsClickListener)
            moreButton = itemView.findViewById(R.id.button_more)
            moreButton?.setOnClickListener(moreClickListener)
        }
    }

    private val detailsClickListener = View.OnClickListener { view ->
        val viewType = getItemViewType(expandedPosition)
        if (getItem(expandedPosition) == null) {
            return@OnClickListener
        }
        val clazz = mMediaLayoutSelector.getTypeClass(viewType)
        if (clazz == RecordingProgramMedia::class.java) {
            buttonClickListener.recordingButtonClicked(view, getItem(expandedPosition) as RecordingProgramMedia, view.id)
        } else if (clazz == ProgramMedia::class.java) {
            buttonClickListener.programButtonClicked(view, getItem(expandedPosition) as ProgramMedia, view.id)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val moreClickListener = View.OnClickListener { view -> buttonClickListener.bucketMoreButtonClicked(view, items[expandedPosition] as MediaBucket<ProgramMedia>) }

    /**
     * Holder for RecordingProgramMedia rows; unlike the program and bucket holders, its row tap
     * goes straight to the listener instead of to the adapter's onClick.
     */
    inner class RecordingViewHolder(itemView: View) : MediaItemViewHolder<RecordingProgramMedia>(itemView) {
        var titleView: TextView
        var lengthView: TextView? = null
        var descriptionView: TextView? = null
        var airedView: TextView
        var channelNameView: TextView
        var posterLogoView: ImageView
        var channelLogoView: ImageView? = null
        var expandedArea: LinearLayout
        var watchButton: View? = null
        var playButton: ImageView? = null
        var detailsButton: TextView? = null

        override fun bind(vh: MediaItemViewHolder<RecordingProgramMedia>, item: RecordingProgramMedia) {
            super.bind(vh, item)

            val holder = vh as RecordingViewHolder
            val mediaItem = holder.mediaItem
            // If the holder has no media item, the whole bind is skipped and the recycled views
            // keep their old content.
            if (mediaItem != null) {
                holder.titleView.text = mediaItem.title
                // The local copy allows a smart cast, and the expansion state is applied only when
                // the layout has a description view.
                val descriptionView = this.descriptionView
                if (descriptionView != null) {
                    descriptionView.text = mediaItem.description
                    if(holder.layoutPosition == expandedPosition) {
                        holder.expandedArea.visibility = View.VISIBLE
                        descriptionView.maxLines = 100
                    } else {
                        holder.expandedArea.visibility = View.GONE
                        descriptionView.maxLines = 2
                    }
                }

                lengthView?.text = mediaItem.getDuration(context)
                // The play and watch buttons are shown only when the recording has a playback
                // link.
                playButton?.visibility = if (mediaItem.hasPlaybackLink()) View.VISIBLE else View.GONE
                watchButton?.visibility = if (mediaItem.hasPlaybackLink()) View.VISIBLE else View.GONE
                holder.airedView.text = "${mediaItem.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context))} ${mediaItem.mStartTime.toString(DateFormatHelper.getTimeFormat(context))}"
                // The channel name comes from the recording's own originalChannelName, not from
                // the channel lookup.
                holder.channelNameView.text = mediaItem.originalChannelName
                var posterLink = mediaItem.posterLink
                if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    val channel = channelMediaHolder.getChannelById(mediaItem.channelId)
                    if (channelImageFetcher == null)
                        throw IllegalStateException("You need to set the channel image fetcher before using this method")
                    if (channel != null) {
                        holder.posterLogoView.visibility = View.GONE
                        holder.channelLogoView?.visibility = View.VISIBLE
                        channelImageFetcher!!.loadImage(channel.channelLogoUri, holder.channelLogoView, false)
                    }
                } else if(posterLink != null) {
                    // In this holder the poster branch runs only when the layout has a channel
                    // logo view; without one, the poster is not loaded.
                    if (holder.channelLogoView != null) {
                        holder.channelLogoView!!.visibility = View.GONE
                        holder.posterLogoView.visibility = View.VISIBLE
                        mImageFetcher!!.loadImage(posterLink.href, holder.posterLogoView)
                    }
                }

                // A new long-press gesture listener is attached on each bind, and only when
                // enable_push_gesture is true.
                if (context.resources.getBoolean(R.bool.enable_push_gesture)) {
                    val listener = PushGestureListener(context, holder.itemView, holder.mediaItem)
                    holder.itemView.setOnLongClickListener(listener)
                }
            }
        }

        init {
            // The row tap is reported as a details click for the bound recording, so recording
            // rows never expand through a row tap.
            itemView.setOnClickListener { view ->
                val o = view.tag as RecordingViewHolder
                val media = o.mediaItem as RecordingProgramMedia? ?: return@setOnClickListener
                val v: View = view
                buttonClickListener.recordingButtonClicked(v, media, R.id.button_details) }
            titleView = itemView.findViewById(R.id.program_poster_title)!!
            lengthView = itemView.findViewById(R.id.program_poster_length)
            descriptionView = itemView.findViewById(R.id.program_poster_description)
            airedView = itemView.findViewById(R.id.program_poster_aired)!!
            channelNameView = itemView.findViewById(R.id.program_aired_on_channel)!!
            posterLogoView = itemView.findViewById(R.id.logo)!!
            channelLogoView = itemView.findViewById(R.id.channel_logo)
            expandedArea = itemView.findViewById(R.id.expanded_area)!!
            watchButton = itemView.findViewById(R.id.button_recording_watch)
            watchButton?.tag = itemView
            watchButton?.setOnClickListener(View.OnClickListener {
                val o = (it.tag as View).tag as RecordingViewHolder
                val media = o.mediaItem as RecordingProgramMedia?
                if (media != null) {
                    buttonClickListener.recordingButtonClicked(it, media, it.id)
                }
            })
            playButton = itemView.findViewById(R.id.image_button_play)
            playButton?.tag = itemView
            playButton?.setOnClickListener(View.OnClickListener {
                val o = (it.tag as View).tag as RecordingViewHolder
                val media = o.mediaItem as RecordingProgramMedia?
                if (media != null) {
                    // The play button reports button_recording_watch, so the listener handles it
                    // the same as the watch button.
                    buttonClickListener.recordingButtonClicked(it, media, R.id.button_recording_watch)
                }
            })
            detailsButton = itemView.findViewById(R.id.button_details)
            detailsButton?.setOnClickListener(detailsClickListener)
        }
    }

    /**
     * Holder for a MediaBucket row, shown through the bucket's first top hit, with a nested
     * RecyclerView listing the bucket's hits.
     */
    inner class BucketViewHolder(itemView: View) : MediaItemViewHolder<MediaBucket<*>>(itemView) {
        var titleView: TextView
        var lengthView: TextView? = null
        var descriptionView: TextView? = null
        var airedView: TextView
        var channelNameView: TextView
        var posterLogoView: ImageView
        var channelLogoView: ImageView
        var expandedArea: LinearLayout
        var recordingsList: RecyclerView
        var moreButton: TextView? = null
        var playButton: ImageView? = null

        @Suppress("UNCHECKED_CAST")
        override fun bind(vh: MediaItemViewHolder<MediaBucket<*>>, item: MediaBucket<*>) {
            super.bind(vh, item)

            val holder = vh as BucketViewHolder

            // The bucket must be non-null, and its first top hit must exist and be ProgramMedia,
            // or this line or the next one throws.
            val bucketMediaItem: MediaBucket<*> = holder.mediaItem!!
            val programMedia = bucketMediaItem.topHitList[0] as ProgramMedia


            holder.titleView.text = programMedia.name
            descriptionView?.text = programMedia.description
            // The bucket's count selects the plural form and is also the number printed.
            lengthView?.text = context.resources.getQuantityString(R.plurals.general_item_count, holder.mediaItem!!.count, holder.mediaItem!!.count)
            holder.airedView.text = programMedia.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " +
                    programMedia.mStartTime.toString(DateFormatHelper.getTimeFormat(context))
            // Whether the first hit is a recording decides both the channel name source and which
            // nested adapter lists the hits.
            val isRecording = programMedia is RecordingProgramMedia
            if (isRecording) {
                holder.channelNameView.text = (programMedia as RecordingProgramMedia).originalChannelName
            } else {
                holder.channelNameView.text = programMedia.channelName
            }

            if (holder.layoutPosition == expandedPosition) {
                holder.expandedArea.visibility = View.VISIBLE
                holder.descriptionView?.maxLines = 100
            } else {
                holder.expandedArea.visibility = View.GONE
                holder.descriptionView?.maxLines = 2
            }

            if (isRecording) {
                val hits = holder.mediaItem?.topHitList
                // Keep only the entries that are Media, reusing the list when all of them are
                val topHitList: List<Media> = when {
                    hits == null -> emptyList()
                    hits.all { it is Media } -> hits as List<Media>
                    else -> hits.filterIsInstance<Media>()
                }
                // A fresh nested adapter is built on every bind, with no image fetcher, and its
                // item clicks are routed through itemClickListener.
                val adapter: RRRecyclerViewAdapter = RecordingsMediaRVAdapter(context, topHitList)
                adapter.initAdapter(MediaLayoutSelector(R.layout.recording_media_simple_list_item), null)
                adapter.setOnClickListener(itemClickListener)
                recordingsList.adapter = adapter
            } else {
                val adapter: RRRecyclerViewAdapter = ProgramMediaRVAdapter(context, holder.mediaItem?.topHitList)
                adapter.initAdapter(MediaLayoutSelector(R.layout.program_media_simple_list_item), null)
                adapter.setOnClickListener(itemClickListener)
                recordingsList.adapter = adapter
            }

            var posterLink = programMedia.posterLink
            if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                // If the id lookup fails, a warning is logged and the first channel returned by
                // getChannelsByChannelId is used, if there is one.
                var channel = channelMediaHolder.getChannelById(programMedia.channelId)
                if(channel==null) {
                    Log.w(logTag, "Using channel id to locate channel for: $programMedia")
                    var channels = channelMediaHolder.getChannelsByChannelId(programMedia)
                    if(!channels.isEmpty()) {
                        channel = channels[0]
                    }
                }
                // The fetcher check runs whether or not a channel was found, so a missing fetcher
                // throws here.
                if (channelImageFetcher == null)
                    throw IllegalStateException("You need to set the channel image fetcher before using this method")
                if (channel != null) {
                    holder.posterLogoView.visibility = View.GONE
                    holder.channelLogoView.visibility = View.VISIBLE
                    channelImageFetcher?.loadImage(channel.channelLogoUri, holder.channelLogoView, false)

                }
            } else if(posterLink != null) {
                holder.channelLogoView.visibility = View.GONE
                holder.posterLogoView.visibility = View.VISIBLE
                mImageFetcher?.loadImage(posterLink.href, holder.posterLogoView)
            }

            if (context.resources.getBoolean(R.bool.enable_push_gesture)) {
                // The long-press listener is built from the first hit, not from the bucket.
                val listener = PushGestureListener(context, holder.itemView, programMedia)
                holder.itemView.setOnLongClickListener(listener)
            }
        }

        init {
            // Bucket row taps go to the adapter's onClick, either expanding the row or forwarding
            // a bucket-more click.
            itemView.setOnClickListener(this@RecordingsMediaExpandableRVAdapter)
            titleView = itemView.findViewById(R.id.program_poster_title)!!
            lengthView = itemView.findViewById(R.id.program_poster_length)
            descriptionView = itemView.findViewById(R.id.program_poster_description)
            airedView = itemView.findViewById(R.id.program_poster_aired)!!
            channelNameView = itemView.findViewById(R.id.program_aired_on_channel)!!
            posterLogoView = itemView.findViewById(R.id.logo)!!
            channelLogoView = itemView.findViewById(R.id.channel_logo)!!
            expandedArea = itemView.findViewById(R.id.expanded_area)!!
            recordingsList = itemView.findViewById(R.id.recordings_list)!!
            // The nested list gets its layout manager once here, so each bind only needs to swap
            // the adapter.
            recordingsList.setLayoutManager(LinearLayoutManager(context))
            moreButton = itemView.findViewById(R.id.button_more)
            moreButton?.setOnClickListener(moreClickListener)
            playButton = itemView.findViewById(R.id.image_button_play)
            // The play button also goes to the adapter's onClick, which reads its tag (set to this
            // holder on the next line) as the holder.
            playButton?.setOnClickListener(this@RecordingsMediaExpandableRVAdapter)
            playButton?.tag = this
        }
    }

    /**
     * Turns clicks inside the nested bucket lists into listener calls: a recording's play button
     * maps to the watch action and any other view to details, while a program item is always
     * reported with the watch id.
     */
    private val itemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onMediaItemClick(v: View, media: Media, position: Int) {
            if (media is RecordingProgramMedia) {
                if (v.id != R.id.image_button_play) {
                    buttonClickListener.recordingButtonClicked(v, media, R.id.button_details)
                } else {
                    buttonClickListener.recordingButtonClicked(v, media, R.id.button_recording_watch)
                }
            } else if (media is ProgramMedia) {
                buttonClickListener.programButtonClicked(v, media, R.id.button_recording_watch)
            }
        }

        override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
            // A bucket clicked inside a nested list is reported as a bucket-more click; the
            // unchecked cast assumes the bucket holds ProgramMedia.
            buttonClickListener.bucketMoreButtonClicked(v, mediaBucket as MediaBucket<ProgramMedia>)
        }
    }

    /**
     * The buttonId argument carries which action was requested, such as button_details or
     * button_recording_watch, and bucket clicks carry no id.
     */
    interface RecordingButtonClickListener {
        fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int)
        fun programButtonClicked(v: View, media: ProgramMedia, buttonId:Int)
        fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<ProgramMedia>)
    }

    /**
     * Ignores every click; used whenever no screen listener is set.
     */
    private inner class DummyButtonClickListener : RecordingButtonClickListener {
        override fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int) {}
        override fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int) {}
        override fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<ProgramMedia>) {}
    }

    companion object {
        val logTag = RecordingsMediaExpandableRVAdapter::class.java.simpleName
        /**
         * One mapping is shared by all adapter instances, from item class to holder class, and
         * onCreateViewHolder uses it to pick the holder for each view type.
         */
        private val viewHolderSelector = MediaViewHolderSelector()
                .addClassView(RecordingProgramMedia::class.java, RecordingViewHolder::class.java)
                .addClassView(ProgramMedia::class.java, ProgramViewHolder::class.java)
                .addClassView(MediaBucket::class.java, BucketViewHolder::class.java)
    }
}
