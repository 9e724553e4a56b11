/*
 * Fills a paginated grid with media categories. Each page is fetched by posting a category query
 * to the media query link, and clicks on categories go to MediaCategoryClickListener with this
 * grid's filter context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.MediaCategoryClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaCategoryPresenter
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

/**
 * Grid of media categories; a click opens the next level or the VOD grid of the category.
 */
class CategoryGridFragment : PaginatedGridFragment() {

    override fun createPresenterSelector(): PresenterSelector {
        val cardWidth = resources.getDimensionPixelSize(R.dimen.tv_media_category_card_width)
        val cardHeight = resources.getDimensionPixelSize(R.dimen.tv_media_category_card_height)
        // Dummy items get a DummyPresenter sized to the category card dimensions, and categories
        // get MediaCategoryPresenter.
        return ClassPresenterSelector()
            .addClassPresenter(Dummy::class.java, DummyPresenter(cardWidth, cardHeight))
            .addClassPresenter(MediaCategory::class.java, MediaCategoryPresenter())
    }

    override fun createQuery(page: Int): HalLoader {
        // Asks for the category profile only, page by page with pageSize items and the full view;
        // the page transform turns the response into a page of MediaCategory.
        val filter = MediaQueryFilter()
            .addProfile(MediaProfileTerm.CATEGORY)
            .setPage(page)
            .setLimit(pageSize)
            .setView(MediaQueryFilter.MediaView.FULL)
        // If mediaQueryLink is null, the request carries a null path.
        return HalRequest.builder<Any>()
            .method(HalRequest.Method.POST)
            .path(mediaQueryLink?.href)
            .body(filter)
            .transform(HalResourceTransformFactory(requireActivity()).getPageTransformForClass(MediaCategory::class.java))
            .build().toLoader(activity)
    }

    /**
     * Only MediaCategory items have a listener here.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector = ClickListenerSelector.builder()
        .addListener(MediaCategory::class.java, MediaCategoryClickListener(this, filterContext))
        .build()

    /**
     * The search button is given a listener that does nothing.
     */
    override fun getOnSearchClickedListener(): View.OnClickListener = View.OnClickListener { }
}
