/*
 * Shows channels grouped by category as Leanback browse rows, keeping only channels the injected
 * ChannelMediaHolder reports as playable on the device. Rows are built in onCreate and rebuilt
 * whenever the holder signals a category or channel change; the listeners are registered in
 * onCreate and removed in onDestroy. While the fragment is resumed, a handler redraws the items of
 * every row: the first tick comes two seconds after resume, then one every ten seconds, and
 * pausing cancels any pending tick.
 */
package fi.lanrovia.hbx.api.client.tv.view.category

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

class ChannelCategoryFragment : BrowseSupportFragment(), ChannelMediaHolder.CategorySetChangedListener, ChannelMediaHolder.ChannelSetChangedListener
{
    internal val channelMediaHolder: ChannelMediaHolder by inject()

    // Same object as the fragment's adapter from onCreate; populateRows replaces its contents
    // rather than installing a new adapter.
    private var rowsAdapter: ArrayObjectAdapter? = null

    private var backgroundManager: BackgroundManager? = null
    private var displayMetrics: DisplayMetrics? = null

    private var handler: UpdateHandler? = null

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager?.setThemeDrawableResourceId(R.drawable.tv_default_background)
        backgroundManager?.attach(activity?.window)

        displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        displayMetrics?.let { AndroidTvUtil.setBackground(activity, backgroundManager, null, it.widthPixels, it.heightPixels) }
    }

    // Periodically refreshes the row items while the fragment is resumed
    class UpdateHandler(fragment: ChannelCategoryFragment) : Handler()
    {
        /**
         * Held weakly, so queued messages do not keep the fragment reachable; once it is
         * collected, get returns null and the tick chain ends.
         */
        private val fragmentRef: WeakReference<ChannelCategoryFragment> = WeakReference(fragment)

        override fun handleMessage(message: Message)
        {
            val fragment = fragmentRef.get()
            when (message.what)
            {
                0  ->
                {
                    if (fragment != null && fragment.isResumed)
                    {
                        // Rebinds every item in place without changing data, e.g. a row with 5
                        // items gets notifyArrayItemRangeChanged(0, 5); rows that are not ListRow
                        // or lack an ArrayObjectAdapter are skipped.
                        fragment.rowsAdapter?.let { rowsAdapter ->
                            (0 until rowsAdapter.size()).mapNotNull { pos -> rowsAdapter[pos] as? ListRow }.mapNotNull { listRow -> listRow.adapter as? ArrayObjectAdapter }
                                    .forEach { listRowAdapter -> listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size()) }
                        }

                        // Rescheduled only while resumed, so the chain stops on its own after a
                        // pause; onResume starts it again.
                        fragment.handler?.sendEmptyMessageDelayed(0, 10000)
                    }
                }
            }
        }
    }

    private fun populateRows()
    {
        val channelMediaListPlayableOnDevice = channelMediaHolder.getChannelMediaListPlayableOnDevice()
        val channelCategoryList = channelMediaHolder.getChannelCategoryList()

        // toMap keys rows by category, so categories that are equal collapse into one row holding
        // the later filtered list; row order follows the category list.
        channelCategoryList.map { category -> Pair(category, category.channelMediaList.filter { pvrMedia -> channelMediaListPlayableOnDevice.contains(pvrMedia) }) }.toMap().map { pair ->
            val listRowAdapter = ArrayObjectAdapter(ChannelPresenter())
            listRowAdapter.addAll(0, pair.value)
            ListRow(HeaderItem(pair.key.name), listRowAdapter)
        }.apply {
            // Clearing first means each call replaces all rows instead of appending duplicates.
            rowsAdapter?.clear()
            rowsAdapter?.addAll(0, this)
        }
    }

    companion object
    {
        val TAG: String = ChannelCategoryFragment::class.java.simpleName

        const val KEY_TITLE = "title"
    }

    internal fun setProgressTimerRunning(run: Boolean)
    {
        handler?.let { handler ->
            if (run)
            {
                // Prevents a second parallel tick chain when resume happens while a tick is still
                // queued.
                if (!handler.hasMessages(0))
                    handler.sendEmptyMessageDelayed(0, 2000)
            }
            else
                handler.removeMessages(0)
        }
    }

    override fun onCategoriesUpdated()
    {
        populateRows()
    }

    override fun onChannelsUpdated()
    {
        populateRows()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Entrance transition runs only on a fresh create; it is started 500 ms later at the end
        // of this method.
        if (savedInstanceState == null)
            prepareEntranceTransition()

        isHeadersTransitionOnBackEnabled = false

        // Must exist before onResume, otherwise setProgressTimerRunning silently does nothing.
        handler = UpdateHandler(this)

        context?.let { setBrandColor(ContextCompat.getColor(it, R.color.tv_browse_header)) }

        title = arguments?.getString(KEY_TITLE)

        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        this.rowsAdapter = rowsAdapter
        adapter = rowsAdapter

        // Rows are filled once before the change listeners are registered, so the first display
        // does not wait for a change event.
        populateRows()

        channelMediaHolder.registerCategorySetChangedListener(this)
        channelMediaHolder.registerChannelSetChangedListener(this)

        onItemViewClickedListener = ClickListenerSelector.builder().addListener(ChannelMedia::class.java, ChannelMediaClickListener(this)).build()

        Handler().postDelayed({ startEntranceTransition() }, 500)
    }

    override fun onDestroy()
    {
        channelMediaHolder.unregisterCategorySetChangedListener(this)
        channelMediaHolder.unregisterChannelSetChangedListener(this)

        super.onDestroy()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onPause()
    {
        // Stopped before the base pause; the isResumed check in the handler also guards a tick
        // already being handled.
        setProgressTimerRunning(false)

        super.onPause()
    }

    override fun onResume()
    {
        super.onResume()

        setProgressTimerRunning(true)
    }

    override fun onStop()
    {
        // Pairs with the attach in onActivityCreated.
        backgroundManager?.release()
        super.onStop()
    }
}
