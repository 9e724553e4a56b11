/*
 * Fills a list widget with video-on-demand items, latest first, in the partial view. Each item is
 * drawn with the plot layout and parsed by the factory's VodMedia list transform.
 * MediaListComponent.init adds the component's category, provider and order settings on top of
 * this filter.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

/**
 * The newest movies.
 */
class MovieListComponent : MediaListComponent<VodMediaRVAdapter>() {
    override val adapterClass = VodMediaRVAdapter::class.java

    override fun layoutSelector() = MediaLayoutSelector().addClassView(VodMedia::class.java, R.layout.media_item_with_plot)

    override fun transform() = mHalResourceTransformFactory.getListTransformForClass(VodMedia::class.java)

    override fun filter(): MediaQueryFilter = MediaQueryFilter().addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            .addTerm(OrderTerm.LATEST).setView(MediaQueryFilter.MediaView.PARTIAL)
}
