/*
 * Shows promo media in a ViewPager with dot indicators, behind which a blurred image of the
 * selected item is drawn. onCreate sizes three image fetchers from the display metrics, and
 * onCreateView inflates the pager and background views. init builds one adapter and starts either
 * one HAL query (VOD) or three (VOD, program, recording), all filling that same adapter. Each
 * finished query marks its slot in loadedFlags, and only when every slot is true is the adapter
 * attached, the dots rebuilt and page 0 selected. Because init uses the fetchers created in
 * onCreate, it must run after onCreate.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.app.Activity
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.displaybitmaps.util.Utils
import com.google.common.primitives.Ints
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.PromoViewPagerAdapter
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.ListTransform
import fi.lanrovia.hbx.api.provider.HbxItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Component with ViewPager for promo content, alongside the content is a fake background that dynamically
 * changes according to selected item.
 */
class PromoViewPagerComponent : ComponentFragmentBase(), ViewPager.OnPageChangeListener {

    private lateinit var promoPager: ViewPager
    private lateinit var backgroundImage: ImageView
    /**
     * Page count taken from the adapter after the last complete load; it bounds the loop over
     * dotViews in onPageSelected.
     */
    private var pageCount: Int = 0
    /**
     * One indicator per pager position, in the same order, rebuilt on each complete load.
     */
    private var dotViews: MutableList<ImageView> = mutableListOf()
    /**
     * Left and right padding of the pager, the larger of the promo_pager_padding dimension and
     * calculatePagerPadding.
     */
    private var pagerPadding: Int = 0
    /**
     * Passed to every query task and to the adapter; its height is backgroundHeight and its width
     * is given as 0.
     */
    private lateinit var promoImageFetcher: ImageFetcher
    private lateinit var channelImageFetcher: ImageFetcher
    private lateinit var backgroundImageFetcher: ImageFetcher
    private var promoAdapter: PromoViewPagerAdapter? = null
    /**
     * Chooses an item layout by media class, falling back to media_item for any other class.
     */
    private val layoutSelector = MediaLayoutSelector(R.layout.media_item)
        .addClassView(VodMedia::class.java, R.layout.promo_vod)
        .addClassView(RecordingProgramMedia::class.java, R.layout.promo_program)
        .addClassView(ProgramMedia::class.java, R.layout.promo_program)

    /**
     * Indexed directly by task ID; init replaces it with one slot for VOD only or three slots when
     * the demo filters are on.
     */
    private var loadedFlags = mutableListOf<Boolean>()
    /**
     * Display height in portrait and width in landscape.
     */
    private var screenSize: Int = 0
    /**
     * 9/16 of screenSize, e.g. 1920 gives 1080.
     */
    private var backgroundHeight: Int = 0
    private var backdropWidth: Int = 0
    private var backdropHeight: Int = 0

