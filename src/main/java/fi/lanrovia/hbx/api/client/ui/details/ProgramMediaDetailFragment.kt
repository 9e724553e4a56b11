/*
 * The layout is inflated into mFragment before the base onCreateView runs. setViewData paints the
 * current programme and keeps this fragment registered with whichever channel holds that
 * programme. onProgramsUpdated swaps in the channel's fresh copy, matched by start time, and
 * repaints it on the UI thread. onDestroy drops the registration. Button visibility is worked out
 * from the clock only when setViewData runs, so a button does not change by itself when a
 * programme starts or ends.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia

/**
 * Detail page of one programme: image, title, airing time, description and its controls. Watch
 * (live, while the programme airs on a playable channel) and watch recording (a started programme
 * with a recording link) go to the host; record opens RecordingScheduleOptionsFragment and
 * remove opens RecordingRemoveOptionsFragment. A change to the channel's programmes shows the
 * programme again from the channel.
 */
class ProgramMediaDetailFragment : MediaDetailFragment(), ChannelMedia.ProgramSetChangedListener {

    /**
     * The channel this fragment is registered with. setViewData keeps it in step with the
     * programme's channel, so at most one registration is held.
     */
    private var channelMedia: ChannelMedia? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mFragment = inflater.inflate(R.layout.fragment_program_detail, container, false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        // Removes the registration made in setViewData, so the channel keeps no listener pointing
        // at a destroyed fragment.
        channelMedia?.unregisterProgramSetChangedListener(this)
        super.onDestroy()
    }

    override fun onProgramsUpdated(channel: ChannelMedia) {
        val program = mCurrentItem as? ProgramMedia ?: return
        // Moved to the UI thread because setViewData changes views. With no activity attached, the
        // update is dropped.
        activity?.runOnUiThread {
            // The programme is looked up by start time. If the channel has no programme starting
            // then, the old item stays and is simply repainted.
            channel.getProgram(program.mStartTime)?.let { mCurrentItem = it }
            // The view may be gone by the time the posted block runs.
            if (view != null) {
                setViewData()
            }
        }
    }

    override fun setViewData() {
        super.setViewData()
        val program = mCurrentItem as? ProgramMedia ?: return
        val ctx = context ?: return
        if (view == null) {
            return
        }

        // A programme whose channel is unknown gives null here. The old registration is still
        // dropped and the watch button stays hidden.
        val channel = channelMediaHolder.getChannelById(program.channelId)
        // Compared by identity, so re-registering happens only when the channel object itself
        // changes.
        if (channel !== channelMedia) {
            channelMedia?.unregisterProgramSetChangedListener(this)
            channelMedia = channel
            channel?.registerProgramSetChangedListener(this)
        }

        mFragment.findViewById<TextView>(R.id.media_title)?.text = program.title ?: program.name
        val timeFormat = DateFormatHelper.getTimeFormat(ctx)
        // Only the start carries a date. A programme that runs past midnight shows its stop time
        // without the next day's date.
        mFragment.findViewById<TextView>(R.id.media_time)?.text =
                "${DateFormatHelper.getDateString(ctx, program.mStartTime)} ${program.mStartTime.toString(timeFormat)} - ${program.mStopTime.toString(timeFormat)}"
        mFragment.findViewById<TextView>(R.id.media_description)?.text = program.description

        val logo = mFragment.findViewById<ImageView>(R.id.logo)
        // The secondary fetcher is preferred. With no fetcher, no logo view or no poster, the
        // image view is left as it was.
        val fetcher = mSecondaryImageFetcher ?: mImageFetcher
        if (logo != null && fetcher != null && program.posterHref != null) {
            fetcher.loadImage(program.posterHref, logo)
        }

        // Example: a 20:00–21:00 programme counts as airing at 20:30. At exactly 21:00 isAfterNow
        // is false, so it no longer counts.
        val airing = program.mStartTime.isBeforeNow && program.mStopTime.isAfterNow
        val channelPlayable = channel != null && (channel.hasPlaybackLink() || channel.hasPlaybackUri())
        show(R.id.button_watch, airing && channelPlayable)
        // This can show at the same time as live watch, while a recorded programme is still
        // airing.
        show(R.id.button_recording_watch, program.mStartTime.isBeforeNow && program.hasRecordingLink())
        show(R.id.button_record, program.recordForm != null || program.subscribeForm != null)
        show(R.id.button_remove, program is RecordingProgramMedia && program.hasFavoriteSubscriptions())
    }

    private fun show(id: Int, visible: Boolean) {
        // GONE rather than INVISIBLE, so hidden buttons take no space. An id missing from the
        // layout is ignored.
        mFragment.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        val program = mCurrentItem as? ProgramMedia
        // If the item is not a ProgramMedia, every click, record and remove included, goes to the
        // base class.
        when {
            program != null && v.id == R.id.button_record ->
                RecordingScheduleOptionsFragment.newInstance(program).show(parentFragmentManager, RecordingScheduleOptionsFragment.TAG)
            program != null && v.id == R.id.button_remove ->
                RecordingRemoveOptionsFragment.newInstance(program).show(parentFragmentManager, RecordingRemoveOptionsFragment.TAG)
            else -> super.onClick(v)
        }
    }
}
