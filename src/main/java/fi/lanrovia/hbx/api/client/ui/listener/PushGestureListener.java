package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.ClipData;
import android.content.Context;
import android.view.View;

import fi.lanrovia.hbx.api.hal.datastructures.Media;

/**
 * A long press on a media row starts a drag that carries the media's resource link as plain text;
 * a push target (AbstractPushEventListener) takes the drop.
 */
public class PushGestureListener implements View.OnLongClickListener {
    private final Context context;
    private final View view;
    private Media media;

    public PushGestureListener(Context context, View view, Media media) {
        this.context = context;
        this.view = view;
        this.media = media;
    }

    public void setMediaItem(Media media) {
        this.media = media;
    }

    @Override
    public boolean onLongClick(View v) {
        if (media == null || media.getResourceHref() == null) {
            return false;
        }
        ClipData data = ClipData.newPlainText(media.getName(), media.getResourceHref());
        return view.startDragAndDrop(data, new View.DragShadowBuilder(view), media, 0);
    }
}
