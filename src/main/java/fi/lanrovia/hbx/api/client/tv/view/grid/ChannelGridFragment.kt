/*
 * Shows the injected ChannelMediaHolder's playable channels in a grid, using the full or filtered
 * list as set by the fragment arguments. Holder callbacks rebuild the adapter contents.
 * ProgressHandler rebinds every item two seconds after resume, then every ten seconds while the
 * fragment stays resumed. onPause removes the pending message and onResume starts the cycle again.
 * setUpdatesActive and the handler both lock on the fragment itself.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import java.lang.ref.WeakReference
import org.koin.android.ext.android.inject

class ChannelGridFragment : AbstractGridFragment(),
        ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.CategorySetChangedListener {

    val channelMediaHolder: ChannelMediaHolder by inject()
    private var progressHandler: ProgressHandler? = null
    private lateinit var channelAdapter: ArrayObjectAdapter
    private var filteredChannelList = false

    override fun onCategoriesUpdated() {
        // Only the filtered list is reloaded on category changes; the unfiltered grid keeps its
        // contents.
        if (filteredChannelList) {
            reloadChannels()
        }
    }

    override fun onChannelsUpdated() {
        reloadChannels()
    }

    private fun reloadChannels() {
        val channels: List<ChannelMedia> = if (filteredChannelList) {
            channelMediaHolder.getFilteredChannelMediaListPlayableOnDevice()
        } else {
            channelMediaHolder.getChannelMediaListPlayableOnDevice()
        }

        // Replaces the whole contents by clearing and then inserting at 0, so an empty list leaves
        // an empty grid.
        channelAdapter.clear()
        channelAdapter.addAll(0, channels)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressHandler = ProgressHandler(this)
        // Throws if the fragment was created without arguments; a missing key means the unfiltered
        // list.
        filteredChannelList = arguments!!.getBoolean(KEY_FILTERED_CHANNEL_LIST, false)
        channelAdapter = ArrayObjectAdapter(createPresenterSelector())
        // The adapter is filled before it is attached and before the listeners are registered, so
        // callbacks never see an uninitialized channelAdapter.
        reloadChannels()
        adapter = channelAdapter
        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerCategorySetChangedListener(this)

        // Starts the entrance transition half a second after creation.
        android.os.Handler().postDelayed({
            startEntranceTransition()
        }, 500)
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterCategorySetChangedListener(this)

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        setUpdatesActive(false)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        setUpdatesActive(true)
    }

    fun createPresenterSelector(): PresenterSelector {
        val presenterSelector = ClassPresenterSelector()
        presenterSelector.addClassPresenter(ChannelMedia::class.java, ChannelPresenter())
        return presenterSelector
    }

    @Synchronized
    private fun setUpdatesActive(
            active: Boolean) {
        if (active) {
            // The check stops repeated resumes from queueing a second refresh chain; the first
            // refresh runs 2000 ms after resume.
            if (!progressHandler!!.hasMessages(0)) {
                progressHandler!!.sendEmptyMessageDelayed(0, 2000)
            }
        } else {
            // Removing the pending message ends the chain, because each refresh schedules the next
            // one.
            progressHandler!!.removeMessages(0)
        }
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        return View.OnClickListener { }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; requireNotNull throws if
     * the fragment was collected before a message runs.
     */
    private class ProgressHandler internal constructor(fragment: ChannelGridFragment) : Handler() {
        private val fragmentRef: WeakReference<ChannelGridFragment> = WeakReference(fragment)

        override fun handleMessage(
                msg: Message) {
            val fragment = requireNotNull(fragmentRef.get())

            if (msg.what == 0) {
                synchronized(fragment) {
                    // A refresh that arrives after pause neither rebinds nor reschedules, so the
                    // chain stops until onResume.
                    if (fragment.isResumed) {
                        // Rebinds every item from 0 to size: with 40 channels the range is (0,
                        // 40). Presenters redraw each item without changing the list.
                        fragment.channelAdapter.notifyArrayItemRangeChanged(
                                0,
                                fragment.channelAdapter.size())
                        fragment.progressHandler?.sendEmptyMessageDelayed(0, 10000L)
                    }
                }
            }
        }
    }

    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(ChannelMedia::class.java, ChannelMediaClickListener(this))
                .build()
    }

    companion object {
        /**
         * Must equal GridActivity.KEY_FILTERED_CHANNEL_LIST, which supplies this argument.
         */
        const val KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList"
    }
}
