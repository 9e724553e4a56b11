/*
 * Shows the devices of a media item as drop targets, one row cell per device, capped at five.
 * Dragging onto a target is handled by IntentPushEventListener with that device's push link.
 * setMedia must be called before the view is created; without media or devices the view is made
 * invisible.
 */
package fi.lanrovia.hbx.api.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.listener.IntentPushEventListener
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class PushIntentFragment : Fragment() {

    companion object {
        private val TAG = PushIntentFragment::class.java.simpleName
    }

    private var media: Media? = null

    fun setMedia(media: Media) {
        this.media = media
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_push_intent, container, false)
        // Device target views are added to this container in list order.
        val drop_targets = view.findViewById<View>(R.id.drop_targets) as LinearLayout
        media?.also {
            view.visibility = View.VISIBLE

            // Show at most five devices as drop targets
            val devices = it
                    .deviceList
                    .take(5) as List<DeviceResource>

            // Each target has weight 1 and the weight sum equals the device count, so, for
            // example, three devices each get a third of the width.
            drop_targets.weightSum = devices.size.toFloat()
            for (item in devices) {
                val view = inflater.inflate(R.layout.device_drop_target, drop_targets, false)

                val tv_device_name = view.findViewById<View>(R.id.tv_device_name) as TextView
                tv_device_name.text = item.name
                // Requires the host activity to be a DataAccessActivity; otherwise the cast
                // throws.
                view.setOnDragListener(IntentPushEventListener(activity as DataAccessActivity, item.pushLink))

                val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1.0f)
                drop_targets.addView(view, layoutParams)
            }
        }
        // INVISIBLE, unlike GONE, keeps the fragment's space in the layout when there is nothing
        // to show.
        if (drop_targets.childCount == 0) {
            view.visibility = View.INVISIBLE
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
