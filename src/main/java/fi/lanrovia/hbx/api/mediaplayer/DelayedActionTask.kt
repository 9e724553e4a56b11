/*
 * Runnable that performs one delayed action, picked by kind, on a LanroviaPlaybackController:
 * hiding the system UI, applying the accumulated seek offset, or refreshing the controls for the
 * current video mode.
 */
package fi.lanrovia.hbx.api.mediaplayer

// kind 0: hide the system UI, 1: apply the pending seek offset, 2: refresh program info or duration and seek bar
class DelayedActionTask(private val kind: Int, private val controller: LanroviaPlaybackController) : Runnable {
    companion object {
        const val HIDE = 0
        const val SEEK = 1
        const val UPDATE_CONTROLS = 2
    }

    override fun run() {
        when (kind) {
            HIDE -> if (!controller.activity!!.isFinishing) {
                if (controller.systemUiHider != null) {
                    controller.systemUiHider!!.hide()
                }
            }
            SEEK -> {
                if (!controller.activity!!.isFinishing) {
                    // The offset is relative, so it is added to the current position: offset 10000
                    // at position 5000 seeks to 15000. The offset is then reset and a hide
                    // rescheduled even when the activity is finishing.
                    controller.seek(controller.seekOffset + (controller.mMediaPlayer?.currentPosition ?: 0))
                }
                controller.seekOffset = 0
                controller.scheduleHide(3000)
            }
            UPDATE_CONTROLS -> when (controller.videoMode) {
                LanroviaPlaybackController.VideoMode.CHANNEL -> controller.updateProgramInfo()
                LanroviaPlaybackController.VideoMode.NPTV, LanroviaPlaybackController.VideoMode.VOD -> {
                    controller.updateDuration()
                    controller.updateSeekBar()
                }
                else -> {
                }
            }
            else -> throw NullPointerException()
        }
    }
}
