package fi.lanrovia.hbx.api.mediaplayer

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A touch on the player's channel list only postpones the controls' hide; the list's own click
 * listener opens the channel tapped.
 */
class InitiateTouchListener(private val controller: LanroviaPlaybackController) : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        controller.mDelayHideTouchListener.onTouch(rv, e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
