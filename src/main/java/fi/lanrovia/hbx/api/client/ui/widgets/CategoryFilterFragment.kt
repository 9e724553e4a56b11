/*
 * Shows the channel categories as a horizontal row or a grid of check boxes, taken from the shared
 * ChannelMediaHolder. newInstance packs the layout choice and the list filter into arguments, and
 * onCreate reads them back. onCreateView builds the RecyclerView, and onStart fills it through
 * updateAdapter and then scrolls to the first checked category. Between onAttach and onDetach the
 * fragment listens to the holder and rebuilds or redraws the list when channels or categories
 * change.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelCategoryRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory

import org.koin.android.ext.android.inject

class CategoryFilterFragment: Fragment(),
        ChannelMediaHolder.CategorySetChangedListener,
        ChannelMediaHolder.ChannelSetChangedListener {

    internal val channelMediaHolder: ChannelMediaHolder by inject()

    internal lateinit var channelCategoryAdapter: ChannelCategoryRVAdapter
    internal lateinit var mRecyclerView: RecyclerView
    var linearLayoutManager: LinearLayoutManager? = null

    var mUseGridLayoutManager = false
    var itemLayout: Int = 0

    private var containsOnlySelectedCategories = false

    private var filterEmptyAndNonCatchup = false
    private var filterEmptyAndNonRetv = false

    companion object {
        /**
         * The mode only sets a flag when it equals MODE_CATCHUP or MODE_RETV, so any other value
         * leaves both filters off. Either way the list falls back to the filter-empty category
         * list.
         */
        fun newInstance(useGridLayoutManager: Boolean,
                        itemLayout: Int,
                        onlySelectedCategories: Boolean,
                        mode: Int = 0): CategoryFilterFragment {

            val fragment: CategoryFilterFragment = CategoryFilterFragment()
            val bundle = Bundle()
            bundle.putBoolean("use_grid_layout_manager", useGridLayoutManager)
            bundle.putInt("item_layout", itemLayout)
            bundle.putBoolean("contains_only_selected_categories", onlySelectedCategories)
            if (mode == ChannelMediaHolder.MODE_CATCHUP) { bundle.putBoolean("filter_empty_and_non_catchup", true) }
            if (mode == ChannelMediaHolder.MODE_RETV) { bundle.putBoolean("filter_empty_and_non_retv", true) }
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * The arguments are required, so a fragment created without newInstance, or re-created without
     * its bundle, fails here with IllegalStateException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mUseGridLayoutManager = it.getBoolean("use_grid_layout_manager")
            mUseGridLayoutManager = mUseGridLayoutManager
            itemLayout = it.getInt("item_layout")
            containsOnlySelectedCategories = it.getBoolean("contains_only_selected_categories")
            filterEmptyAndNonCatchup = it.getBoolean("filter_empty_and_non_catchup")
            filterEmptyAndNonRetv = it.getBoolean("filter_empty_and_non_retv")
        } ?: throw IllegalStateException("Fragment should be initialized through the newInstance method")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // itemLayout must inflate to a RecyclerView at its root, or this cast throws
        // ClassCastException.
        val view = inflater.inflate(itemLayout, container, false) as RecyclerView
        mRecyclerView = view
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        mRecyclerView.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
        // GridLayoutManager extends LinearLayoutManager, so the one field can hold either, and
        // scrollToCheckedCategory can use it without knowing which it is.
        linearLayoutManager = if (mUseGridLayoutManager)
            GridLayoutManager(activity, resources.getInteger(R.integer.tabloid_columns))
        else
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.layoutManager = linearLayoutManager
        return mRecyclerView
    }

    /**
     * This does nothing unless the uses_channel_category_filters resource is true. Each call
     * builds a fresh adapter over the current categoryList(). Passing swap as true to swapAdapter
     * recycles the old adapter's views rather than keeping them for reuse.
     */
    internal fun updateAdapter(swap: Boolean) {
        if (resources.getBoolean(R.bool.uses_channel_category_filters) ) {
            channelCategoryAdapter = ChannelCategoryRVAdapter(requireActivity())
            channelCategoryAdapter.initAdapter(MediaLayoutSelector().addClassView(ChannelCategory::class.java, R.layout.channel_category_check_box), null)
            channelCategoryAdapter.setCategoryList(categoryList())
            mRecyclerView.swapAdapter(channelCategoryAdapter, swap)
            // A list of zero or one category offers nothing to choose from, so it is hidden. For
            // example, one category sets GONE and two set VISIBLE.
            if(1 >= channelCategoryAdapter.itemCount){
                mRecyclerView.visibility = View.GONE
            } else {
                mRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The flags are checked in this order, so the selected-only flag wins even when a catch-up or
     * RETV mode was also requested.
     */
    private fun categoryList() =
        when {
            containsOnlySelectedCategories -> {
                channelMediaHolder.getCheckedChannelCategoriesList()
            }
            filterEmptyAndNonCatchup -> {
                channelMediaHolder.getChannelCategoryContainingCatchupChannels()
            }
            filterEmptyAndNonRetv -> {
                channelMediaHolder.getChannelCategoryContainingRetvChannels()
            }
            else -> {
                channelMediaHolder.getChannelCategoryListFilterEmpty()
            }
        }

    fun notifyDataSetChanged(){
        channelCategoryAdapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    override fun onCategoriesUpdated() {
        // Rebuilds only when the adapter's count differs from the full category list size; a
        // fragment already detached (the holder's set is iterated weakly) is skipped.
        if (isAdded && channelCategoryAdapter.itemCount != channelMediaHolder.getChannelCategoryList().size) {
            updateAdapter(true)
        }
    }

    override fun onChannelsUpdated() {
        // The only-selected list is rebuilt on every channel update. Other lists rebuild when their
        // categories change and otherwise just redraw their rows.
        if (!::channelCategoryAdapter.isInitialized || !::mRecyclerView.isInitialized) {
            return
        }
        if (!containsOnlySelectedCategories) {
            // The displayed items are compared element by element with a freshly built list. For
            // example, the same categories in a different order still count as a change and force
            // a rebuild.
            if ((0 until channelCategoryAdapter.itemCount).map { channelCategoryAdapter.getItem(it) } != categoryList()) {
                updateAdapter(true)
            } else {
                channelCategoryAdapter.notifyDataSetChanged()
            }
        } else {
            updateAdapter(true)
        }
        // This scroll also runs after a plain redraw, so a checked category that changed moves
        // into view.
        scrollToCheckedCategory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This removes exactly the two listeners added in onAttach, so the holder no longer calls back
     * into a detached fragment.
     */
    override fun onDetach() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterCategorySetChangedListener(this)
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * The adapter is built and attached before super.onStart, without recycling because nothing is
     * shown yet, and the scroll runs after it.
     */
    override fun onStart() {
        updateAdapter(false)
        super.onStart()
        scrollToCheckedCategory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.containsKey("activated_position")
    }

    /**
     * This only replaces the field and does not attach the adapter to mRecyclerView. The next
     * updateAdapter call overwrites it with a new adapter.
     */
    fun setContentAdapter(halContent: ChannelCategoryRVAdapter, swap: Boolean) {
        channelCategoryAdapter = halContent
    }

    /**
     * The search is linear and stops at the first item found in the checked set, so only the
     * earliest checked category is scrolled to. It needs onCreateView to have set
     * linearLayoutManager, or the !! throws.
     */
    fun scrollToCheckedCategory() {
        val size = channelCategoryAdapter.itemCount
        var i = 0
        while (i < size) {
            val channelCategory: ChannelCategory? = channelCategoryAdapter.getItem(i)
            if (channelMediaHolder.getCheckedChannelCategorySet().contains(channelCategory)) {
                val lm: LinearLayoutManager = linearLayoutManager!!
                lm.scrollToPosition(i)
                break
            }
            i++
        }
    }
}
