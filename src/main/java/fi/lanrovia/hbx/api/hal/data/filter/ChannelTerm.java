/*
 * Builds a channel term from ChannelMedia objects or from plain ids. Both end as one
 * space-separated value under the channel type.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Channels by datalist term ("ch-101") or by self href.
 */
public class ChannelTerm extends ValueTerm {
    private ChannelTerm(String channels) {
        super(MediaQueryFilter.CHANNEL, channels);
    }

    public static ChannelTerm ofChannels(Collection<ChannelMedia> channels) {
        List<String> terms = new ArrayList<>();
        // Each channel contributes its own term in iteration order. An empty collection gives an
        // empty value.
        for (ChannelMedia channel : channels) {
            terms.add(channel.getChannelTerm());
        }
        return new ChannelTerm(join(terms));
    }

    public static ChannelTerm ofIds(Collection<String> channelIds) {
        return new ChannelTerm(join(channelIds));
    }
}
