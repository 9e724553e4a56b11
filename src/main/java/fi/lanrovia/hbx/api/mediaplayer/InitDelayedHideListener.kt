/*
 * Reacts to system UI visibility changes by syncing a controls layout, the controller's overlay
 * frame and the action bar with the new state. It then starts or stops the auto-hide and progress
 * timers to match.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.view.View
import android.widget.FrameLayout
import fi.lanrovia.hbx.api.client.util.SystemUiHider

class InitDelayedHideListener(private val layout: FrameLayout, private val controller: LanroviaPlaybackController) : SystemUiHider.OnVisibilityChangeListener {
    private var layoutHeight = 0
    private var animationDuration = 0
    override fun onVisibilityChange(visible: Boolean) {
        if (controller.overlayFrame != null) {
            controller.overlayFrame!!.visibility = if (visible) View.VISIBLE else View.GONE
            controller.overlayFrame!!.bringToFront()
        }
        // Bring layout to front
        layout.bringToFront()
        if (controller.showAnimations) {
            layoutHeight = layout.height
            // The short animation time is read from resources on the first animated change and
            // then cached in the field.
            if (animationDuration == 0) {
                animationDuration = controller.activity!!.resources.getInteger(android.R.integer.config_shortAnimTime)
            }
            // When hiding, the layout slides down by its own height, which is re-read on every
            // change; when showing, it returns to offset 0.
            layout.animate()
                    .translationY((if (visible) 0 else layoutHeight).toFloat())
                    .setDuration(animationDuration.toLong())
                    .start()
            controller.updateProgramInfo()
        } else {
            layout.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // The layout request is posted, so it runs on a later pass after the visibility or
        // translation change.
        layout.post { layout.requestLayout() }
        // Update the visibility of the ActionBar
        val actionBar = controller.actionBar
        if (actionBar != null) {
            if (visible) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
        // With autoHide on, showing schedules a hide after 3000 ms and hiding cancels any pending
        // one. With autoHide off, the hide timer is left alone.
        if (controller.autoHide && visible) {    // If the UI/controls are visible, start hide timer
            controller.scheduleHide(3000)
        } else if (controller.autoHide) {
            controller.cancelHide()
        }
        if (visible) controller.startProgressTimer() else controller.stopProgressTimer()
    }
}
