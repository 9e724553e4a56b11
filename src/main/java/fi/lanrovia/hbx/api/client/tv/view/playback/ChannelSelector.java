package fi.lanrovia.hbx.api.client.tv.view.playback;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

/**
 * Something that lets the user pick a channel and tells its listeners.
 */
public interface ChannelSelector {
    interface Listener {
        void onChannelSelected(ChannelMedia channel);
    }

    boolean addChannelSelectionListener(Listener listener);

    boolean removeChannelSelectionListener(Listener listener);

    void setFocusedChannel(ChannelMedia channel);
}
