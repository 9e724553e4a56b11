/*
 * Fills a list widget with programme items in the full view, every item in one horizontal
 * programme layout and parsed by the factory's ProgramMedia list transform.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

/**
 * The programmes on now.
 */
class ProgramListFragment : MediaListComponent<ProgramMediaRVAdapter>() {
    override val adapterClass = ProgramMediaRVAdapter::class.java

    override fun layoutSelector() = MediaLayoutSelector(R.layout.program_hlist_item)

    override fun transform() = mHalResourceTransformFactory.getListTransformForClass(ProgramMedia::class.java)

    /**
     * OngoingTerm.now() is evaluated each time init calls filter(), so every refresh asks for what
     * is on at that moment.
     */
    override fun filter(): MediaQueryFilter = MediaQueryFilter().addProfile(MediaProfileTerm.PROGRAM)
            .addTerm(OngoingTerm.now()).setView(MediaQueryFilter.MediaView.FULL)
}
