package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a media list and the item it shows.
 */
open class MediaItemViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mediaItem: T? = null

    open fun bind(vh: MediaItemViewHolder<T>, item: T) {
        vh.mediaItem = item
    }
}
