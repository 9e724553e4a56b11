/*
 * Builds the paged media request for a TV grid and sets up presenters and click handlers for its
 * items. createQuery makes one of two requests: a GET on the bucket link with page and limit
 * parameters, or a POST of a media filter built from the current filter context to the media query
 * link. Both results pass through BucketPageTransform and become a loader bound to the activity.
 * The presenter selector and the click-listener selector both choose by item class. The search
 * button opens SearchActivity with the current filter context.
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
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

class VodGridFragment : PaginatedGridFragment() {

  companion object {
    val TAG: String = VodGridFragment::class.java.simpleName
  }

  override fun createQuery(page: Int): HalLoader {
    val request: HalRequest.Builder
    val transform: BucketPageTransform

    if (bucketLink != null) {

      // buildUpon keeps the link's own path and query and appends to them, so a link with no
      // query, at page 2 with a page size of 20, ends in ?page=2&limit=20.
      var builder = Uri.parse(bucketLink).buildUpon().appendQueryParameter("page", page.toString())
      builder = builder.appendQueryParameter("limit", pageSize.toString())

      request = HalRequest.builder<Any>()
        .method(HalRequest.Method.GET)
        .path(builder.build().toString())
      // activity!! throws if the fragment is not attached when the query is built.
      transform = BucketPageTransform(activity!!)

    } else {

      // Base filter: video-on-demand media grouped by series, in the partial view, paged by the
      // same page and pageSize as the bucket branch.
      val query = MediaQueryFilter()
        .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
        .addTerm(GroupingTerm.SERIES)
        .setView(MediaQueryFilter.MediaView.PARTIAL)
        .setLimit(pageSize)
        .setPage(page)


      val filterCtx = filterContext

      // Provider and category terms are added only when the context has values for them, each with
      // Logic.SHOULD.
      if (filterCtx.hasProviders()) query.addTerm(
        ProviderTerm.of(filterCtx.providers),
        Logic.SHOULD
      )
      if (filterCtx.hasCategories()) query.addTerm(
        CategoryTerm.of(filterCtx.categories),
        Logic.SHOULD
      )

      // An order term is always added, and OrderTerm.LATEST is used when the context gives no
      // order.
      query.addTerm(
        if (filterCtx.hasOrder()) OrderTerm.of(filterCtx.order) else OrderTerm.LATEST
      )

      // The purchased-only flag adds an access term instead of narrowing the provider or category
      // terms.
      if (filterCtx.isPurchasedOnly) query.addTerm(AccessTerm.VOD, Logic.SHOULD)

      request = HalRequest.builder<Any>().method(HalRequest.Method.POST).path(mediaQueryLink?.href)
        .body(query)
      transform = BucketPageTransform(activity!!)

    }


    // Both branches share this step, so the transform and the loader's binding to the activity are
    // the same whichever request was chosen.
    return request.transform(transform).build().toLoader(activity)

  }

  override fun getOnSearchClickedListener(): View.OnClickListener {
    return object : View.OnClickListener {
      override fun onClick(view: View?) {
        val intent = Intent(activity, SearchActivity::class.java)
        intent.putExtra("title", this@VodGridFragment.filterContext.title)
        // The single filter context is passed as a one-element immutable list under "contexts",
        // with its title sent separately.
        intent.putExtra("contexts", ImmutableList.of(this@VodGridFragment.filterContext))
        startActivity(intent)
      }
    }
  }

  /**
   * Both listeners receive this fragment; the bucket listener also gets the VOD type and the
   * filter context as it is when the selector is built.
   */
  override fun getItemClickListenerSelector(): ClickListenerSelector = ClickListenerSelector
    .builder()
    .addListener(VodMedia::class.java, VodMediaClickListener(this))
    .addListener(MediaBucket::class.java, BucketClickListener(this, BucketClickListener.Type.VOD, filterContext))
    .build()

  override fun createPresenterSelector(): PresenterSelector {

    val res = resources
    // Bucket cards and Dummy cards share these two dimension resources, while VodPresenter is
    // built without sizes.
    val gridItemWidth = res.getDimensionPixelSize(R.dimen.tv_vod_card_width)
    val gridItemHeight = res.getDimensionPixelSize(R.dimen.tv_vod_card_height)

    return ClassPresenterSelector()
      .addClassPresenter(MediaBucket::class.java, MediaBucketPresenter(gridItemWidth, gridItemHeight))
      .addClassPresenter(VodMedia::class.java, VodPresenter())
      .addClassPresenter(Dummy::class.java, DummyPresenter(gridItemWidth, gridItemHeight))
  }

}
