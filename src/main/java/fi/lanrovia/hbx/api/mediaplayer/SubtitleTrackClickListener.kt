package fi.lanrovia.hbx.api.mediaplayer

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability

/**
 * Shows the subtitle track chosen in the subtitle dialog ("none" turns subtitles off), then closes the dialog.
 */
class SubtitleTrackClickListener(private val capability: SubtitleCapability,
                                 private val delegate: LanroviaPlaybackController.SubtitleDelegate,
                                 private val builder: AlertDialog.Builder) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        capability.setCurrentSubtitleTrack(capability.getAvailableSubtitleTracks()[which])
        dialog.dismiss()
    }
}
