/*
 * Feeds the paging grid base with recordings: it picks presenters and click listeners for
 * recording programs, media buckets and placeholder cards, and builds a loader for each page. A
 * page comes either from a bucket link, fetched with GET, or from a POSTed media query filter
 * built from the filter context. Both paths parse the result with BucketPageTransform. The
 * fragment listens to the injected ChannelMediaHolder from onCreate to onDestroy and calls the
 * base's invalidate() when programs are deleted. The catch-up channel-logo setting steers both the
 * image order and the click listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

class RecordingGridFragment : PaginatedGridFragment(), ChannelMediaHolder.ProgramSetChangedListener
{
    // Koin resolves the holder lazily on first access, which comes at the latest in onCreate when
    // the listener is registered.
    private val channelMediaHolderLazy: Lazy<ChannelMediaHolder> = inject()

    val channelMediaHolder get() = channelMediaHolderLazy.value

    // True only for the CATCHUP channel type when the tv_catchup_uses_channel_logos flag is set;
    // any other channel type, including null, gives false.
    fun usesChannelLogos() = filterContext.channelType == FilterContext.ChannelType.CATCHUP &&
            resources.getBoolean(R.bool.tv_catchup_uses_channel_logos)

    /**
     * Create presenters for each entity type of the grid and return a selector backed by them.
     *
     * @return A new presenter selector.
     */
    override fun createPresenterSelector(): PresenterSelector
    {
        val res = this.resources
        val cardWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val cardHeight = res.getDimensionPixelSize(R.dimen.tv_program_card_height)

        // Create image selector.
        var imageSelector =
                when {
                    // Both branches hold the same two selectors in opposite order: channel image
                    // before media image when channel logos are used, media image first otherwise.
                    usesChannelLogos() -> OrderedImageSelector(listOf<ImageSelector<*>>(ProgramChannelImageSelector(), MediaImageSelector()))
                    else -> OrderedImageSelector(listOf<ImageSelector<*>>(MediaImageSelector(), ProgramChannelImageSelector()))
                }

        // Add presenters for each entity type that may appear.
        val presenterSelector = ClassPresenterSelector()
        // The program and bucket presenters share one image selector and so use the same image
        // order; the bucket and placeholder cards share the card size read above.
        presenterSelector.addClassPresenter(RecordingProgramMedia::class.java, ProgramPresenter(imageSelector))
        presenterSelector.addClassPresenter(MediaBucket::class.java, MediaBucketPresenter(cardWidth, cardHeight, imageSelector))
        presenterSelector.addClassPresenter(Dummy::class.java, DummyPresenter(cardWidth, cardHeight))
        return presenterSelector
    }

    /**
     * Create a loader with a query to download a single page of the grid.
     *
     * @param page Page to download.
     * @return Loader for the page.
     */
    override fun createQuery(page: Int): HalLoader
    {
        val requestBuilder: HalRequest.Builder
        val pageTransform: BucketPageTransform

        // A bucket link takes precedence over the filter context: when it is set, none of the
        // filter terms below are sent.
        if (bucketLink != null)
        {
            // Page and limit are appended to whatever query the link already has; e.g. page 2 with
            // pageSize 20 adds page=2&limit=20.
            val path = Uri.parse(bucketLink).buildUpon()
                    .appendQueryParameter("page", page.toString())
                    .appendQueryParameter("limit", pageSize.toString())
                    .build()

            requestBuilder = HalRequest.builder<Any>()
                    .method(HalRequest.Method.GET)
                    .path(path.toString())

            pageTransform = BucketPageTransform(activity!!)
        }
        else
        {
            // Missing bounds fall back to the epoch and to the start of tomorrow, so an open-ended
            // context reaches up to the end of today; e.g. at 15:30 the upper bound is the coming
            // midnight.
            val afterDate = filterContext.afterDate.or(DateTime(0))
            val beforeDate = filterContext.beforeDate.or(DateTime.now().plusDays(1).withTimeAtStartOfDay())

            val filter = MediaQueryFilter()
                    .addTerm(MediaProfileTerm.RECORDING)
                    .addTerm(GroupingTerm.TITLE)
                    .addTerm(IntervalTerm.of(afterDate, beforeDate))
                    .setView(MediaQueryFilter.MediaView.PARTIAL)
                    .setLimit(pageSize)
                    .setPage(page)

            if (filterContext.isFavoritesOnly)
                filter.addTerm(RecordSubscriptionTerm.FAVORITE)

            // Without an explicit order the query uses OrderTerm.LATEST.
            if (filterContext.hasOrder())
                filter.addTerm(OrderTerm.of(filterContext.order))
            else
                filter.addTerm(OrderTerm.LATEST)

            // Explicit channel ids win over channelType; with neither set, no channel term is
            // added and the filter does not limit by channel.
            when
            {
                // If channels are set in FilterContext, use them 'as is'.
                filterContext.channels.isNotEmpty() -> filter.addTerm(ChannelTerm.ofIds(filterContext.channels))

                // If channelType is set, apply channel filtering based on the type.
                filterContext.channelType != null ->
                    when (filterContext.channelType)
                    {
                        // An empty list from the holder adds no channel term, so in that case the
                        // filter does not limit by channel.
                        FilterContext.ChannelType.CATCHUP -> {
                            val channelCatchUpList = channelMediaHolder.getChannelMediaListCatchup()
                            if (channelCatchUpList.isNotEmpty()) filter.addTerm(ChannelTerm.ofChannels(channelCatchUpList))
                        }
                        FilterContext.ChannelType.RETV -> {
                            val channelCatchUpList = channelMediaHolder.getChannelMediaListReTV()
                            if (channelCatchUpList.isNotEmpty()) filter.addTerm(ChannelTerm.ofChannels(channelCatchUpList))
                        }
                        else -> {}
                    }
            }

            requestBuilder = HalRequest.builder<Any>()
                    .method(HalRequest.Method.POST)
                    .path(mediaQueryLink?.href)
                    .body(filter)

            pageTransform = BucketPageTransform(activity!!)
        }

        // Both branches end with the same transform, so a bucket-link page and a filter-query page
        // are parsed the same way.
        return requestBuilder.transform(pageTransform)
                .build()
                .toLoader(activity)
    }

    override fun getItemClickListenerSelector(): ClickListenerSelector
    {
        return ClickListenerSelector.builder()
                .addListener(RecordingProgramMedia::class.java, RecordingMediaClickListener(this, usesChannelLogos()))
                .addListener(MediaBucket::class.java, BucketClickListener(this, BucketClickListener.Type.RECORDING, filterContext))
                .build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener
    {
        return object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // Pass the title and filter context of this grid on to the search activity.
                val target = Intent(activity, SearchActivity::class.java)
                target.putExtra("title", filterContext.title)
                // The filter context goes in as a one-element list under "contexts", next to the
                // grid title.
                target.putExtra("contexts", ImmutableList.of(filterContext))
                startActivity(target)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate and paired with the unregister in onDestroy, so the
        // holder calls back only between these two points.
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    override fun onDestroy()
    {
        // Unregistering before super.onDestroy keeps holder callbacks from reaching the fragment
        // while it is torn down.
        channelMediaHolder.unregisterProgramSetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onProgramsUpdated()
    {
        // Do nothing.
    }

    override fun onProgramsDeleted()
    {
        // Only deletions reach the base's invalidate(); updates to the program set leave the grid
        // as it is.
        invalidate()
    }

    companion object
    {
        val TAG: String = RecordingGridFragment::class.java.simpleName
    }

}
