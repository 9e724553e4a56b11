package fi.lanrovia.hbx.api.client.ui.widgets

import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * The player's channel list; its host plays the channel picked there.
 */
class ChannelListFragment : Fragment() {
    interface ChannelListCallbacks {
        fun onChannelItemSelected(channelMedia: ChannelMedia)
    }
}
