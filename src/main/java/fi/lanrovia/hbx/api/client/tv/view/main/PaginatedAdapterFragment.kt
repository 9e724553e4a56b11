/*
 * Shows static link items followed by the results of a child PaginatedQueryFragment, joined in one
 * CompositeAdapter that shares one presenter selector. The first query runs on the first onStart
 * unless the "postpone" argument is set. The load listener fires only once, when the first page
 * arrives.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ObjectAdapter
import fi.lanrovia.hbx.api.client.tv.adapter.CompositeAdapter
import fi.lanrovia.hbx.api.client.tv.model.FilterContext

abstract class PaginatedAdapterFragment : AbstractAdapterFragment(), PaginatedQueryFragment.Delegate {

  companion object {
    const val KEY_POSTPONE = "postpone"
  }

  lateinit var queryFragment: PaginatedQueryFragment
  lateinit var compositeAdapter: CompositeAdapter

  private var postponed: Boolean = false
  private var pageLoaded = false
  private var initialQueryDone: Boolean = false

  override val adapter: ObjectAdapter
    get() = compositeAdapter

  /**
   * Comes from the row item argument, so it is -1 when that argument was not given.
   */
  override val maxItems get() = rowItems

  fun isPostponed(): Boolean {
    return postponed
  }

  override val pageSize: Int
    get() = 20

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    postponed = args?.getBoolean(KEY_POSTPONE) ?: false
    queryFragment = PaginatedQueryFragment().setDelegate(this).addTo(this)

    val selector = createPresenterSelector()
    // Static link items come first, the paginated query results follow them
    val linkAdapter = ArrayObjectAdapter(selector)
    val adapter = queryFragment.adapter
    compositeAdapter = CompositeAdapter(linkAdapter, adapter)
    compositeAdapter.presenterSelector = selector
    // Runs after super.onCreate, which has already filled links from the arguments or kept the
    // empty default, so the !! does not fail here.
    linkAdapter.addAll(0, links!!)
  }

  fun load() {
    queryFragment.load()
  }

  fun invalidate() {
    queryFragment.invalidate()
  }

  open fun doInitialQuery() {
    if (!postponed) {
      load()
    }
  }

  override fun onStart() {
    super.onStart()
    // The flag limits the automatic query to the first start; later starts do not reload.
    if (!initialQueryDone) {
      doInitialQuery()
      initialQueryDone = true
    }
  }

  override fun onPause() {
    val activity = activity
    // The query fragment is removed only when the activity is gone or finishing; an ordinary pause
    // keeps it.
    if (activity == null || activity.isFinishing) {
      queryFragment.removeFrom(this)
    }
    super.onPause()
  }

  override fun onPageLoaded(page: Int) {
    // pageLoaded is never reset, so reloadWithContext and later pages do not notify the listener
    // again.
    if (!pageLoaded) {
      onLoad()
    }
    pageLoaded = true
  }

  fun reloadWithContext(filterCtx: FilterContext) {
    filterContext = filterCtx
    load()
  }

}
