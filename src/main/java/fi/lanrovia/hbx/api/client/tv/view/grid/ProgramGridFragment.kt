/*
 * Supplies presenters, page requests and click handlers for a program grid to the paginated grid
 * base class. Each page request either goes to the bucket link from the arguments, with page and
 * limit appended, or posts a media query filter to the query form link found by the base class.
 * BucketPageTransform decodes both kinds of response. Clicks on programs and buckets go to
 * separate listeners, and search opens SearchActivity with the current filter context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

/**
 * Paginated grid of programs. Pages come either from the bucket link
 * given in the arguments or from a media query built from the filter
 * context. Clicking a program opens its details, clicking a bucket
 * navigates into the bucket.
 */
class ProgramGridFragment : PaginatedGridFragment() {
    /**
     * ProgramPresenter uses its own size, while bucket and Dummy cards take the program card
     * dimensions so they line up in the grid.
     */
    override fun createPresenterSelector(): PresenterSelector {
        val gridItemWidth = resources.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val gridItemHeight = resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
        val builder = ClassPresenterSelector()
        builder.addClassPresenter(ProgramMedia::class.java, ProgramPresenter())
        builder.addClassPresenter(
            MediaBucket::class.java,
            MediaBucketPresenter(gridItemWidth, gridItemHeight)
        )
        builder.addClassPresenter(Dummy::class.java, DummyPresenter(gridItemWidth, gridItemHeight))
        return builder
    }

    /**
     * Builds the loader for one page; the caller supplies the page number, and the size comes from
     * pageSize.
     */
    override fun createQuery(page: Int): HalLoader {
        val builder: HalRequest.Builder
        val transform: BucketPageTransform
        if (bucketLink != null) {
            // For example, page 3 yields the bucket link with page=3 and limit=32 added to its
            // existing query parameters.
            val uri = Uri.parse(bucketLink)
                .buildUpon()
                .appendQueryParameter("page", page.toString())
                .appendQueryParameter("limit", pageSize.toString())
                .build()
            builder = HalRequest.builder<Any>().method(HalRequest.Method.GET).path(uri.toString())
            transform = BucketPageTransform(requireActivity())
        } else {
            // Requests title-grouped programs in partial view, one page of pageSize items.
            val query = MediaQueryFilter()
                .addTerm(MediaProfileTerm.PROGRAM)
                .addTerm(GroupingTerm.TITLE)
                .setView(MediaQueryFilter.MediaView.PARTIAL)
                .setLimit(pageSize)
                .setPage(page)
            val channels = filterContext.channels
            // With no selected channels no channel term is added, so results are not narrowed by
            // channel.
            if (!channels.isEmpty()) {
                query.addTerm(ChannelTerm.ofIds(filterContext.channels))
            }
            // Falls back to OLDEST when the filter context has no order.
            query.addTerm(if (filterContext.hasOrder()) OrderTerm.of(filterContext.order) else OrderTerm.OLDEST)
            // An interval is added only when both dates are set; a single date alone does not
            // filter.
            if (filterContext.beforeDate.isPresent && filterContext.afterDate.isPresent) {
                query.addTerm(
                    IntervalTerm.of(
                        filterContext.afterDate.get(),
                        filterContext.beforeDate.get()
                    )
                )
            }
            // The base class attaches the query fragment only after mediaQueryLink has been set.
            builder = HalRequest.builder<Any>().method(HalRequest.Method.POST).path(mediaQueryLink?.href).body(query)
            transform = BucketPageTransform(requireActivity())
        }
        return builder.transform(transform).build().toLoader(activity)
    }

    /**
     * Programs open through ProgramMediaClickListener; buckets open as program buckets that carry
     * the current filter context.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector
        = ClickListenerSelector.builder()
            .addListener(ProgramMedia::class.java, ProgramMediaClickListener(this))
            .addListener(
                MediaBucket::class.java,
                BucketClickListener(this, BucketClickListener.Type.PROGRAM, filterContext)
            )
            .build()
    override fun getOnSearchClickedListener(): View.OnClickListener
        = View.OnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            intent.putExtra("title", filterContext.title)
            // The filter context is sent as a one-element list under contexts, and its title under
            // title.
            intent.putExtra("contexts", ImmutableList.of(filterContext))
            startActivity(intent)
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
