/*
 * Builds a home screen of horizontal rows from HAL media queries: live TV, movies, series,
 * purchased titles, recordings, popular recordings, most-recorded programs, radio and a promo
 * section. init starts a root request with task id 0. Its result in onAsyncHALContentTaskDone
 * supplies links and launches background queries for most rows, skipping rows whose recyclers are
 * absent, each tagged with its own id. The same callback then routes each result by that id to
 * attach the adapter, reveal the row and keep the row's resource link, which onClick uses to open
 * the full list. Detail and list screens are started for a result, and a reported recording
 * removal reloads the recordings row.
 */
package fi.lanrovia.hbx.api.client.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.ui.widgets.PromoViewPagerComponent
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper

import kotlin.text.Regex

import org.joda.time.DateTime

/**
 * Fragment that listens for clicks on its header views and channel items, for item clicks from the
 * media adapters, and for channel category changes. The result branches depend on fields set
 * during the lifecycle: onCreate builds the image fetchers, and onCreateView finds the recyclers
 * and sets rootView. A recycler missing from the layout simply leaves its row empty.
 */
@TargetApi(11)
class HListMenuFragment : DataAccessFragment(), View.OnClickListener, RRRecyclerViewAdapter.OnItemClickListener, ChannelMediaHolder.CategorySetChangedListener {

    /**
     * Pixel sizes read from dimension resources in onCreate and used only there to build the three
     * image fetchers.
     */
    private var channelImageWidth: Int = 0
    private var channelImageHeight: Int = 0
    private var thumbnailHeight: Int = 0
    private var thumbnailWidth: Int = 0
    private var recordingThumbnailSrcHeight: Int = 0
    private var recordingThumbnailSrcWidth: Int = 0
    /**
     * Created in onCreate and handed to the tasks that build each row's adapter. Channel images
     * use a uniform fetcher, VOD rows use the thumbnail fetcher, and recording rows use the
     * recording fetcher.
     */
    private var channelImageFetcher: ImageFetcher? = null
    private var thumbnailImageFetcher: ImageFetcher? = null
    private var recordingImageFetcher: ImageFetcher? = null
    /**
     * Adapter for the live TV row, created in onCreateView without any query; its timer runs
     * between onStart and onStop. This is the datasource package's class, not the hal adapters
     * class of the same simple name used for radio.
     */
    private var channelAdapter: ChannelMediaRVAdapter? = null
    /**
     * Set when the radio query (task 6) returns. The radio touch listener looks up channels in it
     * by position, so taps before then do nothing.
     */
    internal var radioAdapter: fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter? = null
    internal var rootView: View? = null
    /**
     * Resource links of loaded rows, taken from each task's resulting representation. onClick
     * opens a full list only when the matching link is non-null, that is, after that row has
     * loaded.
     */
    internal var recordingsLink: Link? = null
    internal var radioLink: Link? = null
    internal var seriesLink: Link? = null
    internal var moviesLink: Link? = null
    internal var popularTodayLink: Link? = null
    internal var popularThisWeekLink: Link? = null
    internal var popularAllTimeLink: Link? = null
    /**
     * Each is null when fragment_hlistmenu lacks that view. The code that starts queries checks
     * most of these first, so a missing view also skips that row's network request.
     */
    private var liveTvRecycler: RecyclerView? = null
    private var moviesRecycler: RecyclerView? = null
    private var purchasedRecycler: RecyclerView? = null
    private var archiveRecycler: RecyclerView? = null
    private var popularTodayRecycler: RecyclerView? = null
    private var popularThisWeekRecycler: RecyclerView? = null
    private var popularAllTimeRecycler: RecyclerView? = null
    private var seriesRecycler: RecyclerView? = null
    private var mostRecordedRecycler: RecyclerView? = null
    private var radioRecycler: RecyclerView? = null
    /**
     * Created on the first tap of a playable radio channel and reused for later taps.
     */
    internal var radioPlayer: LanroviaMediaPlayer? = null

    /**
     * Bounds are computed once, when the fragment object is constructed, in the default time zone.
     * For example, a fragment built at 15:30 on a Wednesday gets an interval from Wednesday 00:00
     * to Thursday 00:00, and this interval is not moved forward later.
     */
    private val mFilterToday: MediaQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .addTerm(IntervalTerm.of(DateTime().withTimeAtStartOfDay().millis, DateTime().withTimeAtStartOfDay().plusDays(1).millis))
            .setView(MediaQueryFilter.MediaView.FULL)

