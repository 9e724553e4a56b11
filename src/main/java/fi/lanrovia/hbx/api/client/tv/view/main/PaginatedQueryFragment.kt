/*
 * Loads a paged query result into a Leanback adapter one page at a time and keeps the same page
 * from being requested twice within five seconds. A caller calls setDelegate and then addTo, and
 * onCreate builds the PageAdapter from the delegate's sizes and presenter selector. The adapter
 * calls back into loadPage, which restarts the single loader (id 0) with the page number.
 * onCreateLoader asks the delegate for that page's query, and onLoadFinished hands the Page to the
 * adapter and reports its number to the delegate.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.PresenterSelector
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.adapter.PageAdapter
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalResponse

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PaginatedQueryFragment : Fragment(), LoaderManager.LoaderCallbacks<HalResponse>, PageAdapter.Delegate {
    interface Delegate {
        fun onPageLoaded(page: Int)
        val pageSize: Int
        val maxItems : Int
        fun createQuery(page: Int): HalLoader
        fun createPresenterSelector(): PresenterSelector

    }

    /**
     * Set by setDelegate and cleared by removeFrom. onCreate reads it only once, so it must be set
     * before the fragment is created.
     */
    private var delegate: Delegate? = null
    private lateinit var handler : Handler
    private var pageAdapter: PageAdapter? = null
    /**
     * Page whose loader is running, or 0 when none is.
     */
    private var loadingPage = 0

    val adapter : ObjectAdapter?
        get() = pageAdapter

    fun addTo(fragment: Fragment): PaginatedQueryFragment {
        Preconditions.checkNotNull(fragment)
        fragment.childFragmentManager.apply {
            beginTransaction().add(this@PaginatedQueryFragment, null).commit()
            // Runs the add at once, so the fragment is attached before the caller goes on. It is
            // also created here if the host fragment already is.
            executePendingTransactions()
        }
        return this
    }

    fun removeFrom(fragment : Fragment): PaginatedQueryFragment {
        Preconditions.checkNotNull(fragment)
        fragment.childFragmentManager.apply {
            beginTransaction().remove(this@PaginatedQueryFragment).commit()
            executePendingTransactions()
        }

        this.delegate = null

        return this
    }

    fun setDelegate(delegate : Delegate) : PaginatedQueryFragment {
        this.delegate = Preconditions.checkNotNull(delegate)
        return this
    }

    /**
     * Removing every pending message lifts the five-second guard, so the adapter can ask for any
     * page again at once.
     */
    fun invalidate() {
        handler.removeMessages(0)
        pageAdapter?.invalidate()
    }

    fun load() {
        if(pageAdapter!!.size() > 0)
            pageAdapter?.clear()
        handler.removeMessages(0)
        loadPage(1)
    }

    /** PageAdapter.Delegate **/
    override fun loadPage(page: Int) {
        // Pages are numbered from 1, so zero or negative requests are ignored.
        if(page < 1) return

        // a pending message means this page was requested recently
        if(handler.hasMessages(0,page)) return

        val args = Bundle()
        args.putInt("page", page)
        // A newer request replaces the running one, so the older page's guard is lifted and that
        // page can be asked for again. For example, loadPage(2) followed by loadPage(3) two
        // seconds later leaves only page 3 guarded, and restartLoader drops the page 2 load.
        if(loadingPage != 0) handler.removeMessages(0, loadingPage)
        loadingPage = page
        LoaderManager.getInstance(this).restartLoader(0, args, this)
        // Marks the page as requested for 5 seconds. onLoadFinished does not remove this message,
        // so a finished page stays guarded until the delay runs out.
        handler.sendMessageDelayed(Message.obtain().apply {
            what = 0
            obj = page
        }, 5 * 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        delegate?.apply {
            pageAdapter = PageAdapter.builder()
                    .selector(createPresenterSelector())
                    .cacheSize(3)
                    .pageSize(pageSize)
                    .maxItems(maxItems)
                    .delegate(this@PaginatedQueryFragment)
                    .loadingText(StringService.getText(activity, R.string.general_loading))
                    .build()
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse> {
        return if(id != 0) {
            throw IllegalStateException("Only TASK_CONTENT is supported")
        }
        else if(delegate == null){
            throw IllegalStateException("Delegate was null in onCreateLoader")
        }
        else {
            delegate!!.run {
                // If the arguments or the page key are missing, the query is made for page 1.
                createQuery(args?.getInt("page", 1) ?: 1)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse) {
        when(loader.id) {
            0 -> {
                loadingPage = 0
                (data.body.orNull() as Page?)?.let {
                    pageAdapter!!.pageLoaded(it)
                    delegate!!.onPageLoaded(it.number)
                }
            }
        }

    }

    override fun onLoaderReset(loader: Loader<HalResponse>) { }

    companion object {
        @JvmStatic
        val simpleClassName = PaginatedQueryFragment::class.java.simpleName
    }
}
