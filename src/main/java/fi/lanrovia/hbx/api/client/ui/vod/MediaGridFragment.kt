/*
 * onCreate copies the filter given to newInstance into baseFilter. Every category or search change
 * builds a fresh filter from it, stores it as mediaFilter and reloads the grid. Categories are
 * fetched once under CATEGORY_TASK_ID and come back through onAsyncHALContentTaskDone. They are
 * listed in the spinner after an empty entry at position 0, so spinner position n stands for
 * categories[n − 1]. Item and bucket clicks go to the attached context when it implements
 * Callbacks; otherwise they are dropped.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

/**
 * The movie grid. With a filter, the layout's category_spinner (when it has one) offers the VOD
 * categories of the given level, and a search narrows the grid to the query; both are added to
 * the filter the grid was made with.
 */
class MediaGridFragment : MediaQueryGridFragment(), AdapterView.OnItemSelectedListener {

    interface Callbacks {
        fun onItemDetailsSelected(mediaItem: Media)
        fun onItemPlay(mediaItem: Media)
        fun onOpenBucket(bucket: MediaBucket<*>)
    }

    companion object {
        private val TAG = MediaGridFragment::class.java.simpleName
        /**
         * Must equal the term of one MediaCategoryLevelTerm for categories to be loaded.
         */
        const val ARG_LEVEL_TERM = "fragment_category_level"
        /**
         * Keeps this fragment's category task apart from the base class's tasks, which are passed
         * up.
         */
        private const val CATEGORY_TASK_ID = 1

        /**
         * The filter is set on the new instance, not in the arguments bundle. onCreate then copies
         * it to baseFilter.
         */
        fun newInstance(layout: Int, baseUrl: String?, filter: MediaQueryFilter, levelTerm: String): MediaGridFragment =
                newInstance(layout, baseUrl, levelTerm).apply { mediaFilter = filter }

        /**
         * When no filter is given, baseFilter is null unless mediaFilter is already set by
         * onCreate. Then category loading and search are both off.
         */
        fun newInstance(layout: Int, baseUrl: String?, levelTerm: String): MediaGridFragment = MediaGridFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layout)
                putString(ARG_MEDIA_BASE_URL, baseUrl)
                putString(ARG_LEVEL_TERM, levelTerm)
            }
        }
    }

    private var callbacks: Callbacks? = null
    private var baseFilter: MediaQueryFilter? = null
    private var searchQuery: String? = null
    /**
     * Empty until loaded. It is also left empty after a load with no result, in which case the
     * next onViewCreated tries again.
     */
    private var categories: List<MediaCategory> = emptyList()
    /**
     * Spinner position; 0 means no category.
     */
    private var selectedCategory = 0
    private var categorySpinner: Spinner? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as? Callbacks
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set only the first time. applyFilter later replaces mediaFilter with a derived filter,
        // and copying that back would make terms pile up.
        if (baseFilter == null) baseFilter = mediaFilter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        categorySpinner = view.findViewById(R.id.category_spinner)
        super.onViewCreated(view, savedInstanceState)
        if (baseFilter == null) return
        // Categories survive view recreation, so only the spinner is rebuilt then.
        if (categories.isEmpty()) loadCategories() else showCategories()
    }

    /**
     * Runs the query again with the search text; null or empty drops the search.
     */
    fun doSearchQuery(query: String?) {
        if (baseFilter == null) {
            Log.w(TAG, "No query to search in")
            return
        }
        // Remembered, so a later category change keeps the search.
        searchQuery = query
        applyFilter()
    }

    private fun applyFilter() {
        // Built afresh from the base each time. Example: choosing spinner position 2 and then
        // searching gives the base filter plus categories[1] plus the search term, with nothing
        // left from earlier choices.
        val filter = MediaQueryFilter(baseFilter)
        // Position 0 gives index −1, which getOrNull turns into null, so no category term is
        // added.
        categories.getOrNull(selectedCategory - 1)?.let { filter.addTerm(CategoryTerm.of(it.datalistTerm), Logic.MUST) }
        if (!Strings.isNullOrEmpty(searchQuery)) filter.addTerm(SearchTerm.of(searchQuery), Logic.MUST)
        mediaFilter = filter
        load()
    }

    private fun loadCategories() {
        if (categorySpinner == null) return
        // A missing or unmatched level argument stops loading, and the spinner is left as the
        // layout had it.
        val level = MediaCategoryLevelTerm.values().firstOrNull { it.term == arguments?.getString(ARG_LEVEL_TERM) } ?: return
        // Fetches up to 300 VOD categories of the level, as partial views.
        val filter = MediaQueryFilter()
                .addProfile(MediaProfileTerm.CATEGORY)
                .addTerm(level, Logic.MUST)
                .addTerm(MediaUsageTerm.VOD)
                .setLimit(300)
                .setView(MediaQueryFilter.MediaView.PARTIAL)
        AsyncHALContentTask(this, CATEGORY_TASK_ID).apply {
            setFilter(filter)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
        }
    }

    private fun showCategories() {
        val spinner = categorySpinner ?: return
        if (categories.isEmpty()) {
            spinner.visibility = View.GONE
            return
        }
        val labels = listOf(getString(R.string.filter_empty)) + categories.map { it.name }
        // The listener is detached while the adapter and selection are set, so restoring the
        // selection does not trigger a reload.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, labels)
        // Restores the earlier choice after the view is recreated.
        spinner.setSelection(selectedCategory, false)
        spinner.onItemSelectedListener = this
        spinner.visibility = View.VISIBLE
    }

    override fun onAsyncHALContentTaskDone(taskId: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        if (taskId != CATEGORY_TASK_ID) return super.onAsyncHALContentTaskDone(taskId, result, resultingRR)
        // When detached, the result is not stored.
        if (activity == null || !isAdded) return false
        // A null result becomes an empty list, which hides the spinner.
        categories = resultingRR?.let {
            HalResourceTransformFactory(requireContext()).getListTransformForClass(MediaCategory::class.java).transform(it)
        } ?: emptyList()
        showCategories()
        return true
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Spinner also reports the current selection after a listener is set. Re-selecting the
        // current position does not reload.
        if (position == selectedCategory) return
        selectedCategory = position
        applyFilter()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onMovieClick(media: VodMedia) {
        callbacks?.onItemDetailsSelected(media)
    }

    override fun onBucketClick(bucket: MediaBucket<*>) {
        callbacks?.onOpenBucket(bucket)
    }
}
