/*
 * Shows a browsable movie grid fed by a HAL media API, and swaps in a group listing when a
 * collection is opened. handleIntent first reads provider, category and order selections from the
 * intent's settings bundle. It then does one of three things: builds the grid straight from a URL
 * extra, forwards a search query to the existing grid, or calls initData. initData starts a fetch
 * of the media base, and onAsyncHALContentTaskDone follows a matching choice link to a second
 * fetch. That second result is cached in vodBaseRepresentation, turned into a MediaQueryFilter
 * together with the selections, and handed to a new MediaGridFragment.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.app.SearchManager
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.widget.Toast
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxItem
import app.util.DebugLog
import java.util.LinkedList

class MovieActivity : DataAccessActivity(), MediaGridFragment.Callbacks, MediaGroupGridFragment.CollectionOnClickListener {

    /**
     * Result of the second fetch, null until that task completes. buildMediaFilter and
     * showMediaGrid read it, and once it is set, initData skips the network and rebuilds the grid
     * from it.
     */
    private var vodBaseRepresentation: ReadableRepresentation? = null
    
    /**
     * Sort order from the intent bundle; it becomes an OrderTerm only when it is neither null nor
     * empty.
     */
    private var order: String? = null

    /**
     * Current grid fragment; search queries reach a grid only through this reference, so a search
     * arriving before any grid exists is not applied.
     */
    var mMediaGridFragment: MediaGridFragment? = null
    /**
     * Empty lists mean buildMediaFilter adds no provider or category term.
     */
    private var selectedProviders: List<String> = emptyList()
    private var selectedCategories: List<String> = emptyList()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        setCurrentScreenName("Movies")
    }

    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)

        // Get selection data, if any.
        selectedProviders = LinkedList()
        selectedCategories = LinkedList()
        order = null
        val bundle = intent.getBundleExtra("activity_settings_array")
        if (bundle != null) {
            if (bundle.containsKey("selectedProviders")) {
                // The stored collection string is turned into an array by HbxItem using the "pv-"
                // prefix argument, then wrapped as a list.
                val selectedArr = HbxItem
                                                        .collectionStringToArrayWithOptionalPrefix(
                                                                bundle
                                                                        .getString("selectedProviders"),
                                                                "pv-")
                selectedProviders = listOf<String>(*selectedArr)
            }

            if (bundle.containsKey("selectedCategories")) {
                val selectedArr = HbxItem
                                                        .collectionStringToArrayWithOptionalPrefix(
                                                                bundle
                                                                        .getString("selectedCategories"),
                                                                "ct-")
                selectedCategories = listOf<String>(*selectedArr)
            }

            if (bundle.containsKey("order")) {
                order = bundle.getString("order")
            }
        }

        // This path builds the grid from the URL extra alone, without a filter and without needing
        // vodBaseRepresentation.
        if (Intent.ACTION_OPEN_DOCUMENT == intent.action) {
            val extraUri = intent.getStringExtra(ARG_MEDIA_BASE_URL)

            // Fragment work is skipped while the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) {
                // Load up the movie grid fragment.
                mMediaGridFragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid, extraUri,
                                                                    MediaCategoryLevelTerm.GENRE.term)

                // commitAllowingStateLoss permits the replace even after state has been saved, and
                // executePendingTransactions runs it at once rather than later.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.movie_grid_container, mMediaGridFragment!!)
                        .commitAllowingStateLoss()

                // Forces getting data to the grid fragment.
                supportFragmentManager.executePendingTransactions()
            }
        } else if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            DebugLog.d("Got search query: ", query)

            // Only an already shown grid can run the query.
            if (mMediaGridFragment != null) {
                mMediaGridFragment!!.doSearchQuery(query)
            }

        } else {
            // Fallback.
            initData()
        }
    }

    override fun onOpenBucket(bucket: MediaBucket<*>) {
        onCollectionClick(bucket, false)
    }

    override fun onCollectionClick(bucket: MediaBucket<*>, autoOpened: Boolean) {
        // The season link wins when present, otherwise mediaLink is used; the trailing !! throws
        // if the chosen link is null.
        val link = if (bucket
                .optionalSeasonMediaLink.isPresent) {
            bucket
                    .optionalSeasonMediaLink.get() as Link
        } else {
            bucket
                .mediaLink
        }!!

        if (!isFinishing) {
            val seriesFragment = MediaGroupGridFragment.newInstance(R.layout.fragment_series_listing,
                                                                               link.href,
                                                                               null)

            // Each open replaces whatever fragment currently fills movie_grid_container.
            val transaction = supportFragmentManager
                                                .beginTransaction()
                                                .replace(R.id.movie_grid_container, seriesFragment)

            // Do not add to back stack if forwarding automatically from the grid view.
            if (!autoOpened) {
                transaction.addToBackStack(null)
            }

            transaction.commitAllowingStateLoss()
            supportFragmentManager.executePendingTransactions()

            // The listener is attached after the transaction has executed, so clicks inside the
            // group grid call back into onCollectionClick and can open further levels.
            seriesFragment.setCollectionOnClickListener(this)
        }
    }

    /**
     * Needs vodBaseRepresentation and filter to be non-null; both are dereferenced with !!.
     * Returns the new fragment, or null when the activity is going away.
     */
    private fun showMediaGrid(filter: MediaQueryFilter?): MediaGridFragment? {
        if (!isFinishing && !isDestroyed) {
            // Load up the movie grid fragment.

            val resourceLink = vodBaseRepresentation!!.resourceLink
            val href = resourceLink.href

            mMediaGridFragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid, href, filter!!,
                                                                MediaCategoryLevelTerm.GENRE.term)

            supportFragmentManager.beginTransaction()
                                    .replace(R.id.movie_grid_container, mMediaGridFragment!!)
                                    .commitAllowingStateLoss()

            // Forces getting data to the grid fragment.
            supportFragmentManager.executePendingTransactions()

            return mMediaGridFragment
        } else {
            return null
        }
    }

    /**
     * Returns null before the base representation is loaded. The "query" value must be a Map, or
     * the cast throws.
     */
    private fun buildMediaFilter(): MediaQueryFilter? {
        if (vodBaseRepresentation == null) {
            return null
        }

        val query = vodBaseRepresentation!!
                                    .getValue("query") as Map<*, *>

        val filter = MediaQueryFilter(query)
        filter.queryLink = vodBaseRepresentation!!.getLinkByRel(getString(R.string.xrtv_query))

        if (!selectedCategories.isEmpty()) {
            // Categories are combined with Logic.SHOULD, while providers below use addTerm's
            // default logic.
            filter.addTerm(CategoryTerm.of(selectedCategories), Logic.SHOULD)
        }

        if (!selectedProviders.isEmpty()) {
            filter.addTerm(ProviderTerm.of(selectedProviders))
        }

        if (!Strings.isNullOrEmpty(order)) {
            filter.addTerm(OrderTerm.of(order))
        }

        // Only fetch series categories.
        filter.addTerm(GroupingTerm.SERIES)

        return filter
    }

    override fun onItemPlay(mediaItem: Media) {
        // Do nothing.
    }

    override fun onItemDetailsSelected(mediaItem: Media) {
        // Do nothing.
    }

    /**
     * The first call starts a network fetch. Later calls, for example after a new intent, rebuild
     * the filter from the current selections over the cached representation.
     */
    override fun initData() {
        if (vodBaseRepresentation == null) {
            // Task arguments are the service URL followed by the hal_media path string.
            val taskParams = arrayOf(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))
            val jobTask = AsyncHALContentTask(context, R.id.async_task_media_base)
            jobTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *taskParams)
        } else {
            val filter = buildMediaFilter()
            showMediaGrid(filter)
        }
    }

    override fun onAsyncHALContentTaskDone(
        taskId: Int,
        result: ReadableRepresentationAdapter?,
        resultingRR: ReadableRepresentation?
    ): Boolean {
        // The superclass may reject the result first; in that case nothing here runs.
        if (!super.onAsyncHALContentTaskDone(taskId, result, resultingRR)) {
            return false
        }

        // Only a failed base fetch aborts the screen; the second fetch has no such check here.
        if (resultingRR == null && taskId == R.id.async_task_media_base) {
            // Any error when fetching data - warn the user and back out.
            Toast.makeText(this, StringService
                                            .getText(this, R.string.error_no_network_connection), Toast.LENGTH_SHORT)
                    .show()
            finish()
            return false
        }

        when (taskId) {
            R.id.async_task_media_base -> {
                // Each "xrtv:choices" link whose name matches "profile:vd" starts the second
                // fetch. Regex.matches needs the whole name to match, so "profile:vd" matches but
                // "profile:vdx" does not. If several links match, each result arrives separately
                // and the last one to finish replaces the grid.
                val choiceLinks = resultingRR?.getLinksByRel("xrtv:choices") ?: emptyList()

                choiceLinks
                        .forEach { choice ->
                            val choiceName = choice.name
                            
                            val r = Regex("profile:vd")
                            
                            if (r.matches(choiceName)) {
                                AsyncHALContentTask(context, VOD_BASE_VD_REPRESENTATION_ID).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, choice.href)
                            }
                        }
            }

            VOD_BASE_VD_REPRESENTATION_ID -> {
                vodBaseRepresentation = resultingRR

                val filter = buildMediaFilter()

                if (filter != null) {
                    filter.queryLink = vodBaseRepresentation!!
                        .getLinkByRel(getString(R.string.xrtv_query))
                }

                // Next, load up the media grid information!
                showMediaGrid(filter)
            }
        }

        // Returns false on every path through this method.
        return false
    }

    override fun onDestroy() {
        // Cleanup
        HalReader.clearElevatedAuthTokens()

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_movie_grid)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        // The search menu is inflated first so SearchUtil has its items to configure.
        SearchUtil.SetupSearch(this, menu)

        return super.onCreateOptionsMenu(menu)
    }

    companion object {

        private val TAG = MovieActivity::class.java.simpleName
        /**
         * Task id that marks the second fetch in onAsyncHALContentTaskDone; it must differ from
         * R.id.async_task_media_base for the when branches to tell the two apart.
         */
        private const val VOD_BASE_VD_REPRESENTATION_ID = 3
        /**
         * Intent extra key holding the grid's base URL for the ACTION_OPEN_DOCUMENT path.
         */
        const val ARG_MEDIA_BASE_URL = "activity_base_url"
    }
}
