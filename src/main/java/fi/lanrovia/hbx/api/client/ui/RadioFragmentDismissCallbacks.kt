package fi.lanrovia.hbx.api.client.ui

import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener

/**
 * The radio channels come from the server, so none of them can be swiped away.
 */
class RadioFragmentDismissCallbacks(private val fragment: RadioFragment) : SwipeDismissRecyclerViewTouchListener.DismissCallbacks {

    override fun canDismiss(position: Int): Boolean = false

    override fun onDismiss(recyclerView: RecyclerView, reverseSortedPositions: IntArray) {
        fragment.notifyDataSetChanged()
    }
}
