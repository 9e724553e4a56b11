/*
 * Leanback browse screen that shows one row of channels for each non-empty channel category and
 * passes channel clicks on to the registered ChannelSelector listeners. updateCategories rebuilds
 * the rows, both at creation and when the holder reports a channel-set change. refreshRows only
 * rebinds the existing items, on program changes and every 10 s while the fragment is resumed,
 * using a self-rescheduling RefreshHandler. categoryList keeps the same order as the adapter's
 * rows, which lets setFocusedChannel turn the all-channels category into a row index. The holder
 * listeners are registered in onCreate and removed in onDestroy.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.annotation.CallSuper
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet

@Suppress("Unused")
class ChannelCategorySelectorFragment : BrowseSupportFragment(),
    ChannelSelector,
    ChannelMediaHolder.ChannelSetChangedListener,
    ChannelMediaHolder.ProgramSetChangedListener {

    internal val channelMediaHolder by inject<ChannelMediaHolder>()

    /**
     * Duplicate listeners are ignored, and add/remove report whether the set changed; the set only
     * exists after onCreate.
     */
    private lateinit var listeners: MutableSet<ChannelSelector.Listener>
    private lateinit var categoryAdapter: ArrayObjectAdapter
    /**
     * Holds only the categories that got a row, in row order, so an index here is also a row index
     * in categoryAdapter.
     */
    private var categoryList: List<ChannelCategory>? = null
    private lateinit var handler: RefreshHandler

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = RefreshHandler(this)
        listeners = HashSet(5)

        title = StringService.getText(activity, R.string.menu_channels)
        headersState = HEADERS_DISABLED

        categoryAdapter = ArrayObjectAdapter(ListRowPresenter())
        // The rows are filled before the adapter is attached, so the first layout already has
        // content.
        updateCategories()
        adapter = categoryAdapter

        onItemViewClickedListener = ItemClickListener()

        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    @CallSuper
    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterProgramSetChangedListener(this)

        super.onDestroy()
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
    }

    @CallSuper
    override fun onPause() {
        // Pausing removes the queued refresh, and onResume schedules a fresh one.
        setPeriodicRefresh(false)

        super.onPause()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()

        setPeriodicRefresh(true)
    }

    override fun onChannelsUpdated() {
        updateCategories()
    }

    override fun onProgramsDeleted() {
        refreshRows()
    }

    override fun onProgramsUpdated() {
        refreshRows()
    }

    override fun addChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.add(listener)
    }

    override fun removeChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.remove(listener)
    }

    private fun onChannelSelected(channel: ChannelMedia) {
        listeners.forEach { listener -> listener.onChannelSelected(channel) }
    }

    /**
     * This locks on the fragment, the same lock RefreshHandler takes, and enabling it while a
     * message is pending keeps that one instead of queuing a second.
     */
    @Synchronized
    fun setPeriodicRefresh(enabled: Boolean) {
        when (enabled) {
            true -> when (handler.hasMessages(REFRESHER)) {
                false -> handler.sendEmptyMessageDelayed(REFRESHER, DEFAULT_CHANNEL_CATEGORY_REFRESH_INTERVAL)
                else -> {}
            }

            else -> handler.removeMessages(REFRESHER)
        }
    }

    fun updateCategories() {
        val categories = channelMediaHolder.getChannelCategoryList()
        val categoryBuilder = ImmutableList.builder<ChannelCategory>()

        val rows = ArrayList<ListRow>()

        // Empty categories are left out of both categoryList and the rows, which keeps them
        // aligned; for example, A(3 channels), B(0), C(2) gives A at row 0 and C at row 1.
        categories.forEach { category ->
            val channels = category.channelMediaList

            when {
                channels.isNotEmpty() -> {
                    categoryBuilder.add(category)

                    val itemAdapter = ArrayObjectAdapter(ChannelPresenter())
                    itemAdapter.addAll(0, category.channelMediaList)

                    rows.add(ListRow(HeaderItem(category.name), itemAdapter))
                }
            }
        }

        categoryList = categoryBuilder.build()

        // Every row object is replaced here, unlike refreshRows, which keeps the rows and only
        // rebinds them.
        categoryAdapter.clear()
        categoryAdapter.addAll(0, rows)
    }

    @Synchronized
    fun refreshRows() {
        val categoryCount = categoryAdapter.size()

        // Every item in every row is marked changed so presenters rebind with current program
        // data; the casts hold for the rows built by updateCategories.
        for (i in 0 until categoryCount) {
            val row = categoryAdapter[i] as ListRow
            val itemAdapter = row.adapter as ArrayObjectAdapter
            itemAdapter.notifyArrayItemRangeChanged(0, itemAdapter.size())
        }
    }

    override fun setFocusedChannel(channel: ChannelMedia) {
        // Only the all-channels row is searched, and nothing moves if that category has no row or
        // the channel is not in it.
        val allRowIdx = categoryList!!.indexOf(channelMediaHolder.allChannelsCategory)
        if (allRowIdx < 0)
            return

        val row = categoryAdapter[allRowIdx] as ListRow
        val itemAdapter = row.adapter as ArrayObjectAdapter

        val itemIdx = itemAdapter.indexOf(channel)
        if (itemIdx < 0)
            return

        // After the row is selected, the task selects the item inside it without smooth scrolling.
        val task = ListRowPresenter.SelectItemViewHolderTask(itemIdx)
        task.isSmoothScroll = false
        setSelectedPosition(allRowIdx, true, task)
    }

    //
    // RefreshHandler
    //
    private class RefreshHandler constructor(
            fragment: ChannelCategorySelectorFragment
    ) : Handler() {

        private val fragmentRef: WeakReference<ChannelCategorySelectorFragment> = WeakReference(fragment)

        /**
         * The refresh reschedules itself only while the fragment is resumed, so the chain stops
         * after a pause until onResume restarts it.
         */
        override fun handleMessage(message: Message) {
            val fragment = fragmentRef.get()

            when (message.what) {
                REFRESHER -> if (fragment != null) {
                    synchronized(fragment) {
                        if (fragment.isResumed) {
                            fragment.refreshRows()
                            fragment.handler.sendEmptyMessageDelayed(REFRESHER, DEFAULT_CHANNEL_CATEGORY_REFRESH_INTERVAL)
                        }
                    }
                }
            }
        }
    }

    //
    // ItemClickListener
    //
    private inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any, rowViewHolder: RowPresenter.ViewHolder?, row: Row) {
            row as Row

            // Clicks on items that are not channels are ignored.
            when (item) {
                is ChannelMedia -> onChannelSelected(item)
            }
        }
    }

    /**
     * If the rows fragment is not available, this does nothing.
     */
    override fun setSelectedPosition(rowPosition: Int, smooth: Boolean, rowHolderTask: Presenter.ViewHolderTask) {
        rowsSupportFragment?.setSelectedPosition(rowPosition, smooth, rowHolderTask)
    }

    companion object {
        private const val REFRESHER = 0
        /**
         * Ten seconds, in milliseconds.
         */
        private const val DEFAULT_CHANNEL_CATEGORY_REFRESH_INTERVAL = 10000L
    }
}
