/*
 * Supplies the paging grid base with what it needs to list content providers: a presenter selector
 * for the item classes the grid can hold, a loader that fetches one page, and a click-listener
 * map. Each page is fetched by POSTing a media query filter to the base's media query link, and
 * the HAL transform turns the response into a page of MediaProvider items. Dummy items get a
 * fixed-size placeholder card.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.MediaProviderClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProviderPresenter
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.RatingTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

class ProviderGridFragment : PaginatedGridFragment()
{
    override fun createPresenterSelector(): PresenterSelector
    {
        val res = this.resources
        val cardWidth = res.getDimensionPixelSize(R.dimen.tv_provider_card_width)
        val cardHeight = res.getDimensionPixelSize(R.dimen.tv_provider_card_height)

        // ClassPresenterSelector picks the presenter by the item's class, so Dummy placeholders
        // are drawn at the provider card size read above, while providers use ProviderPresenter as
        // it is built.
        val presenterSelector = ClassPresenterSelector()
        presenterSelector.addClassPresenter(Dummy::class.java, DummyPresenter(cardWidth, cardHeight))
        presenterSelector.addClassPresenter(MediaProvider::class.java, ProviderPresenter())
        return presenterSelector
    }

    override fun createQuery(page: Int): HalLoader
    {
        // Asks for one page of pageSize items with the content-provider profile and the full view,
        // adding the explicit rating term with MUST logic.
        val filter = MediaQueryFilter()
                .addProfile(MediaProfileTerm.CONTENT_PROVIDER)
                .setPage(page)
                .setLimit(pageSize)
                .setView(MediaQueryFilter.MediaView.FULL)
                .addTerm(RatingTerm.EXPLICIT, Logic.MUST)

        // activity!! throws if the fragment is not attached, so a query can only be built while it
        // is attached.
        return HalRequest
                .builder<Any>()
                .method(HalRequest.Method.POST)
                .path(mediaQueryLink?.href)
                .body(filter)

                .transform(HalResourceTransformFactory(activity!!).getPageTransformForClass(MediaProvider::class.java))
                .build().toLoader(activity)
    }

    /**
     * Dummy has no entry here, so only MediaProvider cards get a click listener.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector = ClickListenerSelector.builder()
            .addListener(MediaProvider::class.java, MediaProviderClickListener(this))
            .build()

    override fun getOnSearchClickedListener(): View.OnClickListener
    {
        return View.OnClickListener { }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

}
