package fi.lanrovia.hbx.api.client.ui

import android.view.View
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener

/**
 * A tapped radio channel becomes the activated one and goes to the host's callbacks.
 */
class RadioFragmentItemClickListener(private val fragment: RadioFragment) : RecyclerItemClickListener.OnItemClickListener {

    override fun onItemClick(view: View, position: Int) {
        val adapter = fragment.adapter ?: return
        val channel = adapter.getItem(position) ?: return
        fragment.activatedPosition = position
        adapter.setSelectedPosition(position)
        fragment.callbacks.onItemSelected(channel)
    }
}
