/*
 * Presents channel categories in a Leanback list as fixed-size, focusable text cards whose
 * background is the category's own color. A card is marked selected when its category is among the
 * checked categories held by the injected ChannelMediaHolder. Each bound view holder registers
 * itself with that holder as a channel-set listener, so it restyles whenever the holder reports a
 * change, and it unregisters on unbind. Binding and unbinding therefore have to stay paired.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder.ChannelSetChangedListener
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChannelCategoryPresenter : Presenter(), KoinComponent {
    private val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Declared inner so that updateAppearance can read the presenter's injected
     * channelMediaHolder.
     */
    inner class CategoryViewHolder(val textView: TextView) : ViewHolder(textView),
            ChannelSetChangedListener {
        var category: ChannelCategory? = null

        fun updateAppearance() {
            // Copying the mutable property into a local value lets the null checks below
            // smart-cast it.
            val category = category
            // Falls back to the default card background when there is no category or no color. A
            // color string that Color.parseColor cannot read throws IllegalArgumentException.
            if (category == null || category.color == null) {
                textView.setBackgroundColor(textView.resources.getColor(R.color.tv_card_background))
            } else {
                textView.setBackgroundColor(Color.parseColor(category.color))
            }
            textView.isSelected = category != null
                    && channelMediaHolder.getCheckedChannelCategoriesList().contains(category)
        }

        override fun onChannelsUpdated() {
            updateAppearance()
        }
    }

    /**
     * Width and height come from dimension resources. The view is made focusable so it can take
     * D-pad focus and show its selected state.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = TextView(parent.context)
        val resources = parent.resources
        val width = resources.getDimensionPixelSize(R.dimen.tv_category_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_category_height)
        view.layoutParams = ViewGroup.LayoutParams(width, height)
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        view.setBackgroundColor(parent.resources.getColor(R.color.tv_card_background))
        view.setTextColor(parent.resources.getColor(R.color.tv_card_text))

        view.gravity = Gravity.CENTER
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cvh = viewHolder as CategoryViewHolder
        // The nullable cast accepts a null item, which gives an empty label and the default
        // background.
        val category = item as ChannelCategory?
        cvh.category = category
        if (category != null) {
            cvh.textView.text = category.name
        } else {
            cvh.textView.text = ""
        }
        cvh.updateAppearance()
        // Registers after the first restyle, so later changes to the checked set update this card
        // until it is unbound.
        channelMediaHolder.registerChannelSetChangedListener(cvh)
    }


    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cvh = viewHolder as CategoryViewHolder
        // Only stops listening; the category and text stay on the holder until it is bound again.
        channelMediaHolder.unregisterChannelSetChangedListener(cvh)
    }
}
