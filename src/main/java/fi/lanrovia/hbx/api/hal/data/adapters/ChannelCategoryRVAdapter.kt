/*
 * Shows channel categories as check boxes, but keeps which ones are checked in the shared
 * channelMediaHolder rather than in the rows. setCategoryList or add replace the list and redraw
 * it. Binding a row reads its checked state from the holder's set. A click toggles the category in
 * that set and redraws every row.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * The channel categories as check boxes; checking one makes it the channel filter of the
 * ChannelMediaHolder.
 */
class ChannelCategoryRVAdapter(activity: Activity) : RRRecyclerViewAdapter(activity), View.OnClickListener {
    private var categories: List<ChannelCategory> = emptyList()

    fun setCategoryList(categoryList: List<ChannelCategory>) {
        categories = categoryList
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    fun getItem(position: Int): ChannelCategory? = categories.getOrNull(position)

    override fun getItemCount(): Int = categories.size

    override fun add(halResources: List<*>) {
        // Elements of other types are dropped and nothing is deduplicated, so adding [A] to [A, B]
        // gives [A, B, A].
        setCategoryList(categories + halResources.filterIsInstance<ChannelCategory>())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        val view = mInflater.inflate(mMediaLayoutSelector.getLayout(ChannelCategory::class.java), parent, false)
        // This one adapter is the click listener for every row.
        view.setOnClickListener(this)
        return MediaItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        val category = categories[position]
        holder.mediaItem = category
        // onClick reads the category back through this tag.
        holder.itemView.tag = holder
        (holder.itemView as? CompoundButton)?.apply {
            text = category.name
            // The state is set again on every bind, so a recycled row does not keep the previous
            // category's check.
            isChecked = channelMediaHolder.getCheckedChannelCategorySet().contains(category)
        }
    }

    override fun onClick(v: View) {
        val category = (v.tag as MediaItemViewHolder<*>).mediaItem as ChannelCategory
        if (channelMediaHolder.getCheckedChannelCategorySet().contains(category)) {
            channelMediaHolder.removeCheckedChannelCategory(category)
        } else {
            channelMediaHolder.addCheckedChannelCategory(category)
        }
        // Redraws all rows so each one reads the updated set again.
        notifyDataSetChanged()
    }
}
