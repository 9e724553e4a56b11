/*
 * Watches a RecyclerView's scrolling and, when the user nears the end of a linear list, starts a
 * new HAL content task for the "next" link of the representation the current task loaded. Only
 * LinearLayoutManager is supported; any other layout manager makes onScrolled throw. The listener
 * holds one task at a time and swaps in each new page task, so the next page is requested only
 * after that task reaches FINISHED.
 */
package fi.lanrovia.hbx.api.hal.ui;

import android.os.AsyncTask;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DebugLog;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public final String TAG = EndlessScrollListener.class.getSimpleName();

    /**
     * How many items may remain below the first visible one before the next page is requested; the
     * two-argument constructor overrides this default of 5.
     */
    public int visibleThreshold = 5;

    public boolean loading = false;

    public RRAsyncHALContentTask task;

    public EndlessScrollListener(RRAsyncHALContentTask task, int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.task = task;
    }

    public EndlessScrollListener(RRAsyncHALContentTask task) {
        this.task = task;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        int firstVisibleItem;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        else {
            throw new IllegalStateException(DebugLog.buildMessage("Layout manager not supported").append(layoutManager.getClass()).toString());
        }

        // Worked example: 40 items in total, 10 views on screen, first visible position 26 and
        // threshold 5 give 30 <= 31, so a fetch starts; at position 24 it is 30 <= 29, and nothing
        // happens.
        if (!loading &&
            task.getStatus() == AsyncTask.Status.FINISHED &&
            (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
            {
            try
                {
                    loading = true;

                    // fetch next page
                    ReadableRepresentation rr = task.getTaskRR();
                    if (rr != null) {
                        // The link relation name comes from a string resource resolved through the
                        // task's context; a missing "next" link means the last page is loaded and
                        // nothing is fetched.
                        Link nextLink = rr.getLinkByRel(task.getContext().getString(R.string.hal_next));
                        if (nextLink != null)
                        {
                            String message = "Loading next page, total item loaded: " + totalItemCount + "( " + nextLink + " )";

                            // The new task is constructed from the current one and takes its place
                            // in the field, so the FINISHED check above waits for this page before
                            // the one after it.
                            RRAsyncHALContentTask<?> task2 = new RRAsyncHALContentTask<>(task);
                            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task2.getContext().getString(R.string.hal_next));
                            task = task2;
                        }
                    }
                }
                finally {
                    loading = false;
                }
        }
    }

}
