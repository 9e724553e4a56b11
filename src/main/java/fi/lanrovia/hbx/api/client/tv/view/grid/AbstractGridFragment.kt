/*
 * Sets up a five-column grid screen; subclasses supply the click listener selector and the search
 * button listener, both fetched during onCreate.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.os.Bundle
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.VerticalGridPresenter
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.model.FilterContext

/**
 * Vertical grid of cards with the title from the arguments, a click listener per item class and a
 * search button.
 */
abstract class AbstractGridFragment : VerticalGridSupportFragment() {

    /**
     * Read on first use from the arguments, which must exist and hold a FilterContext under
     * KEY_FILTER_CONTEXT, or this access throws.
     */
    val filterContext: FilterContext by lazy {
        requireArguments().getSerializable(GridActivity.KEY_FILTER_CONTEXT) as FilterContext
    }

    abstract fun getItemClickListenerSelector(): ClickListenerSelector

    abstract fun getOnSearchClickedListener(): View.OnClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(GridActivity.KEY_TITLE)
        val presenter = VerticalGridPresenter()
        presenter.numberOfColumns = COLUMNS
        gridPresenter = presenter
        // The subclass hooks run inside onCreate, so any state they read, such as filterContext,
        // has to be available by then.
        onItemViewClickedListener = getItemClickListenerSelector()
        setOnSearchClickedListener(getOnSearchClickedListener())
        prepareEntranceTransition()
    }

    companion object {
        const val COLUMNS = 5
    }
}
