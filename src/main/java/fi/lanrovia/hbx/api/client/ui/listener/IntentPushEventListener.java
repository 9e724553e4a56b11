/*
 * onDrag records the text of a dropped clip as the media href and then always hands the event to
 * the base class. onPush sends the last recorded href to pushLink. It sends nothing until a drop
 * has recorded an href, or when there is no push link.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.ClipData;
import android.content.Context;
import android.os.AsyncTask;
import android.view.DragEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.theoryinpractise.halbuilder.api.Link;

import org.json.JSONException;
import org.json.JSONObject;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

/**
 * A device's drop target: the media link dropped on it (PushGestureListener's drag) goes to the
 * device as a play-media push intent.
 */
public class IntentPushEventListener extends AbstractPushEventListener {
    private final Link pushLink;
    /**
     * This is not cleared after a push, so a later push without a new drop sends the same href
     * again.
     */
    private String mediaHref;

    public IntentPushEventListener(@NonNull DataAccessActivity activity, Link pushLink) {
        super(activity);
        this.pushLink = pushLink;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        ClipData clip = event.getClipData();
        // Only a drop whose first clip item has text changes the href. Other drag events leave it
        // as it is.
        if (event.getAction() == DragEvent.ACTION_DROP && clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
            mediaHref = clip.getItemAt(0).getText().toString();
        }
        return super.onDrag(view, event);
    }

    @Override
    public void onPush() {
        if (pushLink == null || mediaHref == null) {
            return;
        }
        try {
            AsyncHALContentTask task = new AsyncHALContentTask((Context) activity, R.id.async_task_push_to_device);
            // The body is {"content":"<href>","action":"play-media"}.
            task.setJsonData(new JSONObject().put("content", mediaHref).put("action", "play-media").toString());
            // Runs on the thread pool rather than the default serial executor, so it does not
            // queue behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushLink.getHref());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
