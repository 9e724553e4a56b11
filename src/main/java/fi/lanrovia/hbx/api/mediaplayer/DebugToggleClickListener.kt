/*
 * Click handler that toggles the controller's media player debug mode and shows the returned text
 * on the button.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.view.View
import android.widget.Button

class DebugToggleClickListener(private val button: Button, private val controller: LanroviaPlaybackController) : View.OnClickListener {
    override fun onClick(v: View) {
        button.text = controller.mMediaPlayer?.toggleDebug()
    }
}
