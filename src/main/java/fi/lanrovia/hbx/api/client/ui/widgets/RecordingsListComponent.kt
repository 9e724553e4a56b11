/*
 * Fills a list widget with recordings, latest first, in the full view. Every item uses the
 * recording layout and the factory's RecordingProgramMedia transform. MediaListComponent.init adds
 * the component's settings as further terms.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia

/**
 * The newest recordings.
 */
class RecordingsListComponent : MediaListComponent<RecordingsMediaRVAdapter>() {
    override val adapterClass = RecordingsMediaRVAdapter::class.java

    override fun layoutSelector() = MediaLayoutSelector(R.layout.recording_program_item)

    override fun transform() = mHalResourceTransformFactory.getListTransformForClass(RecordingProgramMedia::class.java)

    override fun filter(): MediaQueryFilter = MediaQueryFilter().addProfile(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.LATEST).setView(MediaQueryFilter.MediaView.FULL)
}
