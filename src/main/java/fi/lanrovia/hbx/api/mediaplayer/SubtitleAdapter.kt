/*
 * Array adapter for subtitle track choice lists that labels each row with the track's title, using
 * a localized none label for the entry that turns subtitles off.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability

class SubtitleAdapter(list: List<*>?, context: Context, resource: Int, items: List<LocalizedAsset?>?,
                      capability: SubtitleCapability, delegate: LanroviaPlaybackController.DefaultSubtitleDelegate, builder: AlertDialog.Builder) : ArrayAdapter<LocalizedAsset?>(context, resource, items!!) {

    // Specialized sub-class for subtitle track selection dialogs
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Rows with a null item, or with no text1 TextView, keep the base adapter's rendering,
        // which uses the item's toString.
        val selected = getItem(position)
        if (selected != null) {
            val itemText = view.findViewById<View>(android.R.id.text1) as? TextView
            if (itemText != null) {
                // An id of -1 stands for "no subtitles"
                itemText.text = if (selected.id == -1) {
                    // The none label is fetched through StringService with the adapter's own
                    // context.
                    StringService.getText(context, R.string.movie_language_none)
                } else {
                    selected.title
                }
            }
        }
        return view
    }
}