    /**
     * The job and the main-thread scope only host the launches in init; the queries themselves run
     * on the AsyncTask thread pool.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Returns false when the fragment has no activity, is being removed or got no representation,
     * and true otherwise, including while other queries are still pending.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        activity?.let {
            if (!isRemoving) {
                // A null result shows a toast and leaves this task's flag false, so the pager is
                // not set up by later completions either.
                if (resultingRR == null) {
                    Toast.makeText(it, StringService.getText(it, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
                    return false
                }

                when(taskID) {
                    VOD_TASK_ID -> loadedFlags[VOD_TASK_ID] = true
                    PROGRAM_TASK_ID -> loadedFlags[PROGRAM_TASK_ID] = true
                    RECORDING_TASK_ID -> loadedFlags[RECORDING_TASK_ID] = true
                }

                // With three flags, the first two completions return here; only the third reaches
                // the setup below.
                if (loadedFlags.contains(false)) {
                    return true
                }

                // Each task was given the same adapter in executeTask, so the result is that
                // shared instance.
                val adapter = result as PromoViewPagerAdapter

                if (promoPager.adapter != adapter) {
                    promoPager.adapter = adapter
                }

                adapter.notifyDataSetChanged()
                pageCount = adapter.count
                dotViews = mutableListOf()
                // Old dots are removed so that a repeated load does not stack a second row of
                // indicators.
                val ref = mView.findViewById<View>(R.id.dots) as LinearLayout

                if (ref.childCount > 0) {
                    ref.removeAllViews()
                }

                // Gives getDrawable a theme on Lollipop and later so that theme attributes inside
                // the selector can be resolved.
                val cw = ContextThemeWrapper(it, R.style.AppTheme)

                // Add new dot indicators
                for (i in 0 until pageCount) {
                    ImageView(it).let { iv ->
                        iv.setImageDrawable(
                            if (Utils.hasLollipop())
                                resources.getDrawable(
                                    R.drawable.selector_promo_dot,
                                    cw.theme
                                )
                            else
                                resources.getDrawable(R.drawable.selector_promo_dot)
                        )

                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )

                        // Margins are raw pixels, not density-scaled.
                        layoutParams.setMargins(5, 5, 5, 5)
                        ref.addView(iv, layoutParams)
                        dotViews.add(iv)
                    }
                }

                // The page change listener is not called for the initial page, so this call marks
                // the first dot and loads the first background.
                if (pageCount > 0) {
                    onPageSelected(0)
                }

                return true
            } else {
                return false
            }
        }

        return false
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Marks the dot for position and picks an image for the blurred background. The first image is
     * kept unless a poster (v1 or v2) follows, and a backdrop wins at once. For example, [thumb,
     * poster, backdrop] ends on backdrop, while [poster, thumb] keeps poster.
     */
    override fun onPageSelected(position: Int) {
        var uri: String
        var bestHit: ImageMedia? = null

        // dotViews must hold at least pageCount entries, which the load in
        // onAsyncHALContentTaskDone ensures.
        for (i in 0 until pageCount) {
            dotViews[i].isSelected = i == position
        }

        for (image in (promoPager.adapter as PromoViewPagerAdapter).getMediaItem(position).getImages()) {
            if ((bestHit == null) || (image.type == ImageMedia.PROFILE_STRING_POSTER) || (image.type == ImageMedia.PROFILE_STRING_POSTER_V2)) {
                bestHit = image
            }

            // A backdrop image is preferred over any other
            if (image.type == ImageMedia.PROFILE_STRING_BACKDROP) {
                bestHit = image
                break
            }
        }

        if (bestHit != null) {
            try {
                // Requests the image at 120x120 with uniform=false and blur=75; any failure while
                // building the URI or loading clears the background instead.
                uri = Uri.parse(bestHit?.imageLinkHref)
                    .buildUpon()
                    .appendQueryParameter(WIDTH_PARAM, THUMB_WIDTH.toString())
                    .appendQueryParameter(HEIGHT_PARAM, THUMB_HEIGHT.toString())
                    .appendQueryParameter(UNIFORM_PARAM, false.toString())
                    .appendQueryParameter(BLUR_PARAM, BLUR_RADIUS.toString())
                    .build().toString()

                backgroundImageFetcher.loadImage(uri, backgroundImage, false)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Exception while building URI ( image href was " + bestHit?.imageLinkHref + " ).", e)
                backgroundImage.setImageResource(android.R.color.transparent)
            }

        } else {
            backgroundImage.setImageResource(android.R.color.transparent)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Queries up to 10 programs, oldest first, in the full media view.
     */
    private fun loadProgramPromos(adapter: PromoViewPagerAdapter) {
        val filter = MediaQueryFilter()
        filter.setView(MediaQueryFilter.MediaView.FULL)
        filter.setProfile(MediaProfileTerm.PROGRAM)
        filter.setOrderByTerm(OrderTerm.OLDEST.getTerm())
        filter.setLimit(10)

        // The setting value must be a String, and its items are read with an optional "ct-"
        // prefix.
        if (mComponent!!.getSettingsMap().containsKey("selectedCategories")) {
            filter.addTerm(
                CategoryTerm.of(*HbxItem.collectionStringToArrayWithOptionalPrefix(mComponent!!.getSettingsMap()["selectedCategories"] as String, "ct-"))
            )
        }

        // The list transform turns the response into ProgramMedia items for the shared adapter.
        executeTask(this, filter, adapter, PROGRAM_TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(ProgramMedia::class.java))
    }

    /**
     * Same as loadProgramPromos but for recordings, ordered latest first.
     */
    private fun loadRecordingPromos(adapter: PromoViewPagerAdapter) {
        val filter = MediaQueryFilter()
        filter.setView(MediaQueryFilter.MediaView.FULL)
        filter.setProfile(MediaProfileTerm.RECORDING)
        filter.setOrderByTerm(OrderTerm.LATEST.toString())
        filter.setLimit(10)

        if (mComponent!!.getSettingsMap().containsKey("selectedCategories")) {
            filter.addTerm(
                    CategoryTerm.of(
                            *HbxItem.collectionStringToArrayWithOptionalPrefix(
                                    mComponent!!.getSettingsMap()["selectedCategories"] as String,
                                    "ct-"
                            )
                    )
            )
        }

        executeTask(this, filter, adapter, RECORDING_TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(RecordingProgramMedia::class.java))
    }

    /**
     * VOD query has no order or limit; it can be narrowed by category ("ct-") and by provider
     * ("pv-") settings.
     */
    private fun loadVodPromos(adapter: PromoViewPagerAdapter) {
        val filter = MediaQueryFilter()
        filter.setView(MediaQueryFilter.MediaView.FULL)
        filter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)

        if (mComponent!!.getSettingsMap().containsKey("selectedCategories")) {
            filter.addTerm(
                    CategoryTerm.of(
                        *HbxItem.collectionStringToArrayWithOptionalPrefix(
                            mComponent!!.getSettingsMap()["selectedCategories"] as String, "ct-"
                        )
                    )
            )
        }

        if (mComponent!!.getSettingsMap().containsKey("selectedProviders")) {
            filter.addTerm(
                    ProviderTerm.of(
                    *HbxItem.collectionStringToArrayWithOptionalPrefix(
                            mComponent!!.getSettingsMap()["selectedProviders"] as String,
                            "pv-")
                    )
            )
        }

        executeTask(this, filter, adapter, VOD_TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(VodMedia::class.java))
    }

    /**
     * Builds the query task around the shared adapter and the promo image fetcher and runs it
     * against the media query URL. The access term is added for every task type when
     * show_only_playable_vod is set, not only for VOD.
     */
    private fun executeTask(callbacks: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, filter: MediaQueryFilter, adapter: PromoViewPagerAdapter, taskID: Int, transform: ListTransform<*>) {
        val task = RRAsyncHALContentTask(callbacks, taskID, transform, adapter)

        task.setImageFetcher(promoImageFetcher)

        if (resources.getBoolean(R.bool.show_only_playable_vod)) {
            filter.setAccessTerm("open service", "should")
        }

        task.setFilter(filter)
        // The thread pool executor lets the queries run side by side instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
    }

    /**
     * Creates the adapter and starts the queries. The launches on Dispatchers.Main are dispatched,
     * not run inline, so loadedFlags is assigned before any task can start or report back.
     */
    override fun init() {
        super.init()

        promoAdapter = PromoViewPagerAdapter(context!!).also {adapter ->
            with(adapter) {
                initAdapter(layoutSelector, promoImageFetcher)
                setChannelImageFetcher(channelImageFetcher)
            }

            scope.launch { loadVodPromos(adapter) }
            // The number of flags equals the number of queries launched, so setup waits for all of
            // them.
            loadedFlags = if (resources.getBoolean(R.bool.uses_demo_filters_in_promo_view_pager)) {
                scope.launch { loadProgramPromos(adapter) }
                scope.launch { loadRecordingPromos(adapter) }

                mutableListOf(false, false, false)
            } else {
                mutableListOf(false)
            }
        }
    }

    /**
     * Recomputes padding for the new size and refreshes the pages; the fetchers keep the sizes set
     * in onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Must run before the padding is applied, since it updates pagerPadding.
        updateDisplayMetrics()

        promoPager.setPadding(pagerPadding, 0, pagerPadding, 0)
        promoPager.adapter?.notifyDataSetChanged()
    }

    /**
     * Display metrics are read first because promoImageFetcher is sized by backgroundHeight.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val channelDefaultSize: Int

        updateDisplayMetrics()

        backdropWidth = resources.getDimensionPixelSize(R.dimen.promo_backdrop_width)
        backdropHeight = resources.getDimensionPixelSize(R.dimen.promo_backdrop_height)
        channelDefaultSize = resources.getDimensionPixelSize(R.dimen.channel_default_cubic)

        backgroundImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), backdropWidth, backdropHeight)

        promoImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), 0, backgroundHeight).also {
            it.setLoadingImage(R.drawable.transparent_background)
        }

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), channelDefaultSize, channelDefaultSize).also {
            it.setLoadingImage(R.drawable.transparent_background)
        }
    }

    /**
     * Disabling state saving keeps the pager from restoring its own state. With clipToPadding off,
     * neighbouring pages show inside the padding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mView = inflater.inflate(R.layout.component_promo, container, false)

        promoPager = (mView.findViewById<View>(R.id.promo_content_view_pager) as ViewPager).also {
            it.isSaveEnabled = false
            it.clipToPadding = false
            it.setPadding(pagerPadding, 0, pagerPadding, 0)
            it.addOnPageChangeListener(this)
        }

        backgroundImage = mView.findViewById<View>(R.id.iv_promo_fragment_bg) as ImageView

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing when no activity is attached, so the previous values stay. E.g. a portrait
     * 1080x1920 display gives screenSize 1920 and backgroundHeight 1080.
     */
    private fun updateDisplayMetrics() {
        activity?.let {
            pagerPadding = Ints.max(resources.getDimensionPixelSize(R.dimen.promo_pager_padding), calculatePagerPadding(it))
            val metrics = DisplayMetrics()
            it.windowManager?.defaultDisplay?.getMetrics(metrics)
            screenSize = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                metrics.heightPixels
            } else {
                metrics.widthPixels
            }

            backgroundHeight = screenSize * 9 / 16
        }
    }

