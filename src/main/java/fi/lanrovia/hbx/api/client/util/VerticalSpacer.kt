package fi.lanrovia.hbx.api.client.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space above the first item (START) or below the last one (END) of a vertical list.
 */
class VerticalSpacer(private val space: Int, private val position: Position = Position.START) : RecyclerView.ItemDecoration() {
    enum class Position { START, END }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val index = parent.getChildAdapterPosition(view)
        when (position) {
            Position.START -> if (index == 0) outRect.top = space
            Position.END -> if (index == state.itemCount - 1) outRect.bottom = space
        }
    }
}
