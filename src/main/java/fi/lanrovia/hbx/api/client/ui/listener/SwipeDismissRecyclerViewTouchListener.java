/*
 * One gesture is tracked through shared fields. ACTION_DOWN picks the row and, if it may be
 * dismissed, starts a velocity tracker; a non-null tracker marks a gesture in progress.
 * ACTION_MOVE past the touch slop turns on swiping, moves and fades the row, and stops the parent
 * from intercepting. ACTION_UP either slides the row out and reports it, or snaps it back. Then
 * every field is reset. Only moves during a swipe are consumed.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe an item sideways past half its width (or fling it) to dismiss it; the callbacks decide
 * which positions may go and remove them.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        /**
         * Asked once per gesture, on ACTION_DOWN.
         */
        boolean canDismiss(int position);

        /**
         * Called after the slide-out animation, always with a one-element array.
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final long animationTime;

    private float downX;
    private boolean swiping;
    private View downView;
    private int downPosition = RecyclerView.NO_POSITION;
    private VelocityTracker velocityTracker;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum fling speed, so only a fast flick dismisses a row that
        // has not passed half its width. For example, a system minimum of 50 px/s means a flick
        // must reach 800 px/s.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on empty space leaves downView null and starts no tracker, so the rest
                // of the gesture is ignored.
                downView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (downView != null) {
                    downPosition = recyclerView.getChildAdapterPosition(downView);
                    // A row without a position, or one the callbacks refuse, clears downView and
                    // gets no tracker.
                    if (downPosition != RecyclerView.NO_POSITION && callbacks.canDismiss(downPosition)) {
                        // Raw screen X, so the offset stays consistent while the row itself is
                        // being moved.
                        downX = event.getRawX();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // False, so the RecyclerView still sees the down and can scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Once past the slop, swiping stays on until the gesture ends, even if the finger
                // comes back.
                if (Math.abs(deltaX) > slop) {
                    swiping = true;
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Opacity falls from 1 at rest to 0 at half the width. Example: width 400 and
                    // offset 100 give 1 − 200/400 = 0.5. Any offset of 200 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / downView.getWidth())));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    break;
                }
                float delta = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // The units value of 1000 makes the velocity pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                // Cancel never dismisses. A flick counts only in the same direction as the drag,
                // so a fast flick back towards the start snaps the row back. Example: for a row
                // 400 wide, the drag must pass 200 px.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && swiping
                        && (Math.abs(delta) > downView.getWidth() / 2f
                        || (Math.abs(velocityX) >= minFlingVelocity && (velocityX < 0) == (delta < 0)));
                // Copied into finals because the fields are cleared below, before the animation
                // ends.
                final View dismissView = downView;
                final int dismissPosition = downPosition;
                if (dismiss) {
                    dismissView.animate().translationX(delta < 0 ? -dismissView.getWidth() : dismissView.getWidth())
                            .alpha(0).setDuration(animationTime)
                            .withEndAction(() -> {
                                // The row is restored after the callback, so a recycled view shows
                                // normally. If the item is not removed, the row reappears.
                                callbacks.onDismiss(recyclerView, new int[]{dismissPosition});
                                dismissView.setTranslationX(0);
                                dismissView.setAlpha(1f);
                            });
                } else if (swiping) {
                    dismissView.animate().translationX(0).alpha(1).setDuration(animationTime);
                }
                // Recycled and reset on every up or cancel that had a tracker, whether or not the
                // row was swiped.
                velocityTracker.recycle();
                velocityTracker = null;
                downView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
        }
        return false;
    }
}
