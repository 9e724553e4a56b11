/*
 * Runs one paged query at a time. load cancels any running task, clears the shown adapter and
 * starts a task; that task's first result becomes gridAdapter, and later results that come back as
 * the same adapter object only trigger a redraw. Arguments must be read in onCreate before
 * onCreateView inflates the layout they name. The adapter outlives the view, so a recreated view
 * reattaches it instead of querying again. The scroll listener built with each task asks for
 * further pages once the adapter is shown.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchableRRFragment
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener
import kotlin.math.max

/**
 * A grid of VOD items and buckets read from the backend: the filter is POSTed to its query link
 * (or the base URL), without a filter the base URL is read as it is. Further pages load through
 * the answer's next link while scrolling. A movie tap opens its details; buckets go to
 * [onBucketClick].
 */
abstract class MediaQueryGridFragment : DataAccessFragment(), SearchableRRFragment, RRRecyclerViewAdapter.OnItemClickListener {

    /**
     * Keys of the arguments bundle filled by the subclasses' newInstance; TASK_ID tags this grid's
     * results in onAsyncHALContentTaskDone.
     */
    companion object {
        const val ARG_LAYOUT = "fragment_layout"
        const val ARG_MEDIA_BASE_URL = "fragment_base_url"
        const val TASK_ID = 0
    }

    /**
     * The filter is kept on the instance (it is not parcelable), as RecordingsListFragment does.
     */
    var mediaFilter: MediaQueryFilter? = null
    protected var baseUrl: String? = null
    private var layout = 0
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var gridAdapter: VodMediaRVAdapter? = null
    private var loadTask: RRAsyncHALContentTask<VodMediaRVAdapter>? = null
    private var scrollListener: EndlessScrollListener? = null
    private lateinit var imageFetcher: ImageFetcher

    /**
     * Uses the same order as load: the filter's query link first, else the base URL wrapped in a
     * Link whose other two arguments are null, else null.
     */
    override fun getQueryLink(): Link? = mediaFilter?.queryLink ?: baseUrl?.let { Link(null, null, it) }

    override fun getFilter(): MediaQueryFilter? = mediaFilter

    protected abstract fun onBucketClick(bucket: MediaBucket<*>)

    /**
     * Called with the adapter of a new first page.
     */
    protected open fun onFirstPage(adapter: VodMediaRVAdapter) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fragment cannot know its layout or URL, so it fails here rather
        // than later.
        val args = arguments ?: throw IllegalStateException("Fragment needs to be initialized through the newInstance method")
        layout = args.getInt(ARG_LAYOUT)
        baseUrl = args.getString(ARG_MEDIA_BASE_URL)
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(),
                resources.getDimensionPixelSize(R.dimen.image_thumbnail_width),
                resources.getDimensionPixelSize(R.dimen.image_thumbnail_height))
        registerImageFetcher(imageFetcher)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(layout, container, false)
        emptyView = root.findViewById(android.R.id.empty)
        recyclerView = root.findViewById<RecyclerView>(R.id.media_grid)!!.apply {
            // Fits as many thumbnail widths as the screen holds, never fewer than one. A 1080 px
            // screen with 320 px thumbnails gives 3 columns; a thumbnail wider than the screen
            // gives 0, and max turns that into 1.
            val columns = max(1, resources.displayMetrics.widthPixels / resources.getDimensionPixelSize(R.dimen.image_thumbnail_width))
            layoutManager = GridLayoutManager(context, columns)
            setHasFixedSize(true)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = gridAdapter
        // The adapter is kept when only the view is destroyed, so coming back shows the pages
        // already loaded.
        if (adapter == null) {
            load()
        } else {
            showAdapter(adapter)
        }
    }

    override fun onDestroyView() {
        // Drops the view and its listeners; gridAdapter and the task stay.
        recyclerView?.clearOnScrollListeners()
        recyclerView = null
        super.onDestroyView()
    }

    /**
     * Starts over from the first page with the current filter.
     */
    protected fun load() {
        loadTask?.cancel(true)
        // With gridAdapter null, the next result counts as a new first page; results of an earlier
        // query no longer match it and are dropped.
        gridAdapter = null
        recyclerView?.apply {
            clearOnScrollListeners()
            adapter = null
        }
        val filter = mediaFilter
        // With neither a filter link nor a base URL, nothing is loaded and the grid stays blank.
        val url = filter?.queryLink?.href ?: baseUrl ?: return
        loadTask = RRAsyncHALContentTask(VodMediaRVAdapter::class.java, this,
                MediaLayoutSelector()
                        .addClassView(VodMedia::class.java, R.layout.media_item_with_plot)
                        .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
                BucketListTransform(requireActivity()), TASK_ID).also { task ->
            // One listener a query: it moves on to each next page's task by itself.
            scrollListener = EndlessScrollListener(task, 5)
            task.setImageFetcher(imageFetcher)
            if (filter != null) task.setFilter(filter)
            // The thread-pool executor lets this task run beside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
        }
    }

    override fun onAsyncHALContentTaskDone(taskId: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        // Results the base class rejects, or results with another task id, are reported as not
        // handled.
        if (!super.onAsyncHALContentTaskDone(taskId, result, resultingRR) || taskId != TASK_ID) return false
        val adapter = result as VodMediaRVAdapter?
        val current = gridAdapter
        when {
            // A missing result shows the empty view only when nothing is shown yet; a failed
            // further page leaves the grid as it is.
            adapter == null -> if (current == null) emptyView?.visibility = View.VISIBLE
            current == null -> {
                gridAdapter = adapter
                adapter.setOnClickListener(this)
                showAdapter(adapter)
                // Called after the adapter is stored and shown; MediaGroupGridFragment uses it to
                // forward a lone bucket at once.
                onFirstPage(adapter)
            }
            // A further page of the shown grid; pages of an earlier query are dropped.
            adapter === current -> {
                // A further page comes back as the adapter already shown, so only a redraw and the
                // empty-view state are needed.
                adapter.notifyDataSetChanged()
                emptyView?.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
            }
        }
        return true
    }

    private fun showAdapter(adapter: VodMediaRVAdapter) {
        // A result that arrives while there is no view stays in gridAdapter and is shown by
        // onViewCreated.
        val view = recyclerView ?: return
        view.adapter = adapter
        // Cleared first so that reattaching to a new view never registers the listener twice.
        view.clearOnScrollListeners()
        scrollListener?.let { view.addOnScrollListener(it) }
        emptyView?.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // Only VOD items open details; other media types are ignored here.
        if (media !is VodMedia) return
        startActivity(Intent(activity, MovieDetailActivity::class.java)
                .putExtra(MovieDetailActivity.ARG_ITEM_ID, 0)
                .putExtra(MovieDetailActivity.ARG_ITEM_LINK, media.resourceHref))
        onMovieClick(media)
    }

    protected open fun onMovieClick(media: VodMedia) {}

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) = onBucketClick(mediaBucket)
}
