/*
 * Fills a list widget with video-on-demand results grouped by series and ordered by popularity, in
 * the partial view. Because grouped answers hold buckets, it parses them with BucketListTransform
 * rather than the factory's list transform. The layout selector maps buckets and single VOD items
 * to separate layouts.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform

/**
 * The most popular series, one bucket per series.
 */
class SeriesListComponent : MediaListComponent<VodMediaRVAdapter>() {
    override val adapterClass = VodMediaRVAdapter::class.java

    override fun layoutSelector() = MediaLayoutSelector().addClassView(VodMedia::class.java, R.layout.media_item_with_plot)
            .addClassView(MediaBucket::class.java, R.layout.media_bucket_item)

    /**
     * Needs the activity, so transform() may be called only while the fragment is attached, as it
     * is in init.
     */
    override fun transform() = BucketListTransform(requireActivity())

    override fun filter(): MediaQueryFilter = MediaQueryFilter().addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            .addTerm(GroupingTerm.SERIES).addTerm(OrderTerm.POPULARITY).setView(MediaQueryFilter.MediaView.PARTIAL)
}
