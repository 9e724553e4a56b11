package fi.lanrovia.hbx.api.mediaplayer

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter

/**
 * A tap on a channel of the player's channel list opens that channel.
 */
class InitiateTouchListener(private val controller: LanroviaPlaybackController) : RecyclerView.OnItemTouchListener {
    private val tapDetector = GestureDetector(controller.activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (tapDetector.onTouchEvent(e)) {
            val child = rv.findChildViewUnder(e.x, e.y) ?: return false
            val holder = rv.getChildViewHolder(child) as? ChannelMediaRVAdapter.ChannelViewHolder
            holder?.channelMedia?.let { controller.openMedia(it) }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
