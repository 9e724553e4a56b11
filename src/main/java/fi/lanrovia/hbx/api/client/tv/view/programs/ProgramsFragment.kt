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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val grid = ProgramGridFragment()
            grid.arguments = Bundle(requireArguments())
            childFragmentManager.beginTransaction().add(view.id, grid).commit()
        }
    }
}
