/*
 * Fills a list widget with channels in the full view, drawn in the square channel layout and
 * parsed by the factory's ChannelMedia list transform.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * The radio channels this device plays.
 */
class RadioListComponent : MediaListComponent<ChannelMediaRVAdapter>() {
    override val adapterClass = ChannelMediaRVAdapter::class.java

    override fun layoutSelector() = MediaLayoutSelector(R.layout.channel_item_square)

    override fun transform() = mHalResourceTransformFactory.getListTransformForClass(ChannelMedia::class.java)

    /**
     * Unlike the other widgets, this filter is narrowed by two string terms, each given a strength
     * argument, rather than by term objects.
     */
    override fun filter(): MediaQueryFilter = MediaQueryFilter().addProfile(MediaProfileTerm.CHANNEL)
            .setChannelTypeTerm("radio", "must").setPlayerTerm("__this__", "should").setView(MediaQueryFilter.MediaView.FULL)
}
