/*
 * Shows HAL-fetched recordings, programs and media buckets in a RecyclerView, with an optional
 * spinner for choosing their order. init runs an RRAsyncHALContentTask on the thread pool, and the
 * task reports back through onAsyncHALContentTaskDone. That method installs the returned adapter,
 * routes its button clicks to the host activity's ProgramCallbacks, and hands the next task to an
 * endless-scroll listener for further pages. The first response also provides the query form link,
 * the query map and the order options. Choosing an order clears the list and reloads through that
 * link. The host activity must implement ProgramCallbacks, and the fragment must be built with
 * newInstance so onCreate finds its arguments.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.VerticalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener

/**
 * A list fragment that is also its own click listener and its own listener for the ordering
 * spinner.
 */
class RecordingsListFragment : DataAccessFragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Passed to init on every load and reload, including those started from the spinner.
     */
    private var useBuckets = false
    private var rootView: View? = null
    private var adapter: RecordingsMediaExpandableRVAdapter? = null
    private lateinit var orderingSpinner: Spinner
    /**
     * Spinner position of the current order. onCreate sets it to -1, and while it stays negative
     * onAsyncHALContentTaskDone does not display results. It becomes 1000 when the server response
     * already names an order, or a real position once an option matches or is picked.
     */
    private var selectedOrderIndex = 0
    /**
     * Order term from the server or from the spinner; init writes it into the filter only when it
     * is non-empty.
     */
    private var orderValue: String? = null
    /**
     * Spinner labels, kept index-aligned with orderValues. Index 0 is the empty-filter label,
     * paired with an empty value, so spinner position p selects orderValues[p].
     */
    private val orderLabels = ArrayList<String>()
    private val orderValues = ArrayList<String>()
    private var showOrderingOptions = false
    /**
     * Captured together with queryMap from the first response that carries them; onItemSelected
     * uses both to build each reordered request.
     */
    var queryLink: Link? = null
    private var queryMap: Map<*,*>? = null
    private var imageFetcher: ImageFetcher? = null
    private var channelImageFetcher: ImageFetcher? = null
    private var itemLayout = 0
    private var emptyView: TextView? = null
    /**
     * Counts results since the last clearData. Reaching 20 on a refresh of the same adapter stops
     * further paging.
     */
    private var retryCount: Int = 0
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned directly by newInstance, not through the argument bundle; init() passes it to the
     * overload.
     */
    var mediaFilter: MediaQueryFilter? = null

    internal var mUseGridLayoutManager = false
    /**
     * The most recently started load; each call to init replaces it.
     */
    private var contentTask: RRAsyncHALContentTask<*>? = null
    /**
     * Points to the attached activity between onAttach and onDetach, and to the do-nothing
     * EMPTY_CALLBACKS otherwise.
     */
    private var callbacks: ProgramCallbacksHandler.ProgramCallbacks = EMPTY_CALLBACKS

    private val activatedPosition = ListView.INVALID_POSITION
    private var mediaBaseUrl: String? = null

    /**
     * Starts one load of dataUri. The layout selector maps each item class to its row layout, and
     * BucketListTransform reshapes the HAL response before the adapter is built.
     */
    fun init(dataUri: String?, filter: MediaQueryFilter?, aUseBuckets: Boolean) {

        useBuckets = aUseBuckets

        val bucketLayoutSelector = MediaLayoutSelector()
                .addClassView(RecordingProgramMedia::class.java, R.layout.recording_media_list_item)
                .addClassView(ProgramMedia::class.java, R.layout.program_media_list_item)
                .addClassView(MediaBucket::class.java, R.layout.recording_media_card_item)

        val adapterClass = RecordingsMediaExpandableRVAdapter::class.java
        // The fragment must be attached here, or the activity!! dereference throws.
        val transform = BucketListTransform(activity!!)
        contentTask = RRAsyncHALContentTask(adapterClass, this, bucketLayoutSelector, transform, TASK_ID)
        contentTask?.setImageFetcher(imageFetcher)
        // The order term is applied only through a supplied filter; with a null filter the request
        // goes out without it.
        if(filter != null) {
            contentTask?.setFilter(filter)
            if(!Strings.isNullOrEmpty(orderValue)) {
                filter.setOrderByTerm(orderValue)
            }
        }
        // dataUri is either the base URL from the arguments or, after a reorder, the href of the
        // server's query form link.
        contentTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataUri)
    }

    override fun init(){
        this.init(mediaBaseUrl, mediaFilter, useBuckets)
    }

    /**
     * With the RecyclerView adapter set to null, the next result cannot match it, so it takes the
     * new-adapter path and re-attaches the scroll listener.
     */
    fun clearData(){
        retryCount = 0
        setLoadTask(null)
        recyclerView.adapter = null
        adapter = null
    }

    fun setUseGridLayoutManager(useGridLayoutManager: Boolean) {
        this.mUseGridLayoutManager = useGridLayoutManager
    }

    fun notifyDataSetChanged(){
        adapter?.notifyDataSetChanged()
    }

    /**
     * Fails fast if the host activity cannot receive item and bucket events.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Activities containing this fragment must implement its callbacks.
        if (context !is ProgramCallbacksHandler.ProgramCallbacks) {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }

        callbacks = context
    }


    override fun onClick(v: View) {
        v.toString()
    }

    /**
     * Handles a finished load. It returns false when there is no activity, the response is missing
     * or the fragment is detached, and true otherwise. A missing response also finishes the
     * activity, unless the task ID is in SKIP_NULL_CHECK_TASKS.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        val activity = activity
        if(activity != null) {
            if(!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && resultingRR == null) {
                Toast.makeText(activity, StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_SHORT).show()
                activity.finish()
                return false
            } else if(isDetached) {
                // Nothing to do when the fragment is detached from an activity
                return false
            }

            // Only this fragment's own task ID is handled; other IDs still return true with
            // nothing changed.
            if (taskID == TASK_ID) {
                val newAdapter = result as RecordingsMediaExpandableRVAdapter?
                if (newAdapter != null) {
                    newAdapter.setChannelImageFetcher(channelImageFetcher)

                    val nextTask: RRAsyncHALContentTask<*>?

                    if(recyclerView.adapter === newAdapter) {
                        // The task returned the adapter already on screen, so a refresh is enough
                        // and the existing scroll listener is kept.
                        adapter?.notifyDataSetChanged()
                        // Example: after clearData, the first new adapter makes this 1. Each later
                        // refresh adds 1, and the refresh that brings it to 20 falls through.
                        retryCount++
                        if(retryCount < 20){
                            return true
                        }
                        // A null task makes setLoadTask drop the scroll listener, so scrolling
                        // loads no more pages.
                        nextTask = null
                    }else {
                        retryCount++
                        if(resultingRR != null && queryLink == null && queryMap == null) {
                            // Read only while both query fields are unset. The non-null cast below
                            // throws if the response has no "query" entry.
                            queryLink = resultingRR.getLinkByRel(getString(R.string.xrtv_query_form))
                            queryMap = resultingRR.getValue("query") as Map<*, *>

                            val ms = MediaQueryFilter(resultingRR)
                            // A non-empty order here means the server already fixed the order in
                            // the request it answered.
                            orderValue = ms.getValueForTerm("order")

                            if(!Strings.isNullOrEmpty(orderValue)) {
                                // Any non-negative value lets this result display below; the
                                // spinner is hidden because the order is already set.
                                selectedOrderIndex = 1000
                                orderingSpinner.visibility = View.GONE
                            }else {
                                if (activity != null) {
                                    // A spinner with items keeps its adapter, so the labels are
                                    // built once.
                                    if (orderingSpinner.count <= 0) {
                                        // Doing this only once to avoid updating the spinner adapter everytime data is loaded.

                                        try {
                                            val options = resultingRR.getValue("options")
                                            // Only map entries are kept; a missing or non-list
                                            // "options" value yields an empty list.
                                            val optionList = (options as? List<*>)?.filter {obj -> obj is Map<*, *>} ?: emptyList()

                                            Log.i(TAG, "Got options: $optionList")
                                            for (o in optionList) {
                                                var optionMap = o as Map<*, *>

                                                var name = optionMap["name"] as String

                                                // Only the option named "order" feeds the spinner.
                                                // The labels are rebuilt while orderValue is null or
                                                // no labels exist yet.
                                                if (name == "order" && (orderValue == null || orderLabels.isEmpty())) {

                                                    // Resets both lists to one entry each, the empty
                                                    // filter at position 0, so their indexes stay
                                                    // aligned.
                                                    orderLabels.clear()
                                                    orderLabels.add(getString(R.string.filter_empty))
                                                    orderValues.clear()
                                                    orderValues.add("")

                                                    var options =
                                                        optionMap["options"]


                                                    var optionsList = (options as? List<*>)?.filter {obj -> obj is Map<*, *>} ?: emptyList()

                                                    for (index in optionsList.indices) {
                                                        var obj1 = optionsList[index] as Map<*, *>

                                                        orderValues.add(obj1["value"] as String)

                                                        var opt = obj1["value"] as String
                                                        if(orderValue != null && orderValue!!.compareTo(opt) == 0){
                                                            // The label for this value is added next at index
                                                            // orderLabels.size. Example: with labels [empty],
                                                            // value "latest" gets index 1.
                                                            selectedOrderIndex = orderLabels.size
                                                        }

                                                        // Known values get localized labels; any other value
                                                        // is shown as its raw string.
                                                        val orderLabel = when (opt) {
                                                            "popularity" -> StringService.getText(activity, R.string.order_by_popularity)
                                                            "latest" -> StringService.getText(activity, R.string.order_by_latest)
                                                            "title" -> StringService.getText(activity, R.string.order_by_title)
                                                            else -> obj1["value"] as String
                                                        }
                                                        orderLabels.add(orderLabel)
                                                    }

                                                    val orderLabelArray = orderLabels.toTypedArray()
                                                    val spinnerArrayAdapter = ArrayAdapter(
                                                        activity,
                                                        android.R.layout.simple_spinner_item,
                                                        orderLabelArray
                                                    )
                                                    orderingSpinner.adapter = spinnerArrayAdapter
                                                    // Selects the matched order, or -1 when nothing
                                                    // matched.
                                                    orderingSpinner.setSelection(selectedOrderIndex)
                                                }
                                            }

                                            // Set after the adapter and selection, so the listener
                                            // is in place only once the spinner has its entries.
                                            orderingSpinner.onItemSelectedListener = this
                                        } catch (ex: RepresentationException) {
                                            // A malformed options block leaves the spinner as
                                            // built so far and only logs.
                                            Log.w(TAG, ex)
                                        }
                                    }
                                }

                                // The spinner appears only when the arguments allow ordering
                                // options.
                                if(showOrderingOptions) {
                                    orderingSpinner.visibility = View.VISIBLE
                                }
                            }
                        }

                        // While no order is chosen, this result is not displayed; the list appears
                        // after onItemSelected reloads through the query link.
                        if(selectedOrderIndex < 0){
                            return true
                        }

                        // The new adapter becomes the one compared against on later refreshes.
                        this.adapter = newAdapter
                        recyclerView.adapter = adapter
                        // The empty view shows only when the new adapter has no items.
                        val itemCount = adapter?.itemCount ?: 0
                        if (itemCount > 0) {
                            emptyView?.visibility = View.GONE
                        } else {
                            emptyView?.visibility = View.VISIBLE
                        }
                        // Routes row buttons to the host activity through callbacks, which become
                        // no-ops after onDetach.
                        adapter?.setRecordingButtonClickedListener(object : RecordingsMediaExpandableRVAdapter.RecordingButtonClickListener{

                            override fun bucketMoreButtonClicked(v: View, bucket: MediaBucket<ProgramMedia>) {
                                callbacks.onOpenBucket(bucket)
                            }

                            override fun recordingButtonClicked(v: View, recording: RecordingProgramMedia, actionID: Int) {
                                when(actionID) {
                                    R.id.button_details -> {
                                        callbacks.onItemDetailsSelected(v, recording)
                                    }
                                    // The watch button ID comes from another module's R class; on
                                    // a recording it starts playback like the play button.
                                    fi.lanrovia.alcom.R.id.button_recording_watch,
                                    R.id.image_button_play -> {
                                        callbacks.onItemPlay(recording)
                                    }
                                }
                            }

                            // On a plain program, both details and watch open details; no playback
                            // is started.
                            override fun programButtonClicked(v: View, program: ProgramMedia, actionID: Int) {
                                when(actionID) {
                                    R.id.button_details,
                                    fi.lanrovia.alcom.R.id.button_recording_watch -> {
                                        callbacks.onItemDetailsSelected(v, program)
                                    }
                                }
                            }
                        })

                        // The task that getTaskObjectForId returns for this ID drives the
                        // endless-scroll paging.
                        nextTask = getTaskObjectForId(taskID) as RRAsyncHALContentTask<*>?
                    }

                    setLoadTask(nextTask)
                }
            }
            return true
        }
        return false
    }

    /**
     * Reads the newInstance arguments, sizes the two image fetchers and blocks display until an
     * order is chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            var args = this.arguments;
            mediaBaseUrl = args?.getString(ARG_MEDIA_BASE_URL)
            // getBoolean returns false for a missing key, so these !! calls fail only when
            // arguments are null.
            useBuckets = args?.getBoolean(ARG_USE_BUCKETS)!!
            mUseGridLayoutManager = args?.getBoolean(ARG_USE_GRID_LAYOUT)!!
            itemLayout = args?.getInt(ARG_ITEM_LAYOUT)!!
            // Defaults to true when the key is absent.
            showOrderingOptions = args?.getBoolean(ARG_SHOW_ORDERING_OPTIONS, true)!!
        } else {
            throw IllegalStateException("Fragment needs to be initialized through the newInstance method")
        }

        // Thumbnail fetcher sized to the recording thumbnail source dimensions.
        val w = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        val h = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)

        imageFetcher = ImageFetcherHelper.getImageFetcher(activity!!, w, h)

        val wide_h = resources.getDimensionPixelSize(R.dimen.channel_wide_default_height)
        // Channel images are fetched with width 0 and the wide channel height.
        channelImageFetcher = ImageFetcherHelper.getImageFetcher(activity!!, 0, wide_h)

        // -1 keeps onAsyncHALContentTaskDone from displaying results until an order is picked or a
        // server order is found.
        this.selectedOrderIndex = -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A view built earlier is reused as is, so the layout manager, decorations and touch
        // listener are set up only once.
        if (rootView != null) {
            return rootView
        }

        // The layout resource comes from the arguments and must contain the recycler view, the
        // mss_spinner and android.R.id.empty.
        rootView = inflater.inflate(itemLayout, null, false)

        recyclerView = rootView!!.findViewById<View>(R.id.recordings_recycler_view) as RecyclerView
        val endSpacerSize = resources.getDimensionPixelSize(R.dimen.vertical_list_padding_end)

        var endSpacer =
            VerticalSpacer(endSpacerSize, VerticalSpacer.Position.END)
        recyclerView.addItemDecoration(endSpacer)

        orderingSpinner = rootView!!.findViewById<View>(R.id.mss_spinner) as Spinner

        emptyView = rootView?.findViewById(android.R.id.empty) as TextView?
        recyclerView.setHasFixedSize(true)

        // Skipped when the inflated layout already supplies a layout manager.
        if (recyclerView.layoutManager == null) {
            if (mUseGridLayoutManager) {
                // The column count comes from the tabloid_columns integer resource.
                layoutManager = androidx.recyclerview.widget.GridLayoutManager(activity, getResources().getInteger(R.integer.tabloid_columns))
                recyclerView.layoutManager = layoutManager
            } else {
                layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
                (layoutManager as androidx.recyclerview.widget.LinearLayoutManager).orientation = RecyclerView.VERTICAL

                val itemDecor = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)

                var themeWrapper = ContextThemeWrapper(activity, R.style.AppTheme)
                var ctx = context
                if(ctx != null) {
                    // From API 21, the themed getDrawable overload applies AppTheme to the
                    // divider.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        itemDecor.setDrawable(ctx.getResources().getDrawable(R.drawable.child_divider, themeWrapper.theme))
                    } else {
                        @Suppress("DEPRECATION")
                        itemDecor.setDrawable(ctx.getResources().getDrawable(R.drawable.child_divider))
                    }
                }

                recyclerView.addItemDecoration(itemDecor)
                recyclerView.layoutManager = layoutManager
            }


            // canDismiss refuses every position. onDismiss removes positions in reverse order, so
            // the lower indexes stay valid after each removal.
            val dismissCallbacks = object : SwipeDismissRecyclerViewTouchListener.DismissCallbacks{
                override fun canDismiss(position: Int): Boolean {
                    return false
                }

                override fun onDismiss(rv: RecyclerView, reverseSortedPositions: IntArray) {
                    for (pos in reverseSortedPositions) {
                        adapter?.remove(pos)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            val  touchListener = SwipeDismissRecyclerViewTouchListener(recyclerView, dismissCallbacks)
            recyclerView.setOnTouchListener(touchListener)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Drops the activity reference so button clicks after detach go to the no-op callbacks.
     */
    override fun onDetach() {
        super.onDetach()

        callbacks = EMPTY_CALLBACKS
    }

    /**
     * Proceeds when an order value is already set or the position differs from the current one.
     * Example: the first callback at position 0, with selectedOrderIndex at -1, reloads with order
     * "".
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if(this.orderValue != null || position != selectedOrderIndex) {
            // Update only when order value changes.
            orderValue = orderValues[position]
            selectedOrderIndex = position

            // Rebuilds the request from the server's query map, with the full media view and a
            // limit of 20.
            val filter = MediaQueryFilter(queryMap)
            filter.setView(MediaQueryFilter.MediaView.FULL)
            filter.setLimit(20)
            // With no query form link from the server, selecting an order stores the choice but
            // does not reload.
            if(queryLink != null) {
                clearData()
                init(queryLink?.href, filter, useBuckets)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(ARG_ACTIVATED_POSITION, activatedPosition)
        }
    }

    /**
     * Loads only when no adapter exists yet, so a reused cached view does not start a second load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!this.showOrderingOptions) {
            this.orderingSpinner.visibility = View.GONE
        }

        savedInstanceState?.containsKey(ARG_ACTIVATED_POSITION)

        if(adapter == null){
            init()
        }
    }

    /**
     * Attaches paging for task, or detaches paging when task is null.
     */
    fun setLoadTask(task: RRAsyncHALContentTask<*>?) {
        if(task != null){
            // Existing listeners are cleared first, so at most one endless listener triggers
            // loads.
            recyclerView.clearOnScrollListeners()
            // Create the scroll listener.
            val scrollListener = EndlessScrollListener(task, 5)
            // Add the scroll listener to the RecyclerView.
            recyclerView.addOnScrollListener(scrollListener)
        }else {
            recyclerView.clearOnScrollListeners()
        }
    }


    /**
     * Argument keys and the factory used to create the fragment.
     */
    companion object {
        /**
         * Either the base URL for media or a full URI from a link given by the server through which media to be displayed can be fetched.
         */
        const val ARG_MEDIA_BASE_URL = "fragment_base_url"
        const val ARG_USE_BUCKETS = "fragment_shows_buckets"
        const val ARG_SHOW_ORDERING_OPTIONS = "fragment_show_ordering_options"

        /**
         * A dummy implementation of the [ProgramCallbacksHandler.ProgramCallbacks] interface that does
         * nothing. Used only when this fragment is not attached to an activity.
         */
        private val EMPTY_CALLBACKS = object : ProgramCallbacksHandler.ProgramCallbacks {
            override fun onItemPlay(item: Media) {
            }

            override fun onItemDetailsSelected(parentView: View, item: Media) {
            }

            override fun onOpenBucket(bucket: MediaBucket<*>) {
            }
        }

        /**
         * Read in onSaveInstanceState only when the activated position is valid.
         */
        const val ARG_ACTIVATED_POSITION = "activated_position"
        const val ARG_USE_GRID_LAYOUT = "use_grid_layout_manager"
        const val ARG_ITEM_LAYOUT = "item_layout"
        const val ARG_ORDER = "order"
        const val ARG_OPTIONS = "options"
        /**
         * The ID tagged on every load this fragment starts, and checked when results come back.
         */
        const val TASK_ID = 0
        private val TAG = RecordingsListFragment::class.java.simpleName

        /**
         * Builds the fragment. Everything except the filter goes into the argument bundle that
         * onCreate requires.
         */
        fun newInstance(mediaBase: String?,
                        mediaBaseFilter: MediaQueryFilter?,
                        useGridLayoutManager: Boolean,
                        itemLayout: Int,
                        useBuckets: Boolean,
                        showOrderingOptions: Boolean): RecordingsListFragment {
            val f = RecordingsListFragment()

            val args = Bundle()
            args.putString(ARG_MEDIA_BASE_URL, mediaBase)
            args.putBoolean(ARG_USE_GRID_LAYOUT, useGridLayoutManager)
            args.putBoolean(ARG_USE_BUCKETS, useBuckets)
            // The filter is kept only on this instance and is not in the argument bundle.
            f.mediaFilter = mediaBaseFilter
            args.putInt(ARG_ITEM_LAYOUT, itemLayout)
            args.putBoolean(ARG_SHOW_ORDERING_OPTIONS, showOrderingOptions)
            f.arguments = args

            return f
        }
    }

}
