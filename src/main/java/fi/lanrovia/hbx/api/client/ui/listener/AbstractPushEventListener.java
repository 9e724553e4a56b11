/*
 * Handles drags onto a drop target and pushes the dropped item. At drag start it accepts only
 * plain-text clips and makes the action bar solid, restoring it when the drag ends. Enter and exit
 * swap the view's background colour and the on/off icon of its iv_drop_target child. A drop resets
 * these visuals and calls the subclass's onPush at most once per listener, guarded by
 * pushTriggered.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.ClipDescription;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

/**
 * Drag-n-drop event handler for pushing items to a specific destination
 * Can be overridden for custom use cases
 *
 */
public abstract class AbstractPushEventListener implements View.OnDragListener {

    public final static String TAG = AbstractPushEventListener.class.getSimpleName();

    public DataAccessActivity activity;

    public CustomActionBarBase actionBar;

    /**
     * Set on the first drop and never cleared here, so later drops on the same listener do not
     * push again.
     */
    public boolean pushTriggered = false;

    public AbstractPushEventListener(@NonNull DataAccessActivity activity) {
        this.activity = activity;
        // May be null, which is why each action bar call below is guarded.
        actionBar = this.activity.getCustomActionBar();
    }

    public Context getContext() {
        return activity;
    }

    public abstract void onPush();

    @Override
    public boolean onDrag(View view, DragEvent event) {

        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:

                // Determines if this View can accept the dragged data
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

					if (actionBar != null) {
						actionBar.setSolidActionbar();
					}

                    return true;
                }

                return false;

            case DragEvent.ACTION_DRAG_ENDED:

				if (actionBar != null) {
					actionBar.resetActionbarBackground();
				}

				return true;

            case DragEvent.ACTION_DRAG_ENTERED:

                // The target view must contain an ImageView with id iv_drop_target, here and in
                // the exit and drop cases.
                view.setBackgroundColor(activity.getResources().getColor(R.color.drag_entered));

	            // Indicator drawable already has background circle which is adapted
				// so only update the drawable
				((ImageView)view.findViewById(R.id.iv_drop_target))
		            .setImageDrawable(activity.getResources().getDrawable(R.drawable.push_to_tv_on));

				return true;

            case DragEvent.ACTION_DRAG_EXITED:

                view.setBackgroundColor(activity.getResources().getColor(R.color.drag_exited));

				// Indicator drawable already has background circle which is adapted
				// so only update the drawable
	            ((ImageView)view.findViewById(R.id.iv_drop_target))
		            .setImageDrawable(activity.getResources().getDrawable(R.drawable.push_to_tv_off));

				return true;

            case DragEvent.ACTION_DROP:

                view.setBackgroundColor(activity.getResources().getColor(R.color.drag_exited));
	            ((ImageView)view.findViewById(R.id.iv_drop_target))
		            .setImageDrawable(activity.getResources().getDrawable(R.drawable.push_to_tv_off));

				if (!pushTriggered) {
					pushTriggered = true;
	               	onPush();
				}

                return true;

            default:
                break;
        }

        // Other actions, such as ACTION_DRAG_LOCATION, also report true.
        return true;
    }
}
