/*
 * Base fragment that keeps a registry of the HAL content tasks it runs, answers lookups by task
 * id, and cancels those tasks when the fragment is destroyed or its activity is finishing. Tasks
 * join the registry through registerOnFinishedListener, which also drops finished entries and any
 * earlier entry with the same id. The other callbacks let subclasses refuse result handling once
 * the fragment is detached. The injected media holder, transform factory and playback starter are
 * created on first access, so that access needs an attached activity or context.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate

import java.util.concurrent.CopyOnWriteArrayList

import org.koin.android.ext.android.inject

open class DataAccessFragment : Fragment(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
  companion object {
    val TAG: String = DataAccessFragment::class.java.simpleName
  }

  private val channelMediaHolderLazy : Lazy<ChannelMediaHolder> = inject()
    internal    val channelMediaHolder : ChannelMediaHolder get() = channelMediaHolderLazy.value

  var mFragmentRR : ReadableRepresentation? = null

  /**
   * A copy-on-write list lets registerOnFinishedListener remove entries while iterating, because
   * each loop walks a snapshot of the list.
   */
  var mAsyncTasks = CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>()

  var mImageFetcherList = mutableListOf<ImageFetcher>()

  /**
   * The factory is built on first read, and activity!! throws if that first read happens while the
   * fragment is detached.
   */
  private val mHalResourceTransformFactoryLazy : Lazy<HalResourceTransformFactory> = lazy { HalResourceTransformFactory(activity!!) }
    val mHalResourceTransformFactory : HalResourceTransformFactory get() = mHalResourceTransformFactoryLazy.value

  private val mPlaybackStarterLazy : Lazy<PlaybackStarterDelegate> = lazy { PlaybackStarterDelegate(context!!, this) }
    val mPlaybackStarter : PlaybackStarterDelegate get() = mPlaybackStarterLazy.value

  override val callbackContext: Context
    get() = context!!

  /**
   * Returns the error message of the first matching task in registration order, or logs and
   * returns null when no registered task has this id.
   */
  fun getLastErrorMessageForTask(taskId: Int): String? {
    val tasksWithId = ArrayList<AsyncHALContentTaskBase<*>>()
    for (aTask in mAsyncTasks) {
      if (aTask.taskID == taskId) tasksWithId.add(aTask)
    }
    for (aTask in tasksWithId) {
      return aTask.lastErrorMessage
    }

    Log.e(TAG, "Task with id '$taskId' was not found")

    return null
  }

  /**
   * Uses the same lookup as getLastErrorMessageForTask, but returns -1 when no registered task has
   * this id.
   */
  fun getLastResponseCodeForTask(taskId: Int): Int {
    val tasksWithId = ArrayList<AsyncHALContentTaskBase<*>>()
    for (aTask in mAsyncTasks) {
      if (aTask.taskID == taskId) tasksWithId.add(aTask)
    }
    for (aTask in tasksWithId) {
      return aTask.lastResponseCode
    }

    Log.e(TAG, "Task with id '$taskId' was not found")

    return -1
  }

  fun getTaskObjectForId(taskId: Int): AsyncHALContentTaskBase<*>? {
    for (aTask in mAsyncTasks) {
      if (aTask.taskID == taskId) return aTask
    }

    return null
  }

  /**
   * When tasks join only through registerOnFinishedListener, at most one entry matches, because
   * registering removes older tasks with the same id.
   */
  fun getTaskObjectListForId(taskId: Int): List<AsyncHALContentTaskBase<*>> {
    val tasksWithId = ArrayList<AsyncHALContentTaskBase<*>>()
    for (aTask in mAsyncTasks) {
      if (aTask.taskID == taskId) tasksWithId.add(aTask)
    }

    return tasksWithId
  }

  open fun init() {}

  override fun onAsyncHALContentTaskCanceled(taskId: Int) {}

  /**
   * Returns false once the fragment has no activity or is no longer added, which the return
   * comment below treats as skipping the usual processing. Overrides can call this first to reuse
   * that check.
   */
  override fun onAsyncHALContentTaskDone(taskId: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?) : Boolean {
    if (activity == null || !isAdded()) return false

    return true   // allow the usual processing
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = super.onCreateView(inflater, container, savedInstanceState)
    return rootView
  }

  override fun onDestroy() {
    for (aTask in mAsyncTasks) {
      aTask.cancel(true)
    }

    super.onDestroy()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Cancels tasks only when the activity is finishing. A plain pause leaves them running so they
   * can still deliver to the fragment.
   */
  override fun onPause() {
    super.onPause()

    val hostingActivity = getActivity()
    if (hostingActivity != null && hostingActivity.isFinishing()) {
      for (aTask in mAsyncTasks) {
        aTask.cancel(true)
      }
    }
  }

  override fun onPreExecuteAsyncHALContentTask(taskId: Int) {}

  override fun onResume() {
    super.onResume()
  }

  fun registerImageFetcher(taskImageFetcher: ImageFetcher) {
    mImageFetcherList.add(taskImageFetcher)
  }

  override fun registerOnFinishedListener(theAsyncTask: AsyncHALContentTaskBase<*>) {
    for (aTask in mAsyncTasks) {
      // Keeps an entry only if it has a different id and has not finished. For example, with id 1
      // running, id 2 finished and id 3 running, registering a new id-3 task removes 2 and the old
      // 3, leaving 1 followed by the new 3.
      if (aTask.taskID != theAsyncTask.taskID && aTask.getStatus() != AsyncTask.Status.FINISHED) {
        continue;  // keep just the active ones here, clean up the rest
      }

      asyncTasksRemove(aTask)
    }

    // allow several possibly parallel tasks to be run simultaneously
    mAsyncTasks.add(theAsyncTask)
  }

  private fun asyncTasksRemove(aTask: AsyncHALContentTaskBase<*>) {
    mAsyncTasks.remove(aTask)
  }
}
