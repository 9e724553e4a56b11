/*
 * The detail screen's fragment lives in android.R.id.content. Once data access is ready, initData
 * starts its loading, and the controls callback turns its buttons into playback requests. Only
 * recordings are acted on.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

/**
 * Details of one recording (extras RecordingDetailFragment.ARG_ITEM_URI and `content_title`) in a
 * RecordingDetailFragment. Watch plays the recording's channel live, watch recording plays the
 * recording; a removed recording closes the screen with result 2000.
 */
class RecordingDetailActivity : DataAccessActivity(), MediaDetailFragment.MediaDetailControlsCallbacks {

    private var detailFragment: RecordingDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the detail is shown as a dialog rather than a full activity, a touch outside the
        // window closes it. This is set before super.onCreate.
        if (!resources.getBoolean(R.bool.detail_dialog_as_full_activity)) {
            setFinishOnTouchOutside(true)
        }
        super.onCreate(savedInstanceState)

        // Read once and used both as a fragment argument and as the window title. When it is null,
        // the default title stays.
        val itemTitle = intent.getStringExtra(RecordingDetailFragment.ARG_ITEM_TITLE)
        // After recreation the fragment manager has already restored the fragment, so it is reused
        // rather than a second one being added.
        detailFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? RecordingDetailFragment
                ?: RecordingDetailFragment().also {
                    it.arguments = Bundle().apply {
                        putString(RecordingDetailFragment.ARG_ITEM_URI, intent.getStringExtra(RecordingDetailFragment.ARG_ITEM_URI))
                        putString(RecordingDetailFragment.ARG_ITEM_TITLE, itemTitle)
                    }
                    // commit is asynchronous, so the fragment may not yet be added when initData
                    // first runs.
                    supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commit()
                }
        if (itemTitle != null) {
            title = itemTitle
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun initData() {
        detailFragment?.let {
            // This is skipped until the fragment has its URI and is attached. If it is skipped,
            // init is not called here.
            if (it.itemUri != null && it.isAdded) {
                it.init()
            }
        }
    }

    override fun onMediaControlsClick(v: View, media: Media) {
        // Media that is not a recording is ignored.
        val recording = media as? RecordingProgramMedia ?: return
        when (v.id) {
            // The channel is looked up by the recording's channel id. If the channel is unknown,
            // nothing happens.
            R.id.button_watch -> channelMediaHolder.getChannelById(recording.channelId)?.let {
                playbackStarter.createPlaybackIntent(it)
            }
            R.id.button_recording_watch -> playbackStarter.createPlaybackIntent(recording, R.id.async_task_create_playback_session)
            R.id.button_add_channel -> Toast.makeText(this,
                    StringService.getText(this, R.string.error_channel_not_purchased), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up finishes the screen instead of navigating to a parent activity.
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the name is current whenever this screen comes back to the
        // front.
        currentScreenName = "Recording details"
    }
}
