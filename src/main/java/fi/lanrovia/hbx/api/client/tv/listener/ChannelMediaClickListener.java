/*
 * Starts PlaybackActivity in channel video mode for a clicked ChannelMedia, passing its channel id
 * as the stream id. Unlike the grid listeners, it adds FLAG_ACTIVITY_NEW_TASK and passes no
 * transition animation bundle.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

public class ChannelMediaClickListener extends AbstractClickListener {

    public ChannelMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull ChannelMedia item, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), PlaybackActivity.class);

        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
        intent.putExtra("stream_id", item.getChannelId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getFragment().startActivity(intent);
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // The cast means only ChannelMedia items may be routed to this listener; any other item
        // throws ClassCastException.
        onClick((ChannelMedia) item, itemViewHolder);
    }

}
