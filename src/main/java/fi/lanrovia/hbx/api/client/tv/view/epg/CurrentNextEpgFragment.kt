/*
 * Lists the channels playable on this device in a one-column grid whose rows come from
 * GridRowPresenter, three programmes per row. The channel set comes from the injected
 * ChannelMediaHolder. It is read once in onCreate and re-read on each change notice while the
 * fragment is registered, and the registration is dropped in onDestroy.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg

import android.os.Bundle
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridPresenter
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener
import fi.lanrovia.hbx.api.client.tv.presenter.GridRowPresenter
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.koin.android.ext.android.inject

/**
 * Now/next guide: one row per playable channel with its current and upcoming programmes.
 */
class CurrentNextEpgFragment : VerticalGridSupportFragment(), ChannelMediaHolder.ChannelSetChangedListener {

    val channelMediaHolder: ChannelMediaHolder by inject()
    private val rowAdapter = ArrayObjectAdapter(GridRowPresenter(PROGRAMS_PER_ROW))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter was built with one presenter, so the selector returns it for any item, null
        // included.
        val presenter = rowAdapter.presenterSelector.getPresenter(null) as GridRowPresenter
        val clickListener = ProgramMediaClickListener(this)
        // Reads the programme from the clicked view's tag and wraps the view in a new holder for
        // ProgramMediaClickListener.
        presenter.setClickListener(View.OnClickListener { view ->
            clickListener.onClick(view.tag as ProgramMedia, Presenter.ViewHolder(view))
        })
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = 1 }
        adapter = rowAdapter
        onChannelsUpdated()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onChannelsUpdated() {
        // Passing no diff callback replaces the whole list.
        rowAdapter.setItems(channelMediaHolder.getChannelMediaListPlayableOnDevice(), null)
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        super.onDestroy()
    }

    companion object {
        const val PROGRAMS_PER_ROW = 3
    }
}
