/*
 * Builds a vertical column inside an ObservableScrollView, with one FrameLayout slot for each
 * component that yields a widget, taken in index order. Each widget fragment is put into its slot
 * within a single child transaction. Slot view ids are saved with the instance state and reused by
 * position, so restored child fragments find containers with the ids they were added to. init is
 * passed on only to the widgets that are attached.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent

/**
 * The widgets of a menu entry's components, one under the other in the components' index order.
 */
class ComponentFragment : DataAccessFragment() {
    companion object {
        private const val ARG_COMPONENTS = "components"
        private const val STATE_SLOT_IDS = "slotIds"

        fun newInstance(components: List<HbxComponent>) = ComponentFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList(ARG_COMPONENTS, ArrayList(components)) }
        }
    }

    private val widgets = ArrayList<ComponentFragmentBase>()

    private val slotIds = ArrayList<Int>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList(STATE_SLOT_IDS, slotIds)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Saved ids are taken only when this instance holds none yet.
        savedInstanceState?.getIntegerArrayList(STATE_SLOT_IDS)?.let { if (slotIds.isEmpty()) slotIds.addAll(it) }
        val components = arguments?.getParcelableArrayList<HbxComponent>(ARG_COMPONENTS).orEmpty()
        val transaction = childFragmentManager.beginTransaction()
        for (component in components.sortedBy { it.index }) {
            val widget = component.createWidget() ?: continue
            val slot = FrameLayout(requireContext()).apply {
                // The slot's position among the shown widgets picks its id: saved ids [a, b] with
                // three widgets give a, b and a new id appended as the third.
                id = slotIds.getOrElse(column.childCount) { View.generateViewId().also { slotIds.add(it) } }
            }
            column.addView(slot, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            transaction.replace(slot.id, widget)
            widgets.add(widget)
        }
        // Unlike commit, this does not throw when the state has already been saved.
        transaction.commitAllowingStateLoss()
        return ObservableScrollView(requireContext()).apply {
            id = R.id.observableScrollView
            addView(column)
        }
    }

    override fun init() {
        widgets.filter { it.isAdded }.forEach { it.init() }
    }

    /**
     * Pull-to-refresh: every widget loads its data again.
     */
    fun refreshComponents() = init()
}
