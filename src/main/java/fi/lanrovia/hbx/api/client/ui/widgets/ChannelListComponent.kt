/*
 * Shows a horizontal row of channel posters, where tapping the header opens the EPG activity and
 * tapping a channel starts its playback. The adapter and its image fetcher are made in onCreate
 * and outlive the view, which onCreateView builds and onDestroyView releases. The adapter's timer
 * runs only between onStart and onStop. When the category filter resource is on, a
 * CategoryFilterFragment is placed in a child container, and it is placed again each time the
 * holder reports a category change.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder

class ChannelListComponent : ComponentFragmentBase(),
        View.OnClickListener,
        ChannelMediaHolder.CategorySetChangedListener {

    var channelMediaAdapter: ChannelMediaRVAdapter? = null

    var recyclerView: RecyclerView? = null

    private var imageFetcher: ImageFetcher? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    override fun onCategoriesUpdated() {
        updateCategoriesFragment()
    }

    /**
     * Only the header has its own id. Every other click is resolved through the view's tag, which
     * must be a ChannelViewHolder with a non-null channelMedia before any playback intent is made.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.ll_component_header_container) {
            startActivity(Intent(activity, TabloidEpgActivity::class.java))
        } else {
            val holder = v.tag
            if (holder is ChannelMediaRVAdapter.ChannelViewHolder) {
                holder.channelMedia?.let { mPlaybackStarter.createPlaybackIntent(it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fetcher is sized to the channel image dimensions so that its images match the poster
        // size.
        val imageWidthPX = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val imageHeightPX = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), imageWidthPX, imageHeightPX)
        imageFetcher?.setUniform(true)

        channelMediaAdapter = ChannelMediaRVAdapter(requireActivity(), R.layout.channel_item_top_poster, imageFetcher)
        channelMediaAdapter?.setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mView = inflater.inflate(R.layout.component_channel_list, container, false)

        // This runs before recyclerView's other calls, so the optional chains here only guard
        // against a layout without channel_list.
        recyclerView = mView.findViewById(fi.lanrovia.alcom.R.id.channel_list)
        recyclerView?.adapter = channelMediaAdapter
        recyclerView?.visibility = View.VISIBLE
        mView.findViewById<View>(R.id.ll_component_header_container)!!.setOnClickListener(this)

        val llm = LinearLayoutManager(activity)
        llm.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView?.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        recyclerView?.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
        recyclerView?.layoutManager = llm

        // The category fragment is first placed here, since the container exists only once mView
        // is inflated.
        updateCategoriesFragment()

        return mView
    }

    override fun onDestroyView() {
        // Clearing the adapter unhooks the view tree from channelMediaAdapter, which lives as long
        // as the fragment and is reused by the next onCreateView.
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        channelMediaHolder.unregisterCategorySetChangedListener(this)
    }

    override fun onStart() {
        super.onStart()
        channelMediaAdapter?.startSecTimer()
    }

    override fun onStop() {
        super.onStop()
        channelMediaAdapter?.stopSecTimer()
    }

    /**
     * Each call commits a brand-new CategoryFilterFragment, which has horizontal layout, all
     * categories and the default mode, in place of the old one. If the layout has no
     * channel_categories_container, nothing happens.
     */
    private fun updateCategoriesFragment() {
        if (!isAdded) {
            return
        }
        try {
            val usesChannelCategoryFilters = resources.getBoolean(R.bool.uses_channel_category_filters)
            mView.findViewById<View>(fi.lanrovia.alcom.R.id.channel_categories_container)?.let {
                when (usesChannelCategoryFilters) {
                    true -> {
                        val newCategoryFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false)
                        try {
                            childFragmentManager.beginTransaction()
                                    .replace(it.id, newCategoryFragment)
                                    .commit()
                        } catch (e: IllegalStateException) {
                            Log.w(TAG, "unable to commit categories fragment", e)
                        }
                        it.visibility = View.VISIBLE
                    }
                    false -> {
                        it.visibility = View.GONE
                    }
                }
            }
        } catch (e: IllegalStateException){
            Log.w(TAG, "unable to set categories fragment", e)
        }
    }

    companion object {
        val TAG = ChannelListComponent::class.java.simpleName
    }
}
