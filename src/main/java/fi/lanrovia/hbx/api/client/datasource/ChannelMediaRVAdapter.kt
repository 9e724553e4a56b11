/*
 * Shows the device-playable channel list from ChannelMediaHolder in a RecyclerView and keeps each
 * visible row's current program, next program and progress bar up to date. Rows attached to the
 * window are kept in a set. While that set is non-empty, a Timer posts refreshRunnable to a
 * Handler every 5000 ms, and each run calls updateHolder on every tracked row. Channel-set and
 * program-change callbacks replace the list or redraw rows. Clicks can move an optional selection
 * highlight and are then forwarded to the listener given to setOnClickListener.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Objects
import com.google.common.collect.Sets
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBinding
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

import java.util.Timer
import java.util.TimerTask

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChannelMediaRVAdapter(val mContext: Context, private val itemLayoutId: Int, var mImageFetcher: ImageFetcher?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener, View.OnClickListener,
        KoinComponent, ChannelMedia.ProgramSetChangedListener {
    companion object {
        private val simpleClassName = ChannelMediaRVAdapter::class.java.simpleName
    }

    /**
     * Snapshot from getFilteredChannelMediaListPlayableOnDevice, replaced in init,
     * onAttachedToRecyclerView and onChannelsUpdated; adapter positions and indexOf lookups refer
     * to this list.
     */
    private var channelMediaList: List<ChannelMedia>
    private var externalClickListener: View.OnClickListener? = null
    /**
     * Matched by equality against the bound channel, and only shown when highlightSelectionEnabled
     * is true.
     */
    private var selectedChannel: ChannelMedia? = null
    private var highlightSelectionEnabled = false

    /**
     * Wraps the data-binding object for a row; the looked-up views are nullable, so updateHolder
     * and onBindViewHolder null-check each one before use.
     */
    class ChannelViewHolder(v: View, context: Context?) : RecyclerView.ViewHolder(v) {
        /**
         * Set in onBindViewHolder; onViewAttachedToWindow, releaseHolder and updateHolder
         * dereference it with !!, so a holder must be bound before those run.
         */
        var channelMedia: ChannelMedia? = null
        var binding: ChannelItemTopPosterBinding
        var ivLogo: ImageView? = null
        var pbProgress: ProgressBar? = null
        var llStartStopContainer: View? = null
        var tvProgramNext: TextView? = null
        var pushGestureListener: PushGestureListener? = null
        init {
            binding = ChannelItemTopPosterBinding.bind(v)
            binding.context = context
            val tvName = v.findViewById<TextView>(R.id.channel_description)
            ivLogo = v.findViewById(fi.lanrovia.alcom.R.id.logo)
            val tvProgramStop = v.findViewById<TextView>(R.id.program_stop)
            pbProgress = v.findViewById(fi.lanrovia.alcom.R.id.program_progress_bar)
            llStartStopContainer = v.findViewById(R.id.ll_start_stop_container)
            tvProgramNext = v.findViewById(R.id.channel_program_next)
        }

    }

    /**
     * Holds only holders currently attached to the window; an empty set makes refreshRunnable stop
     * the timer.
     */
    private val viewHolders = Sets.newConcurrentHashSet<ChannelViewHolder>()
    /**
     * A no-argument Handler uses the Looper of the thread that builds the adapter, so
     * refreshRunnable and its view updates run there, not on the Timer thread.
     */
    private val handler = Handler()
    private val inflater: LayoutInflater
    private val timeFormatter: DateTimeFormatter
    private val channelMediaHolder by inject<ChannelMediaHolder>()
    private var secTimer: Timer? = null

    // List all view holders(attached to Window) and ensure we keep their statuses up to date
    private val refreshRunnable = Runnable {
        viewHolders.forEach { holder -> updateHolder(holder) }
        // When no rows remain attached, the periodic refresh ends; the next attach restarts it
        // through startSecTimer.
        if (viewHolders.size == 0) {
            stopSecTimer()
        }
    }

    // update all conditions of channel item holder

    private fun updateHolder(holder: ChannelViewHolder) {
        val channel = holder.channelMedia!!
        val channelCurrentProgram = channel.currentProgram
        val holderCurrentProgram = holder.binding.currentProgram
        // Without a current program a fetch is started, and the start/stop container is hidden
        // until one arrives.
        if (channelCurrentProgram == null) {
            EPGService.runFetchProgramsNowByChannelListData(mContext, listOf(channel))
            // We need to hide the stop button because we have not been able to conclude the stop time.
            if (holder.llStartStopContainer != null) {
                holder.llStartStopContainer!!.visibility = View.INVISIBLE
            }
        }
        // Objects.equal is null-safe, so the binding is rewritten only when the program actually
        // changed, including changes to or from null.
        if (!Objects.equal(channelCurrentProgram, holderCurrentProgram)) {
            holder.binding.currentProgram = channelCurrentProgram
            // Stop button can now be shown because we have a update current channel that will not change in the near future.
            if (channelCurrentProgram != null && holder.llStartStopContainer != null) {
                holder.llStartStopContainer!!.visibility = View.VISIBLE
            }
        }

        if (holder.tvProgramNext != null) {
            var data = channel.nextProgram
            val nP = holder.binding.nextProgram
            // Asks for programs starting one minute after the current one ends; for example, a
            // stop time of 20:00 requests data from 20:01.
            if (data == null && channelCurrentProgram?.mStopTime != null) {
                EPGService.runFetchProgramsNowByChannelListData(mContext, listOf(channel), channelCurrentProgram.mStopTime.plusMinutes(1))
            }
            if (!Objects.equal(data, nP)) {
                holder.binding.nextProgram = data
            }
        }

        val t = channel.currentProgram
        val now = DateTime.now()
        if (holder.pbProgress != null) {
            if (t == null) {
                holder.pbProgress!!.progress = 0
            } else {
                // Progress is the time elapsed since the start, and max is the program length. A
                // 20:00–21:00 program at 20:15 gives max 3,600,000 and progress 900,000.
                val millisLeft = now.minus(t.mStartTime.millis).millis.toInt()
                holder.pbProgress!!.max = (t.mStopTime.millis - t.mStartTime.millis).toInt()
                holder.pbProgress!!.progress = millisLeft

            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The cast holds because onCreateViewHolder only creates ChannelViewHolder instances.
        viewHolders.add(holder as ChannelViewHolder)
        // Registering the per-channel listener makes onProgramsUpdated(channelMedia) redraw this
        // row; releaseHolder undoes it.
        holder.channelMedia!!.registerProgramSetChangedListener(this)
        updateHolder(holder)
        // Has no effect if the timer is already running.
        startSecTimer()
    }

    /**
     * Called from both onViewDetachedFromWindow and onViewRecycled, so it must tolerate a holder
     * that has already been removed.
     */
    private fun releaseHolder(holder: RecyclerView.ViewHolder) {
        viewHolders.remove(holder as ChannelViewHolder)
        holder.channelMedia!!.unregisterProgramSetChangedListener(this)
    }

    init {
        // Stable ids rely on getItemId returning the same value for the same channel across list
        // refreshes.
        setHasStableIds(true)
        inflater = LayoutInflater.from(mContext)
        timeFormatter = DateFormatHelper.getTimeFormat(mContext)
        channelMediaList = channelMediaHolder.getFilteredChannelMediaListPlayableOnDevice()
    }

    override fun getItemCount(): Int {
        return channelMediaList.size
    }

    private val itemIds = HashMap<Any, Long>()

    /**
     * Ids are handed out in first-seen order and never removed. The first key seen gets 0 and the
     * next new key gets 1, while a repeated key returns its stored id.
     */
    override fun getItemId(position: Int): Long {
        val r = channelMediaList[position].resourceLink
        // Each resourceLink, or the channel itself when it has none, keeps its own stable id.
        val key: Any = r ?: channelMediaList[position]
        return itemIds.getOrPut(key) { itemIds.size.toLong() }
    }

    /**
     * Reloads the list and subscribes to channel-set changes; onDetachedFromRecyclerView removes
     * the subscription.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        channelMediaList = channelMediaHolder.getFilteredChannelMediaListPlayableOnDevice()
        notifyDataSetChanged()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder1 = holder as ChannelViewHolder
        val channel = channelMediaList[position]
        // The selection state is set before the early return below, so a notifyItemChanged that
        // rebinds the same channel still refreshes the highlight.
        holder.itemView.isSelected = highlightSelectionEnabled && channel == selectedChannel && channelMediaList.size > holder.getAdapterPosition()
        if (holder1.channelMedia == channel) {
            return  // ChannelMedia object is suitably the same
        }
        holder1.channelMedia = channel
        holder1.binding.channel = channel
        holder1.binding.index = position
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture)) {
            (holder as ChannelViewHolder).pushGestureListener?.setMediaItem(channel)
        }
        // If there is no logo URI, the image is cleared so a recycled row does not show a previous
        // channel's logo.
        holder.ivLogo?.let {
            val logoUri = channel.channelLogoLargeUri
            if (logoUri != null) {
                mImageFetcher?.loadImage(logoUri, holder.ivLogo, false)
            } else {
                holder.ivLogo!!.setImageResource(android.R.color.transparent)
            }
        }
    }

    /**
     * A changed channel set may reorder or resize the list, so every row is rebound.
     */
    override fun onChannelsUpdated() {
        channelMediaList = channelMediaHolder.getFilteredChannelMediaListPlayableOnDevice()
        notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        // The tag is the holder stored in onCreateViewHolder; adapterPosition is -1 while the row
        // has no settled position, and the check below skips selection in that case.
        val position = (v.tag as ChannelViewHolder).adapterPosition
        if (highlightSelectionEnabled) {
            if (position != -1 && channelMediaList.size > position) {
                val ch = channelMediaList[position]
                if (selectedChannel != null) {
                    // indexOf gives -1 if the old selection is no longer in the list.
                    notifyItemChanged(channelMediaList.indexOf(selectedChannel!!)) // Redraw old selection
                }
                selectedChannel = ch
                notifyItemChanged(position) // Redraw new selection
            }
        }
        // setOnClickListener must have been given a non-null listener before any row is clicked.
        externalClickListener!!.onClick(v)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = inflater.inflate(itemLayoutId, parent, false)
        run {
            val lp = v.layoutParams
            // A non-positive dimension falls back to MATCH_PARENT below.
            lp.width = mContext.resources.getDimensionPixelSize(R.dimen.channel_wide_default_width) // TODO: use layout weights instead?
            if (lp.width <= 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            v.layoutParams = lp
        }
        val holder = ChannelViewHolder(v, mContext)
        holder.binding.datetimePrinter = timeFormatter
        v.tag = holder
        // The push gesture is a long-click handler, and onBindViewHolder gives it the bound
        // channel.
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture)) {
            holder.pushGestureListener = PushGestureListener(mContext, holder.itemView, null)
            holder.itemView.setOnLongClickListener(holder.pushGestureListener)
        }
        v.setOnClickListener(this)
        return holder
    }

    /**
     * Mirrors onAttachedToRecyclerView and also stops the periodic refresh.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        stopSecTimer()
    }

    override fun onProgramsDeleted() {
        notifyDataSetChanged()
    }

    override fun onProgramsUpdated() {
        notifyDataSetChanged()
    }

    /**
     * indexOf returns -1 when the channel is not in the current list.
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        notifyItemChanged(channelMediaList.indexOf(channelMedia))
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        releaseHolder(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        releaseHolder(holder)
        super.onViewRecycled(holder)
    }

    fun setEnableHighlightSelection(highlightSelection: Boolean) {
        highlightSelectionEnabled = highlightSelection
    }

    fun setOnClickListener(onClickListener: View.OnClickListener?) {
        externalClickListener = onClickListener
    }

    /**
     * Returns the new selection's index, or -1 if it is not in the list; the old row is redrawn
     * first.
     */
    fun setSelectedChannel(selectedChannel: ChannelMedia?): Int {
        notifyItemChanged(channelMediaList.indexOf(this.selectedChannel)) // Redraw old selection
        this.selectedChannel = selectedChannel
        val index = channelMediaList.indexOf(this.selectedChannel)
        notifyItemChanged(index) // Redraw new selection
        return index
    }

    /**
     * Posts one refresh at once; the Timer then fires with no delay and every 5000 ms after that,
     * and only posts to the handler. The null check keeps a second Timer from being created.
     */
    fun startSecTimer() {
        if (secTimer == null) {
            handler.post(refreshRunnable);
            secTimer = Timer()
            secTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.post(refreshRunnable)
                }
            }, 0, 5000)
        }
    }

    /**
     * Clearing secTimer lets a later startSecTimer create a fresh Timer, because a cancelled Timer
     * cannot schedule again.
     */
    fun stopSecTimer() {
        secTimer?.let {
            it.cancel()
            it.purge()
            secTimer = null
        }
    }
}
