package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * The channels a guide shows: mode 1 catch-up channels, mode 2 re-TV channels, otherwise all;
 * limited to the checked category when the app uses category filters.
 */
fun getChannelList(holder: ChannelMediaHolder, context: Context, mode: Int): List<ChannelMedia> {
    val filtered = context.resources.getBoolean(R.bool.uses_channel_category_filters)
    return when (mode) {
        ChannelMediaHolder.MODE_CATCHUP -> if (filtered) holder.getFilteredChannelMediaListCatchup() else holder.getChannelMediaListCatchup()
        ChannelMediaHolder.MODE_RETV -> if (filtered) holder.getFilteredChannelMediaListReTV() else holder.getChannelMediaListReTV()
        else -> if (filtered) holder.getFilteredChannelMediaList() else holder.getChannelMediaList()
    }
}
