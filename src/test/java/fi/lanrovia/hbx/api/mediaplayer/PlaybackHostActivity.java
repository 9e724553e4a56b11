/*
 * Records, by task id, each HAL task that registers with this activity and each id whose done
 * callback fires, so a test can wait for a task and then inspect its response.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A screen that hosts playback and keeps its HAL tasks by id, as the app's screens do. */
public class PlaybackHostActivity extends AppCompatActivity implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
    /**
     * Keyed by task id, so a second task registered under the same id replaces the first; nothing
     * here removes entries, so a finished task stays readable.
     */
    final Map<Integer, AsyncHALContentTaskBase<?>> tasks = new HashMap<>();
    final List<Integer> done = new ArrayList<>();

    @Override
    public Context getCallbackContext() {
        return this;
    }

    @Override
    public void onPreExecuteAsyncHALContentTask(int taskID) {
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter result, ReadableRepresentation rr) {
        // Appended without de-duplication, so two completions of one id leave that id in the list
        // twice.
        done.add(taskID);
        return false;
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int taskID) {
    }

    @Override
    public void registerOnFinishedListener(AsyncHALContentTaskBase<?> task) {
        tasks.put(task.getTaskID(), task);
    }
}
