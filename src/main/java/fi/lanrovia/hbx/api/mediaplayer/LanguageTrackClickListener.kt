/*
 * Responds to a tap in a single-choice dialog by taking the row the user tapped, finding the audio
 * track at that same position in the capability's list, and making it the current track.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability

/**
 * Plays the audio track chosen in the language dialog, then closes the dialog.
 */
class LanguageTrackClickListener(private val capability: AudioTrackCapability,
                                 private val delegate: LanroviaPlaybackController.LanguageDelegate,
                                 private val builder: AlertDialog.Builder) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the tapped row's index, so the dialog's rows must be in the same order as
        // getAvailableAudioTracks; an index past the list's end throws.
        capability.setCurrentAudioTrack(capability.getAvailableAudioTracks()[which])
        dialog.dismiss()
    }
}
