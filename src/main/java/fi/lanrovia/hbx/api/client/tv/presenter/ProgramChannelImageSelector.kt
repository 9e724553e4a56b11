/*
 * Chooses a program's image by finding the program's channel in the injected ChannelMediaHolder
 * and returning that channel's logo. The lookup tries the channel by id first, then falls back to
 * the first channel sharing the program's channel id. It prefers the large logo over the regular
 * one. The result is null for a null program, a missing channel, or a channel without any logo.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.widget.ImageView
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Selects the logo of the program's channel as the program image.
 */
class ProgramChannelImageSelector: ImageSelector<ProgramMedia>, KoinComponent {
    val channelMediaHolder: ChannelMediaHolder by inject()

    override fun apply(programMedia: ProgramMedia?): ImageSelector.ImageInfo? {
        if (programMedia == null) {
            return null
        }
        val channelId = programMedia.channelId

        var channel: ChannelMedia? = channelMediaHolder.getChannelById(channelId)

        // Fallback lookup: when no channel matches by id, the first channel in the list returned
        // for the program's channel id is used, and an empty list leaves the result null.
        if (channel == null) {
            val channelsByChannelId = channelMediaHolder.getChannelsByChannelId(programMedia.channelId);
            if (!channelsByChannelId.isEmpty()) {
                channel = channelsByChannelId[0]
            }
        }

        var retval: ImageSelector.ImageInfo? = null
        if (channel != null) {
            // listOfNotNull keeps the order, so the large logo wins whenever it is set and the
            // regular logo is used only when the large one is null.
            val info: String? = listOfNotNull(channel.channelLogoLargeUri, channel.channelLogoUri).firstOrNull()
            if (info != null) {
                // CENTER_INSIDE scales the logo down to fit inside the view without cropping.
                retval = ImageSelector.ImageInfo (
                    Uri.parse(info),
                    ImageView.ScaleType.CENTER_INSIDE
                );

            }
        }
        return retval
    }
}