    companion object {
        /**
         * Task IDs also serve as indices into loadedFlags.
         */
        const val VOD_TASK_ID: Int = 0
        const val PROGRAM_TASK_ID: Int = 1
        const val RECORDING_TASK_ID: Int = 2

        const val LOG_TAG = "PromoViewPagerComponent"

        /**
         * Query parameter names and values for the background image URL built in onPageSelected.
         */
        const val BLUR_PARAM = "blur"
        const val BLUR_RADIUS = 75
        const val WIDTH_PARAM = "width"
        const val THUMB_WIDTH = 120
        const val HEIGHT_PARAM = "height"
        const val THUMB_HEIGHT = 120
        const val UNIFORM_PARAM = "uniform"

        /**
         * Calculate promo pager padding to position it centered taking into account 16:9
         * aspect ratio.
         */
        fun calculatePagerPadding(activity: Activity): Int {
            // Half of the space left over after fitting the pager content into the screen width,
            // at least 0. The content width is min(screen width, promo_pager_max_width) minus
            // twice promo_pager_padding, sent through 9/16 and back with integer division. For
            // example, width 1080, max 800 and padding 40 give 720, then 405, then 720, so
            // (1080-720)/2 = 180. With width 600, 520 becomes 292 and then 519, so the result is
            // (600-519)/2 = 40.
            val metrics = DisplayMetrics()

            activity.windowManager.defaultDisplay.getMetrics(metrics)

            return Ints.max(
                0,
                (metrics.widthPixels - (
                        Ints.min(
                            metrics.widthPixels,
                            activity.resources.getDimension(R.dimen.promo_pager_max_width).toInt())
                        - (activity.resources.getDimensionPixelSize(R.dimen.promo_pager_padding) * 2))
                        * 9 / 16 * 16 / 9
                        ) / 2
            )
        }
    }
}
