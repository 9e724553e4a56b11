package fi.lanrovia.hbx.api.client.tv.view.programs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.tv.view.grid.ProgramGridFragment

/**
 * Programme list for the given filter context and title, shown as a paged programme grid.
 */
class ProgramsFragment : Fragment() {

    private var containerId = View.NO_ID

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (containerId == View.NO_ID) containerId = savedInstanceState?.getInt(KEY_CONTAINER_ID, View.NO_ID) ?: View.NO_ID
        if (containerId == View.NO_ID) containerId = View.generateViewId()
        return FrameLayout(inflater.context).apply { id = containerId }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val grid = ProgramGridFragment()
            grid.arguments = Bundle(requireArguments())
            childFragmentManager.beginTransaction().add(view.id, grid).commit()
        }
    }

    private companion object {
        const val KEY_CONTAINER_ID = "programs_container_id"
    }
}