    /**
     * withDayOfWeek(1) is Monday in Joda's ISO chronology. On a Wednesday the interval therefore
     * runs from Monday 00:00 to the following Monday 00:00, fixed at construction time like the
     * other filter fields.
     */
    private val mFilterThisWeek: MediaQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .addTerm(IntervalTerm.of(DateTime().withDayOfWeek(1).withTimeAtStartOfDay().millis, DateTime().withDayOfWeek(1).withTimeAtStartOfDay().plusWeeks(1).millis))
            .setView(MediaQueryFilter.MediaView.FULL)

    /**
     * Runs from epoch millisecond 0 up to the moment the fragment was constructed; the upper bound
     * is not advanced afterwards.
     */
    private val mFilterAllTime: MediaQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .addTerm(IntervalTerm.of(0, DateTime().millis))
            .setView(MediaQueryFilter.MediaView.FULL)

    // programs from now until the end of the day, most recorded first, grouped by title.
    private val mFilterMostRecorded: MediaQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.PROGRAM)
            .addTerm(OrderTerm.MOST_RECORDED)
            .addTerm(GroupingTerm.TITLE)
            .addTerm(IntervalTerm.of(DateTime.now().millis, DateTime().withTimeAtStartOfDay().plusDays(1).millis))
            .setView(MediaQueryFilter.MediaView.FULL)

    /**
     * Set in onCreateView only when the recommended section is enabled. The task 7 branch adds the
     * promo fragment only while this is non-null.
     */
    private var promoContainer: View? = null

    /**
     * Starts the root request (task 0) against the service URL, with the hal_media string as a
     * second parameter. Nearly every row query is first launched from its result; the exceptions
     * are the purchased row, loaded in onStart, and the live TV row, which needs no query.
     */
    override fun init() {
        AsyncHALContentTask(this, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(requireContext()), getString(R.string.hal_media))
    }

    /**
     * Single completion callback for every task this fragment starts, with taskID choosing the
     * branch. It returns false without touching views in four cases: the activity is gone, the
     * base class rejects the result, the fragment is being removed, or the representation is null
     * for a task outside the base class's skip list. Otherwise it returns true after the branch
     * has run. Ids: 0 root, 1 movies, 2 series, 3 recordings, 6 radio, 7 promo categories, 8 to 10
     * popular, 11 most recorded, 12 purchased.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        val activity = activity ?: return false
        if (!super.onAsyncHALContentTaskDone(taskID, result, resultingRR) || isRemoving) {
            return false
        }
        // does skip null check
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && resultingRR == null) {
            return false
        }
        when (taskID) {
            0 -> {
                if (resultingRR != null) {
                    // Scans the root's choice links. Regex.matches needs a full match rather than
                    // a substring, so only a link whose whole name matches the pattern sends a
                    // category query for up to 300 VOD categories as task 7. That result is used
                    // only to set up the promo section.
                    for (link in resultingRR.getLinksByRel("xrtv:choices")) {
                        val linkName = link.name
                        if (Regex("profile:ct").matches(linkName)) {
                            val task = AsyncHALContentTask(this, 7)
                            val filter = MediaQueryFilter()
                            filter.addProfile(MediaProfileTerm.CATEGORY)
                                    .addTerm(MediaCategoryLevelTerm.GENERAL, Logic.SHOULD)
                                    .setLimit(300)
                                    .addTerm(MediaUsageTerm.VOD)
                                    .setView(MediaQueryFilter.MediaView.PARTIAL)
                            task.setFilter(filter)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
                        }

                    }

                    // The series row runs only when both the host activity (needed by
                    // BucketListTransform) and its recycler exist. Its query form link comes from
                    // the root representation, and the filter is built from that representation
                    // rather than from scratch.
                    val hostActivity = this.activity
                    if (hostActivity != null && seriesRecycler != null) {

                        val seriesLink = resultingRR.getLinkByRel(getString(R.string.xrtv_query_form))
                        val task = RRAsyncHALContentTask<VodMediaRVAdapter>(
                                VodMediaRVAdapter::class.java,
                                this,
                                MediaLayoutSelector()
                                        .addClassView(VodMedia::class.java, R.layout.media_item_with_plot)
                                        .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
                                BucketListTransform(hostActivity),
                                2)

                        task.setImageFetcher(thumbnailImageFetcher)
                        val filter = MediaQueryFilter(resultingRR)
                        // The resource flag adds an "open service" access term as "should". A
                        // blank provider or genre resource leaves that term out; when present, the
                        // provider is added as a SHOULD term and the genre as a MUST term.
                        if (resources.getBoolean(R.bool.show_only_playable_vod)) {
                            filter.setAccessTerm("open service", "should")
                        }
                        filter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                        filter.addTerm(GroupingTerm.SERIES)
                        filter.setView(MediaQueryFilter.MediaView.PARTIAL)
                        filter.addTerm(OrderTerm.POPULARITY)
                        if (getString(R.string.hlist_series_provider).isNotEmpty()) {
                            filter.addTerm(ProviderTerm.of(listOf(getString(R.string.hlist_series_provider))), Logic.SHOULD)
                        }
                        if (getString(R.string.hlist_series_genre).isNotEmpty()) {
                            filter.addTerm(CategoryTerm.of(listOf(getString(R.string.hlist_series_genre))), Logic.MUST)
                        }

                        task.setFilter(filter)

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesLink.href)
                    }

                    // Movies row: newest VOD first, sent to the media query URL. It uses the same
                    // optional access, provider and genre terms as the series row, read from the
                    // hlist_vod resources instead, and its result arrives as task 1.
                    if (moviesRecycler != null) {
                        val mediaQueryUrl = HttpClientHelper.getMediaQueryUrl(requireContext())

                        val task = RRAsyncHALContentTask<VodMediaRVAdapter>(
                                VodMediaRVAdapter::class.java,
                                this,
                                MediaLayoutSelector()
                                        .addClassView(VodMedia::class.java, R.layout.media_item_with_plot),
                                mHalResourceTransformFactory.getListTransformForClass(),
                                1)
                        task.setImageFetcher(thumbnailImageFetcher)

                        val filter = MediaQueryFilter()
                        if (resources.getBoolean(R.bool.show_only_playable_vod)) {
                            filter.setAccessTerm("open service", "should")
                        }
                        filter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                        filter.setView(MediaQueryFilter.MediaView.PARTIAL)
                        filter.addTerm(OrderTerm.LATEST)
                        if (getString(R.string.hlist_vod_provider).isNotEmpty()) {
                            filter.addTerm(ProviderTerm.of(listOf(getString(R.string.hlist_vod_provider))), Logic.SHOULD)
                        }
                        if (getString(R.string.hlist_vod_genre).isNotEmpty()) {
                            filter.addTerm(CategoryTerm.of(listOf(getString(R.string.hlist_vod_genre))), Logic.MUST)
                        }

                        task.setFilter(filter)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaQueryUrl)
                    }

                    // The three popular rows share loadFilteredMedia and differ only in filter and
                    // task id (8 today, 9 this week, 10 all time). The 8/9/10 branch uses that id
                    // to pick the recycler and the link.
                    if (popularTodayRecycler != null) {
                        val filter = mFilterToday
                        loadFilteredMedia(filter, 8)
                    }

                    if (popularThisWeekRecycler != null) {
                        val filter = mFilterThisWeek
                        loadFilteredMedia(filter, 9)
                    }
                    if (popularAllTimeRecycler != null) {
                        val filter = mFilterAllTime
                        loadFilteredMedia(filter, 10)
                    }
                    // Most-recorded programs use a bucket transform, so grouped titles render with
                    // program_bucket_item and single programs with program_hlist_item. The result
                    // arrives as task 11.
                    if (mostRecordedRecycler != null) {
                        val filter = mFilterMostRecorded
                        val fetcher = channelImageFetcher
                        val hostActivity = this.activity
                        if (hostActivity != null) {
                            val layoutSelector = MediaLayoutSelector(R.layout.program_hlist_item)
                            layoutSelector.addClassView(MediaBucket::class.java, R.layout.program_bucket_item)
                            val task = RRAsyncHALContentTask<ProgramMediaRVAdapter>(
                                    ProgramMediaRVAdapter::class.java,
                                    this,
                                    layoutSelector,
                                    BucketListTransform(hostActivity),
                                    11)
                            task.setImageFetcher(fetcher)
                            task.setFilter(filter)
                            val url = HttpClientHelper.getMediaQueryUrl(requireContext())
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
                        }
                    }

                    // Radio row: queries channels of type radio, sent to the root's xrtv_query
                    // link. The filter is passed as its string form through setJsonData rather
                    // than setFilter, and the result arrives as task 6.
                    if (radioRecycler != null) {
                        val radioLink = resultingRR.getLinkByRel(getString(R.string.xrtv_query))
                        val filter = MediaQueryFilter()
                        filter.setView(MediaQueryFilter.MediaView.FULL)
                        filter.addProfile(MediaProfileTerm.CHANNEL)
                        filter.setChannelTypeTerm("radio", "must")
                        filter.setPlayerTerm("__this__", "should")
                        // show radio channels
                        val task = RRAsyncHALContentTask<fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter>(
                                fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter::class.java,
                                this,
                                MediaLayoutSelector(R.layout.channel_item_square),
                                mHalResourceTransformFactory.getListTransformForClass(ChannelMedia::class.java),
                                6)
                        task.setImageFetcher(channelImageFetcher)
                        task.setJsonData(filter.toString())
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, radioLink.href)
                    }

                    // Recordings are queued after the other rows; loadRecordings is also called
                    // again from onActivityResult.
                    loadRecordings()
                }
            }

            1 -> {
                // The cast is nullable, so a null adapter leaves the row empty but still visible.
                // Storing moviesLink enables the llMovies and moreMovies clicks.
                val adapter = result as VodMediaRVAdapter?
                adapter?.setOnClickListener(this)
                moviesRecycler?.adapter = adapter
                moviesRecycler?.visibility = View.VISIBLE
                moviesLink = resultingRR?.resourceLink
            }
            12 -> {
                val adapter = (result as VodMediaRVAdapter?)!!
                adapter.setOnClickListener(this)
                purchasedRecycler?.adapter = adapter
                // An empty purchase list hides the whole purchased container. Because this query
                // reruns in each onStart, a later non-empty result shows the container again.
                if (adapter.itemCount == 0) {
                    rootView?.findViewById<View>(R.id.ll_purchased_container)?.visibility = View.GONE
                } else {
                    rootView?.findViewById<View>(R.id.ll_purchased_container)?.visibility = View.VISIBLE
                }

            }
            2 -> {
                val adapter = result as VodMediaRVAdapter?
                adapter?.setOnClickListener(this)
                seriesRecycler?.adapter = adapter
                seriesRecycler?.visibility = View.VISIBLE
                // seriesLink is what the moreSeries click opens.
                seriesLink = resultingRR!!.resourceLink
            }
            11 -> {
                val adapter = result as ProgramMediaRVAdapter
                adapter.setChannelImageFetcher(channelImageFetcher)
                adapter.setOnClickListener(this)

                resultingRR?.resourceLink
                mostRecordedRecycler?.adapter = adapter
            }

            8, 9, 10 -> {
                val adapter = result as RecordingsMediaRVAdapter
                // A new fetcher is built for each of these results. Both of its sides come from
                // channel_image_width, so channel images are requested square.
                adapter.setChannelImageFetcher(
                        ImageFetcherHelper.getImageFetcher(activity, resources.getDimension(R.dimen.channel_image_width).toInt(),
                                resources.getDimension(R.dimen.channel_image_width).toInt()))
                adapter.setOnClickListener(this)
                // taskID decides which link is stored and which recycler receives the adapter; any
                // id here other than 8 or 9 is 10.
                val recycler: RecyclerView?
                if (taskID == 8) {
                    popularTodayLink = resultingRR?.resourceLink
                    recycler = popularTodayRecycler
                } else if (taskID == 9) {
                    popularThisWeekLink = resultingRR?.resourceLink
                    recycler = popularThisWeekRecycler
                } else {
                    popularAllTimeLink = resultingRR?.resourceLink
                    recycler = popularAllTimeRecycler
                }
                recycler?.adapter = adapter
            }

            7 -> {
                // Runs only when the recommended section is enabled. The component gets the
                // recommended_category resource as selectedCategories when that resource is not
                // blank, and an empty headline, before it is attached.
                if (promoContainer != null) {
                    val fragman = childFragmentManager
                    val ft = fragman.beginTransaction()
                    val promoComponent = PromoViewPagerComponent()
                    val hbx = HbxComponent(-1, null, HbxComponent.eWidget.COMPONENT_PROMO, true, 0)
                    if (getString(R.string.recommended_category).isNotEmpty()) {
                        hbx.setSetting("selectedCategories", getString(R.string.recommended_category))
                    }
                    hbx.setSetting("headline", "")
                    promoComponent.setComponent(hbx)
                    // The transaction is committed now so the promo fragment is attached before
                    // promoComponent.init() runs on it.
                    ft.add(promoContainer!!.id, promoComponent, "promo_component")
                    ft.commitNowAllowingStateLoss()
                    promoComponent.init()
                }
            }
            6 -> {
                // Storing radioLink enables the llRadio click. The adapter is also kept in
                // radioAdapter for the touch listener set up in onCreateView.
                radioLink = resultingRR?.resourceLink
                radioRecycler?.visibility = View.VISIBLE
                radioAdapter = result as fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter?
                radioRecycler?.adapter = radioAdapter
            }
            3 -> {
                // See loadRecordings
                this.recordingsLink = resultingRR?.resourceLink
                archiveRecycler?.visibility = View.VISIBLE

                val adapter = result as RecordingsMediaRVAdapter
                // The archive header, list and separator share one visibility: 0 items makes all
                // three GONE, and any other count makes them VISIBLE. rootView is read with !!, so
                // this branch expects onCreateView to have already run.
                val empty = adapter.itemCount == 0
                val requiredVisibility = if (empty) View.GONE else View.VISIBLE
                for (viewId in intArrayOf(R.id.llArchive, R.id.hlist_archive, R.id.archive_separator)) {
                    val view = rootView!!.findViewById<View>(viewId)
                    view?.visibility = requiredVisibility
                }
                archiveRecycler?.adapter = adapter
                adapter.setChannelImageFetcher(
                        ImageFetcherHelper.getImageFetcher(activity, resources.getDimension(R.dimen.channel_image_width).toInt(),
                                resources.getDimension(R.dimen.channel_image_width).toInt()))
                adapter.setOnClickListener(this)
            }
        }
        return true
    }

    /**
     * Builds one Intent per clicked header and starts it at the end. Branches that open lists
     * through createRecordingsIntentWithContentDataLink, or that start playback, return early, and
     * any branch whose link has not loaded yet returns without doing anything.
     */
    override fun onClick(v: View) {
        val activity = this.activity ?: return
        val intent: Intent
        when (v.id) {
            R.id.llLiveTV -> intent = Intent(activity, TabloidEpgActivity::class.java)
            R.id.llRadio -> {
                radioLink ?: return
                intent = Intent(activity, RadioActivity::class.java)
                // The radio link's href is passed to RadioActivity as content_data_uri.
                intent.putExtra("content_data_uri", radioLink!!.href)
            }
            R.id.llArchive, R.id.llRecordings, R.id.moreArchive -> {
                // don't do anything if there isn't any personal recordings
                recordingsLink?.run {
                    createRecordingsIntentWithContentDataLink(this,
                            StringService.getText(activity, R.string.headline_personal_recordings))
                }
                return
            }
            R.id.llMovies, R.id.moreMovies -> {
                moviesLink ?: return
                intent = Intent(activity, MovieActivity::class.java)
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.putExtra("activity_base_url", moviesLink!!.href)
            }
            R.id.llPopularToday -> {
                // The popular rows open the recordings list without a title.
                popularTodayLink?.run { createRecordingsIntentWithContentDataLink(this, null) }
                return
            }
            R.id.llPopularThisWeek -> {
                popularThisWeekLink?.run { createRecordingsIntentWithContentDataLink(popularThisWeekLink, null) }
                return
            }
            R.id.llPopularAllTime -> {
                popularAllTimeLink?.run { createRecordingsIntentWithContentDataLink(popularAllTimeLink, null) }
                return
            }
            R.id.moreSeries -> {
                seriesLink ?: return
                intent = Intent(activity, SeriesActivity::class.java)
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.putExtra("activity_base_url", seriesLink!!.href)
            }
            else -> {
                // Other clicks come from views whose tag may hold a ChannelViewHolder; a holder
                // with a channel starts playback through mPlaybackStarter, and any other tag is
                // ignored.
                val item = v.tag ?: return
                if (item is ChannelMediaRVAdapter.ChannelViewHolder) {
                    val channelMedia = item.channelMedia
                    channelMedia?.run { mPlaybackStarter.createPlaybackIntent(channelMedia) }
                }
                return
            }
        }

        startActivity(intent)
    }

    /**
     * Starts the live TV adapter's timer, paired with stopSecTimer in onStop. It also queries the
     * purchased row (task 12) again on every start, not only after the root request.
     */
    override fun onStart() {
        super.onStart()

        channelAdapter?.startSecTimer()

        if (purchasedRecycler != null) {
            val url = HttpClientHelper.getMediaQueryUrl(requireContext())
            val mFilterPurchasesForm = MediaQueryFilter()
            mFilterPurchasesForm.setView(MediaQueryFilter.MediaView.FULL)
            mFilterPurchasesForm.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            mFilterPurchasesForm.setAccessTerm("vod", "should")
            val task = RRAsyncHALContentTask<VodMediaRVAdapter>(
                    VodMediaRVAdapter::class.java,
                    this,
                    MediaLayoutSelector()
                            .addClassView(VodMedia::class.java, R.layout.media_item_with_plot),
                    mHalResourceTransformFactory.getListTransformForClass(),
                    12)
            task.setImageFetcher(thumbnailImageFetcher)
            task.setFilter(mFilterPurchasesForm)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
        }
    }

    /**
     * Shared by the three popular rows. It builds a flat recordings list with
     * recording_program_item and the recording image fetcher, sent to the media query URL; taskId
     * tells onAsyncHALContentTaskDone which row the result belongs to.
     */
    private fun loadFilteredMedia(filter: MediaQueryFilter, taskId: Int) {
        val task = RRAsyncHALContentTask<RecordingsMediaRVAdapter>(
                RecordingsMediaRVAdapter::class.java,
                this,
                MediaLayoutSelector(R.layout.recording_program_item),
                mHalResourceTransformFactory.getListTransformForClass(),
                taskId)
        task.setImageFetcher(recordingImageFetcher)
        task.setFilter(filter)
        val url = HttpClientHelper.getMediaQueryUrl(requireContext())
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    /**
     * Does nothing if the fragment is detached. Otherwise it queries favorite-subscription
     * recordings from epoch up to now, newest first and grouped by title. BucketListTransform
     * turns the groups into buckets drawn with recording_bucket_item, and the result arrives as
     * task 3.
     */
    private fun loadRecordings() {
        val activity = this.activity ?: return

        val queryLink = HttpClientHelper.getMediaQueryUrl(activity)
        // The upper bound is taken at each call, unlike the filter fields, so a reload after a
        // removal covers recordings up to that moment.
        val form = MediaQueryFilter()
                .addTerm(IntervalTerm.of(0, DateTime().millis))
                .setView(MediaQueryFilter.MediaView.FULL)
                .addProfile(MediaProfileTerm.RECORDING)
                .addTerm(RecordSubscriptionTerm.FAVORITE)
                .addTerm(OrderTerm.LATEST)
                .addTerm(GroupingTerm.TITLE)

        val selector = MediaLayoutSelector(R.layout.recording_program_item)
        selector.addClassView(MediaBucket::class.java, R.layout.recording_bucket_item)

        val task = RRAsyncHALContentTask<RecordingsMediaRVAdapter>(
                RecordingsMediaRVAdapter::class.java,
                this,
                selector,
                BucketListTransform(activity),
                3)
        task.setImageFetcher(recordingImageFetcher)
        task.setFilter(form)

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryLink)
    }

    /**
     * Opens RecordingsListActivity for a link and an optional title. With a null link no content
     * URI is added, and the title goes into a nested bundle under activity_settings_array rather
     * than as a top-level extra. It is started with RECORDING_DETAIL_REQUEST_ID so that a reported
     * removal reloads the recordings row.
     */
    fun createRecordingsIntentWithContentDataLink(resourceLink: Link?, title: String?) {
        val intent = Intent(activity, RecordingsListActivity::class.java)
        val extras = Bundle()
        resourceLink?.run {
            intent.putExtra(RecordingsListActivity.ARG_CONTENT_DATA_URI, this.href)
        }
        title?.run {
            extras.putString("activity_name", title)
        }
        intent.putExtra("activity_settings_array", extras)
        startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
    }

    /**
     * Request 3 comes from the movie and program detail screens: on RESULT_OK their returned
     * extras are copied into a VideoActivity intent, which is started in a new task. Request 4
     * with RESULT_RECORDING_REMOVED reloads the recordings row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                val intent = Intent(activity, VideoActivity::class.java)
                if (data != null) {
                    intent.putExtras(data)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        } else if (requestCode == RECORDING_DETAIL_REQUEST_ID && resultCode == RecordingsListActivity.RESULT_RECORDING_REMOVED) {
            loadRecordings()
        }
    }

    /**
     * The registration here is undone in onDetach; through it the holder calls
     * onCategoriesUpdated.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    /**
     * Decides by the type of the bucket's first top hit, so topHitList must hold at least one
     * item. Program or recording buckets open the recordings list titled with the bucket name. Any
     * other bucket opens SeriesActivity at its season link if present, and otherwise at its media
     * link.
     */
    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        if (mediaBucket.topHitList.get(0) is RecordingProgramMedia || mediaBucket.topHitList.get(0) is ProgramMedia) {
            this.createRecordingsIntentWithContentDataLink(mediaBucket.mediaLink, mediaBucket.name)
            return
        }
        val intent = Intent(activity, SeriesActivity::class.java)
        intent.action = Intent.ACTION_OPEN_DOCUMENT

        val link = if (mediaBucket.optionalSeasonMediaLink.isPresent) mediaBucket.optionalSeasonMediaLink.get() as Link else mediaBucket.mediaLink!!

        intent.putExtra("activity_base_url", link.href)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onCategoriesUpdated() {
        updateCategoryFilters()
    }

    /**
     * Converts the dimension resources to pixels and builds the three fetchers, which onCreateView
     * and the query results use later. Only the channel fetcher is set uniform.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)

        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        thumbnailHeight = resources.getDimensionPixelSize(R.dimen.image_thumbnail_height)
        recordingThumbnailSrcHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        recordingThumbnailSrcWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), channelImageWidth, channelImageHeight)
        channelImageFetcher?.setUniform(true)
        thumbnailImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), thumbnailWidth, thumbnailHeight)
        recordingImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), recordingThumbnailSrcWidth, recordingThumbnailSrcHeight)
    }

    /**
     * Inflates the layout and gives every recycler a horizontal layout manager. It then sets up
     * header clicks, the live TV and radio rows, category filters, the promo container and the
     * scroll fade.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_hlistmenu, container, false)
        // Ids missing from the inflated layout are skipped rather than causing a failure.
        val viewIds = intArrayOf(R.id.llMovies, R.id.llArchive, R.id.llRecordings, R.id.llPopularToday, R.id.llPopularThisWeek, R.id.moreMovies,
                R.id.moreArchive, R.id.llLiveTV, R.id.llRadio, R.id.llPopularAllTime, R.id.moreSeries)
        for (id in viewIds) {
            val view: View? = v.findViewById<View>(id)
            if (view != null) {
                view.setOnClickListener(this)
            } else {
                "View not found for id: $id"
            }
        }

        liveTvRecycler = v.findViewById<View>(R.id.hlist_live_tv) as RecyclerView?
        moviesRecycler = v.findViewById<View>(R.id.hlist_movies) as RecyclerView?
        archiveRecycler = v.findViewById<View>(R.id.hlist_archive) as RecyclerView?
        radioRecycler = v.findViewById<View>(R.id.hlist_radio) as RecyclerView?
        popularTodayRecycler = v.findViewById<View>(R.id.hlist_archive_popular_today) as RecyclerView?
        popularThisWeekRecycler = v.findViewById<View>(R.id.hlist_archive_popular_this_week) as RecyclerView?
        popularAllTimeRecycler = v.findViewById<View>(R.id.hlist_archive_popular_all_time) as RecyclerView?
        purchasedRecycler = v.findViewById<View>(R.id.hlist_movies_purchased) as RecyclerView?
        seriesRecycler = v.findViewById<View>(R.id.hlist_series) as RecyclerView?
        mostRecordedRecycler = v.findViewById<View>(R.id.hlist_popular_most_recorded) as RecyclerView?

        for (recycler in arrayOf(liveTvRecycler, moviesRecycler, radioRecycler, archiveRecycler, popularTodayRecycler,
                popularThisWeekRecycler, popularAllTimeRecycler, purchasedRecycler,
                seriesRecycler, mostRecordedRecycler)) {
            // Every recycler that exists gets its own horizontal LinearLayoutManager and a
            // HorizontalSpacer sized from horizontal_list_padding_left.
            if (recycler != null) {
                val llm = LinearLayoutManager(activity)
                llm.orientation = LinearLayoutManager.HORIZONTAL
                val decor = HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left))
                recycler.addItemDecoration(decor)
                recycler.layoutManager = llm
            }
        }
        // Live TV needs no query: its adapter is created here with the channel fetcher, and
        // onClick handles its item clicks through the view tag.
        channelAdapter = ChannelMediaRVAdapter(requireActivity(), R.layout.channel_item_top_poster, channelImageFetcher)
        channelAdapter?.setOnClickListener(this)
        liveTvRecycler?.adapter = channelAdapter
        liveTvRecycler?.visibility = View.VISIBLE

        // Radio taps go through a touch listener, not onClick. A tap on a channel with a playback
        // URI creates the shared player on first use and points it at that URI; taps before task 6
        // has set radioAdapter do nothing.
        radioRecycler?.addOnItemTouchListener(
                RecyclerItemClickListener(activity,
                        object : RecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                val channel = radioAdapter?.getItem(position) ?: return
                                if (channel.hasPlaybackUri()) {
                                    if (radioPlayer == null) {
                                        radioPlayer = PlayerHelper.createRadioPlayer(activity)
                                    }
                                    val playbackUri = channel.playbackUri
                                    if (playbackUri != null) {
                                        radioPlayer?.setVideoURI(Uri.parse(playbackUri.href))
                                    }
                                }
                            }
                        }))

        // rootView must be set before updateCategoryFilters and the promo lookup below, since both
        // search through it.
        this.rootView = v

        updateCategoryFilters()

        val promoView = rootView?.findViewById<View>(R.id.promo_container)
        promoView?.let {
            // With the recommended section disabled, the container is hidden and promoContainer
            // stays null, so task 7 adds no promo fragment.
            if (resources.getBoolean(R.bool.enable_recommended_section)) {
                it.visibility = View.VISIBLE
                promoContainer = it
            } else {
                it.visibility = View.GONE
            }
        }

        // fade the custom action bar while the list scrolls
        if (rootView!!.findViewById<View>(R.id.observableScrollView) != null) {
            // Assumes the host is a DataAccessActivity whenever the layout has the scroll view;
            // otherwise the cast throws.
            val hostActivity = this.activity as DataAccessActivity
            val actionBar = hostActivity.customActionBar
            actionBar?.setUpScrollFade(v, R.id.observableScrollView)
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        channelMediaHolder.unregisterCategorySetChangedListener(this)
    }

    /**
     * Opens a detail screen by media type, tested in this order. VOD goes to MovieDetailActivity
     * and program media to ProgramDetailActivity, both with request 3 so that a playback result
     * launches VideoActivity. Recordings use RECORDING_DETAIL_REQUEST_ID, and other media types
     * are ignored.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        if (media is VodMedia) {
            val intent = Intent(activity, MovieDetailActivity::class.java)
            intent.putExtra("media_item_id", position)
            intent.putExtra("media_item_link", media.resourceHref)
            // Activity result task
            startActivityForResult(intent, 3)
        } else if (media is RecordingProgramMedia) {
            val recordingProgramMedia = media as RecordingProgramMedia?
            val intent = Intent(activity, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, recordingProgramMedia!!.resourceHref)
            intent.putExtra("content_title", recordingProgramMedia.title)
            // We need reload data, so let's also use Activity result
            startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
        } else if (media is ProgramMedia) {
            val programMedia = media as ProgramMedia?
            val intent = Intent(activity, ProgramDetailActivity::class.java)
            intent.putExtra("media_resource", programMedia!!.resourceHref)
            intent.putExtra("stream_id", programMedia.channelId)
            // The program's start time in milliseconds is passed under program_index.
            intent.putExtra("program_index", programMedia.mStartTime.millis)
            startActivityForResult(intent, 3)
        }
    }

    /**
     * Stops the timer started in onStart.
     */
    override fun onStop() {
        super.onStop()
        channelAdapter?.stopSecTimer()
    }

    /**
     * Called from onCreateView and whenever categories change, and does nothing unless the
     * fragment is added. If the flag is on and the container exists, it replaces the container's
     * content with a new CategoryFilterFragment and shows it. Otherwise it hides the container
     * when present.
     */
    private fun updateCategoryFilters() {
        if (!isAdded) {
            return
        }
        try {
            val trackCategories = resources.getBoolean(R.bool.uses_channel_category_filters)

            val fragment: View? = rootView?.findViewById<View>(fi.lanrovia.alcom.R.id.channel_categories_container)

            if (fragment != null && trackCategories) {
                val catMenuFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, 0)
                // A failed commit is caught here, so the container is still made visible
                // afterwards. Other IllegalStateExceptions in this method are logged by the outer
                // catch.
                try {
                    childFragmentManager
                            .beginTransaction()
                            .replace(fragment.id, catMenuFragment)
                            .commitNowAllowingStateLoss()
                } catch (ise: IllegalStateException) {
                    ise.message
                }
                fragment.visibility = View.VISIBLE
            } else {
                fragment?.visibility = View.GONE
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "unable to set categories fragment", e)
        }

    }

    companion object {
        private val TAG = HListMenuFragment::class.java!!.getSimpleName()

        /**
         * Request code for the recordings list and recording detail, kept separate from 3, which
         * onActivityResult uses for movie and program detail results.
         */
        const val RECORDING_DETAIL_REQUEST_ID = 4
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance(): DataAccessFragment {
            return HListMenuFragment()
        }
    }

}
