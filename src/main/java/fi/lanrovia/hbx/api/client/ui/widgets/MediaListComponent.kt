/*
 * Each subclass supplies the adapter class, layouts, transform and base filter. onCreateView
 * builds the title and the horizontal row. init, which needs the view and image fetcher made in
 * onCreateView, builds a fresh filter, adds the component's settings as terms and runs one task.
 * The result becomes the row's adapter, with this fragment as its click listener; taps open VOD
 * details or start playback for other media.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.ListTransform
import fi.lanrovia.hbx.api.provider.HbxItem

/**
 * A list widget: the component's headline (or name) over a horizontal row filled by one media query, narrowed by
 * the component's selectedCategories, selectedProviders and order settings. A movie opens its
 * details; anything else plays.
 */
abstract class MediaListComponent<A> : ComponentFragmentBase(), RRRecyclerViewAdapter.OnItemClickListener
        where A : RRRecyclerViewAdapter, A : ReadableRepresentationAdapter {
    // Tags the list task's result in onAsyncHALContentTaskDone.
    companion object {
        const val LIST_TASK_ID = 1
    }

    private lateinit var recyclerView: RecyclerView
    private var imageFetcher: ImageFetcher? = null

    abstract val adapterClass: Class<A>
    abstract fun layoutSelector(): MediaLayoutSelector
    abstract fun transform(): ListTransform<*>
    abstract fun filter(): MediaQueryFilter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.component_media_list, container, false)
        // The headline setting wins; without it the component's name is used.
        mView.findViewById<TextView>(R.id.component_title)!!.text = mComponent?.getSettingsMap()?.get(HbxItem.KEY_HEADLINE) ?: mComponent?.getName(requireContext())
        recyclerView = mView.findViewById(R.id.component_list)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        val size = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        // Sized to the thumbnail width with a height of 0; init hands this fetcher to the task it
        // starts.
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireContext(), size, 0)
        return mView
    }

    override fun init() {
        // Each subclass's filter() returns a new filter, so a refresh through init does not stack
        // the setting terms twice.
        val filter = filter()
        mComponent?.getSettingsMap()?.let { settings ->
            settings[HbxItem.KEY_SELECTED_CATEGORIES]?.let {
                // Each present setting string goes through
                // collectionStringToArrayWithOptionalPrefix with its own prefix constant and is
                // spread into one term; a missing key adds no term.
                filter.addTerm(CategoryTerm.of(*HbxItem.collectionStringToArrayWithOptionalPrefix(it, HbxItem.PREFIX_CATEGORY)))
            }
            settings[HbxItem.KEY_SELECTED_PROVIDERS]?.let {
                filter.addTerm(ProviderTerm.of(*HbxItem.collectionStringToArrayWithOptionalPrefix(it, HbxItem.PREFIX_PROVIDER)))
            }
            settings[HbxItem.KEY_ORDER]?.let { filter.addTerm(OrderTerm.of(it)) }
        }
        val task = RRAsyncHALContentTask(adapterClass, this, layoutSelector(), transform(), LIST_TASK_ID)
        task.setImageFetcher(imageFetcher)
        task.setFilter(filter)
        // The query always goes to the media query URL from HttpClientHelper; the component
        // changes only the filter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
    }

    override fun onAsyncHALContentTaskDone(taskId: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        if (!super.onAsyncHALContentTaskDone(taskId, result, resultingRR)) return false
        // Every finished list task replaces the row's adapter, so a refresh swaps in the new list
        // rather than adding to it.
        if (taskId == LIST_TASK_ID && result is RRRecyclerViewAdapter) {
            result.setOnClickListener(this)
            recyclerView.adapter = result
        }
        return true
    }

    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // The tapped position is sent as the item id, next to the item's resource link.
        if (media is VodMedia) {
            startActivity(Intent(activity, MovieDetailActivity::class.java)
                    .putExtra("media_item_id", position)
                    .putExtra("media_item_link", media.resourceHref))
        } else {
            // Non-VOD media go to the playback starter, tagged with the playback-session task id.
            mPlaybackStarter.createPlaybackIntent(media, R.id.async_task_create_playback_session)
        }
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
    }
}
