package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

/**
 * A long press on a media row starts a drag that carries the media's resource link as plain text;
 * while it lasts, the media's devices show over the screen as push targets (PushIntentFragment),
 * and the one it is dropped on takes it.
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
        FragmentManager fragments = context instanceof DataAccessActivity ? ((DataAccessActivity) context).getSupportFragmentManager() : null;
        PushIntentFragment targets = fragments != null && !fragments.isStateSaved() ? new PushIntentFragment() : null;
        if (targets != null) {
            targets.setMedia(media);
            fragments.beginTransaction().add(android.R.id.content, targets).commitNow();
            targets.requireView().setOnDragListener((target, event) -> {
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) fragments.beginTransaction().remove(targets).commitAllowingStateLoss();
                return true;
            });
        }
        ClipData data = ClipData.newPlainText(media.getName(), media.getResourceHref());
        boolean started = view.startDragAndDrop(data, new View.DragShadowBuilder(view), media, 0);
        if (!started && targets != null) {
            fragments.beginTransaction().remove(targets).commitAllowingStateLoss();
        }
        return started;
    }
}
