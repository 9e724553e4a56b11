/*
 * Array adapter for audio track choice lists that shows each LocalizedAsset's title in the
 * standard text1 view of a row.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset

class LanguageAdapter(list: List<*>?, context: Context?, resource: Int, items: List<LocalizedAsset?>?, capability: AudioTrackCapability?, delegate: LanroviaPlaybackController.DefaultLanguageDelegate?, builder: AlertDialog.Builder?) : ArrayAdapter<LocalizedAsset?>(context!!, resource, items!!) {

    // Specialized sub-class for audio track selection dialogs
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Rows whose layout has no text1 TextView keep whatever the base adapter rendered. A null
        // item gets a null title.
        val itemText = view.findViewById<View>(android.R.id.text1) as? TextView
        if (itemText != null) {
            itemText.text = getItem(position)?.title
        }
        return view
    }
}
