/*
 * Fills a leanback details description for a recording with its title, a channel-and-start-time
 * subtitle and its description text. The channel title comes from the injected ChannelMediaHolder;
 * an unknown channel leaves only the date and time.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RecordingDescriptionPresenter(context: Context): AbstractDetailsDescriptionPresenter(), KoinComponent {

    private val channelMediaHolder by inject<ChannelMediaHolder>()

    /**
     * The constructor context is used only to get the time format, and a null context fails here.
     */
    private val context: Context = Preconditions.checkNotNull(context)

    override fun onBindDescription(vh: ViewHolder, item: Any) {
        // Throws ClassCastException for any item that is not a RecordingProgramMedia.
        val media = item as RecordingProgramMedia
        val channel = channelMediaHolder.getChannelById(media.channelId)
        val channelAndTime = StringBuilder()
                .append(if (channel != null) channel.title + " " else "")
                .append(DateFormatHelper.getDateFormat().print(media.mStartTime))
                .append(" ")
                .append(DateFormatHelper.getTimeFormat(context).print(media.mStartTime))
                .toString()

        vh.title.text = media.title
        vh.subtitle.text = channelAndTime
        vh.body.text = media.description
    }
}
