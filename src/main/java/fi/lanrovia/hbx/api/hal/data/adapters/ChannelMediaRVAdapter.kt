package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Channel tiles (logo and name) filled from a channel list or a HAL query; the selected tile is
 * shown activated. Clicks go to the OnItemClickListener of the base adapter.
 */
class ChannelMediaRVAdapter(context: Context?) : RRRecyclerViewAdapter(context), View.OnClickListener {
    private val channels: MutableList<ChannelMedia> = ArrayList()
    private var selectedPosition = RecyclerView.NO_POSITION

    fun getItem(position: Int): ChannelMedia? = channels.getOrNull(position)

    override fun getItemCount(): Int = channels.size

    /**
     * Appends the channels not in the list yet, so a page of a query adds to the list and the
     * same channel list given again changes nothing.
     */
    override fun add(halResources: List<*>) {
        halResources.filterIsInstance<ChannelMedia>().filterNot { channels.contains(it) }.let {
            channels.addAll(it)
        }
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        if (old in channels.indices) notifyItemChanged(old)
        if (position in channels.indices) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        val view = mInflater.inflate(mMediaLayoutSelector.getLayout(ChannelMedia::class.java), parent, false)
        view.setOnClickListener(this)
        return MediaItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        val channel = channels[position]
        holder.mediaItem = channel
        holder.itemView.tag = holder
        holder.itemView.isActivated = position == selectedPosition
        (holder.itemView.findViewById<TextView>(R.id.channel_name)
                ?: holder.itemView.findViewById(R.id.channel_text_view))?.text = channel.name
        holder.itemView.findViewById<ImageView>(R.id.logo)?.let { logo ->
            val logoUri = channel.channelLogoUri
            if (logoUri != null) {
                mImageFetcher?.loadImage(logoUri, logo)
            } else {
                logo.setImageResource(android.R.color.transparent)
            }
        }
    }
}
