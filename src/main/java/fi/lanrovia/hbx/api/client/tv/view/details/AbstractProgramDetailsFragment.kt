/*
 * Drives a details screen for a programme or a recording. Subclasses set row and start a loader in
 * initData. onLoadFinished stores the loaded media, and setupProgram or setupRecording builds the
 * action buttons, adding the row on first load and refreshing it later. A button press goes to
 * onAction. Play opens playback of the recording if one is loaded, else of the programme. Record
 * posts the programme's record form through loader 4 and reloads on success. Remove deletes the
 * recording in a background task and closes the activity.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.AndroidTvPlaybackStarterDelegate
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform

/**
 * Details of a programme (loader 0, argument "mediaItem") or a recording (loader 2, argument
 * "recording") in one overview row, with the actions play, record and remove.
 */
abstract class AbstractProgramDetailsFragment : AbstractDetailsFragment(), LoaderManager.LoaderCallbacks<HalResponse> {

    /**
     * Must be set by the subclass before a load completes; while it is null, setupProgram and
     * setupRecording return without showing anything.
     */
    var row: DetailsOverviewRow? = null
    var programMedia: ProgramMedia? = null
    var recordingMedia: RecordingProgramMedia? = null
    private val rowsAdapter by lazy { ArrayObjectAdapter(ClassPresenterSelector()) }

    abstract fun initData()

    abstract fun reloadData()

    abstract fun createPresenter(): FullWidthDetailsOverviewRowPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepareEntranceTransition()
        val presenter = createPresenter()
        presenter.onActionClickedListener = OnActionClickedListener { action -> onAction(action.id) }
        (rowsAdapter.presenterSelector as ClassPresenterSelector).addClassPresenter(DetailsOverviewRow::class.java, presenter)
        adapter = rowsAdapter
        // Runs after the adapter is in place, so a load started here can add the row.
        initData()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse> = when (id) {
        // Both loads read the media path from the arguments, which must be present; the programme
        // load uses the "mediaItem" key and the recording load the "recording" key.
        LOADER_ID_PROGRAM, LOADER_ID_RECORDING -> HalRequest.builder<Any>()
            .path(args!!.getString(if (id == LOADER_ID_PROGRAM) "mediaItem" else "recording"))
            .transform(HalResourceTransformFactory(requireActivity()).getTransformForClass(ProgramMedia::class.java))
            .build().toLoader(activity)
        else -> {
            // Any other id is the record request: it needs a loaded programme with a record form
            // holding at least one option, and it always submits the first option.
            val form = programMedia!!.recordForm!!
            form.selectedOption = form.options[0]
            HalRequest.builder<Any>().method(HalRequest.Method.POST).body(form)
                .transform(Transform.TRANSFORM_NOOP).build().toLoader(activity)
        }
    }

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse?) {
        val body = data?.body?.orNull()
        when (loader.id) {
            LOADER_ID_PROGRAM -> {
                // A null body leaves the screen as it was.
                programMedia = body as ProgramMedia? ?: return
                setupProgram()
            }
            LOADER_ID_RECORDING -> {
                // The safe cast drops any body that is not a recording, null included.
                recordingMedia = body as? RecordingProgramMedia ?: return
                // programMedia is set too, so both fields point at the same recording after this
                // load.
                programMedia = recordingMedia
                setupRecording()
            }
            LOADER_ID_RECORD -> {
                // Only 201 counts as added; any other code, or a missing response, shows the
                // failure toast.
                val recorded = data?.responseCode == 201
                toast(if (recorded) R.string.general_recording_added else R.string.general_recording_add_failed)
                // Destroying the finished loader keeps it from handing the same result back later,
                // which would repeat the toast; the next record press starts it again through
                // restartLoader.
                LoaderManager.getInstance(this).destroyLoader(LOADER_ID_RECORD)
                if (recorded) reloadData()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<HalResponse>) {}

    open fun setupChannel() {}

    open fun setupProgram() {
        val row = row ?: return
        val actions = SparseArrayObjectAdapter()
        if (programMedia!!.recordingLink != null) {
            actions.set(ACTION_PLAY, Action(ACTION_PLAY.toLong(), StringService.getText(activity, R.string.button_watch)))
        }
        // Record is offered only for a recordable programme not already being recorded.
        if (programMedia!!.isRecordable && !programMedia!!.isRecording()) {
            actions.set(ACTION_RECORD, Action(ACTION_RECORD.toLong(), StringService.getText(activity, R.string.tv_action_record)))
        }
        row.actionsAdapter = actions
        // The row is the adapter's only item, so the first call adds it and later calls refresh
        // position 0.
        if (rowsAdapter.indexOf(row) < 0) rowsAdapter.add(row) else rowsAdapter.notifyArrayItemRangeChanged(0, 1)
        setupChannel()
    }

    open fun setupRecording() {
        val row = row ?: return
        val actions = SparseArrayObjectAdapter()
        if (recordingMedia!!.playbackLink != null) {
            actions.set(ACTION_PLAY, Action(ACTION_PLAY.toLong(), StringService.getText(activity, R.string.button_watch)))
        }
        // Remove is always offered for a recording, which keeps recordingMedia non-null whenever
        // onAction handles it.
        actions.set(ACTION_REMOVE, Action(ACTION_REMOVE.toLong(), StringService.getText(activity, R.string.general_remove)))
        row.actionsAdapter = actions
        if (rowsAdapter.indexOf(row) < 0) rowsAdapter.add(row) else rowsAdapter.notifyArrayItemRangeChanged(0, 1)
    }

    private fun onAction(id: Long) {
        when (id.toInt()) {
            ACTION_PLAY -> {
                // A loaded recording wins over the programme.
                val media: Media = recordingMedia ?: programMedia!!
                AndroidTvPlaybackStarterDelegate(requireActivity()).createPlaybackIntent(media, R.id.async_task_create_playback_session)
            }
            ACTION_RECORD -> LoaderManager.getInstance(this).restartLoader(LOADER_ID_RECORD, null, this)
            // ACTION_REMOVE also serves as the task id handed back to RemoveCallbacks.
            ACTION_REMOVE -> AsyncDeleteHALContentTask(RemoveCallbacks(requireActivity()), ACTION_REMOVE)
                .executeOnExecutor(AsyncHALContentTaskBase.THREAD_POOL_EXECUTOR, recordingMedia!!.resourceLink)
        }
    }

    private fun toast(text: Int) = Toast.makeText(activity, StringService.getText(activity, text), Toast.LENGTH_SHORT).show()

    /** Reports the removal and closes the screen once the recording is gone. */
    private inner class RemoveCallbacks(base: Context) : ContextWrapper(base),
        AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
        override val callbackContext: Context get() = baseContext
        override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}
        override fun onAsyncHALContentTaskCanceled(taskID: Int) {}
        override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {}
        override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
            // Once the fragment has left its activity there is nothing to close, so no toast is
            // shown.
            if (activity == null) return false
            toast(R.string.general_recording_deleted)
            requireActivity().finish()
            return true
        }
    }

    companion object {
        /**
         * Loader ids and action ids are separate sets of numbers; loader ids select the request in
         * onCreateLoader and action ids key the buttons.
         */
        const val LOADER_ID_PROGRAM = 0
        const val LOADER_ID_RECORDING = 2
        const val LOADER_ID_RECORD = 4
        const val ACTION_RECORD = 1
        const val ACTION_REMOVE = 2
        const val ACTION_PLAY = 3
    }
}
