/*
 * Shows ChannelMedia items with an optional logo and name in each row, and highlights at most one
 * selected row. Channels arrive through add, either directly or as HAL representations converted
 * to objects first, and are appended to the adapter's own list. Each row is a ChannelViewHolder
 * that finds its views by id. Logos load through the inherited image fetcher when one is present.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Channels in the layout of the selector (logo and name), for channel strips and radio grids. One
 * channel can be marked selected (the row is shown activated). Unlike
 * client.datasource.ChannelMediaRVAdapter it holds the list it is given, not the holder's.
 */
class ChannelMediaRVAdapter(context: Context) : RRRecyclerViewAdapter(context), View.OnClickListener {

    /**
     * Holds only the channels passed to add, in arrival order.
     */
    private val items = ArrayList<ChannelMedia>()
    /**
     * -1 means no row is selected.
     */
    private var selectedPosition = RecyclerViewNoPosition

    init {
        // Item ids come from uniqueIdentifier, so RecyclerView can match rows across full
        // refreshes.
        setHasStableIds(true)
    }

    fun getItem(position: Int): ChannelMedia? = items.getOrNull(position)

    /**
     * Appends the channels of the list that it does not hold yet.
     */
    override fun add(halResources: List<*>) {
        // Only items already held are filtered out; two equal channels in the same incoming list
        // are both appended. The adapter notifies even when nothing new was added.
        halResources.filterIsInstance<ChannelMedia>().filterNot { items.contains(it) }.let {
            items.addAll(it)
            notifyDataSetChanged()
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Converted objects that are not ChannelMedia are dropped by add.
        add(readableRepresentations.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) })
    }

    fun setSelectedPosition(position: Int) {
        // Reselecting the current row rebinds nothing.
        if (position == selectedPosition) return
        val old = selectedPosition
        selectedPosition = position
        // Only indices inside the list are refreshed. For example, moving from 2 to 5 rebinds rows
        // 2 and 5, and moving from -1 to 3 rebinds only row 3.
        if (old in items.indices) notifyItemChanged(old)
        if (position in items.indices) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].uniqueIdentifier()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        // The empty placeholder view is built by the base adapter.
        if (viewType == EMPTY_VIEW) return super.onCreateViewHolder(parent, viewType)
        // The view type itself is inflated as the layout resource.
        val view = mInflater.inflate(viewType, parent, false)
        val holder = ChannelViewHolder(view)
        // RRRecyclerViewAdapter.onClick finds the holder through the tag.
        view.tag = holder
        view.setOnClickListener(this)
        return holder
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        val channel = items[position]
        holder.bind(holder, channel)
        // Set on every bind so a recycled row drops an old highlight.
        holder.itemView.isActivated = position == selectedPosition
        (holder as? ChannelViewHolder)?.apply {
            name?.text = channel.title ?: channel.name
            logo?.let { logoView ->
                val logoUri = channel.channelLogoLargeUri ?: channel.channelLogoUri
                if (logoUri != null && mImageFetcher != null) {
                    mImageFetcher!!.loadImage(logoUri, logoView, false)
                } else {
                    // Cleared so a recycled row does not keep the previous channel's logo.
                    logoView.setImageResource(android.R.color.transparent)
                }
            }
        }
    }

    override fun onClick(v: View) = super.onClick(v)

    class ChannelViewHolder(v: View) : MediaItemViewHolder<HalResource>(v) {
        val logo: ImageView? = v.findViewById(R.id.logo)
        // Looked up under two ids, so layouts using either one get a name view; null if neither
        // exists.
        val name: TextView? = v.findViewById(R.id.channel_text_view) ?: v.findViewById(R.id.channel_name)
    }

    companion object {
        private const val RecyclerViewNoPosition = -1
    }
}
