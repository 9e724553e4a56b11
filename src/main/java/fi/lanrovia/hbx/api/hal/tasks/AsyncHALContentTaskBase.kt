/*
 * Base for AsyncTask-driven HAL requests that report to a callbacks object. Construction registers
 * the task with the callbacks, and onPreExecute notifies them before the background work. The task
 * ends either in onCancelled, which sends onAsyncHALContentTaskCanceled, or in onPostExecute,
 * which sends onAsyncHALContentTaskDone with the task ID, the resultAdapter value and taskRR.
 * Subclasses must assign mHalReader during doInBackground, because onPostExecute reads its
 * response code. A code of -1 is treated as no network connection.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.app.Service
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.google.common.base.Joiner
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.HalReader

import java.util.concurrent.Executor

abstract class AsyncHALContentTaskBase<Params> : AsyncTask<Params, Any, Void?> {
	var lastResponseCode = 0
	var lastErrorMessage: String? = null
	val context: Context

	/**
	 * The context itself must implement the callbacks, otherwise a ClassCastException with a
	 * clearer message is thrown.
	 */
	constructor(context: Context, taskID: Int) {
		this.context = context
		try {
			callbacks = context as AsyncHALContentTaskBaseCallbacks
		} catch (e: ClassCastException) {
			throw ClassCastException("Activity must implement AsyncHALContentTaskCallbacks.")
		}
		this.taskID = taskID
		callbacks.registerOnFinishedListener(this)
	}

	constructor(callbackListener: AsyncHALContentTaskBaseCallbacks, taskID: Int) {
		context = callbackListener.callbackContext
		callbacks = callbackListener
		this.taskID = taskID
		callbacks.registerOnFinishedListener(this)
	}

	/**
	 * Does not call registerOnFinishedListener and copies neither the response code nor the error
	 * message, only the identity, result and listener.
	 */
	constructor(other: AsyncHALContentTaskBase<*>) {
		context = other.context
		taskID = other.taskID
		taskRR = other.taskRR
		callbacks = other.callbacks
	}

	/**
	 * Kept only for the Service no-network log line.
	 */
	private var params: Array<out Params>? = null
	public override fun doInBackground(vararg params: Params): Void? {
		this.params = params
		return null
	}

	override fun onCancelled() {
		super.onCancelled()
		StringBuilder("Task cancelled ").append(taskID).toString()
		callbacks.onAsyncHALContentTaskCanceled(taskID)
	}

	/**
	 * AsyncTask's default onCancelled(Result) calls onCancelled(), so the super call here leads to
	 * the cancel callback.
	 */
	override fun onCancelled(voids: Void?) {
		super.onCancelled(voids)
		StringBuilder("Task cancelled: ").append(taskID).toString()
	}

	/**
	 * Lateinit: reading it before a subclass assigns it throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var mHalReader: HalReader

	override fun onPostExecute(result: Void?) {
		// Toast for an Activity, a log line for a Service; any other context gets no report.
		if (mHalReader.responseCode == -1) {
			if (context is android.app.Activity) {
				val toast = Toast.makeText(context, R.string.error_no_network_connection, Toast.LENGTH_LONG)
				toast.setGravity(Gravity.CENTER, 0, 0)
				toast.show()
				Log.w(TAG, StringBuilder(
					"Activity: ").append(context.getString(R.string.error_no_network_connection)).toString()
				)
			} else if (context is Service) {
				Log.w(TAG, StringBuilder(
					"Service: ").append(context.getString(R.string.error_no_network_connection)).append(
					", response code: ").append(mHalReader.responseCode).append(
					", params: ").append(if (params != null) Joiner.on(", ").join(params!!) else null).toString()
				)
			}
		}
		super.onPostExecute(result)
		// Task either gets cancelled (onCancelled) or ends up here (onPostExecute)
		callbacks.onAsyncHALContentTaskDone(
			taskID, resultAdapter(), taskRR)
	}

	/**
	 * Subclasses override this to hand a filled adapter to onAsyncHALContentTaskDone; plain tasks
	 * pass null.
	 */
	protected open fun resultAdapter(): ReadableRepresentationAdapter? = null

	override fun onPreExecute() {
		callbacks.onPreExecuteAsyncHALContentTask(taskID)
		super.onPreExecute()
	}

	var taskRR: ReadableRepresentation? = null
	var callbacks: AsyncHALContentTaskBaseCallbacks
	val taskID: Int

	/**
	 * Callback interface through which the task reports its
	 * progress and results back to the requester.
	 */
	interface AsyncHALContentTaskBaseCallbacks {
		val callbackContext: Context
		fun onPreExecuteAsyncHALContentTask(taskID: Int)
		/**
		 * result is the adapter a task filled (null for plain tasks); the representation arrives in resultingRR.
		 */
		fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean
		fun onAsyncHALContentTaskCanceled(taskID: Int)
		fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>)
	}

	/**
	 * No-op listener for callers that need a callbacks object but ignore results.
	 */
	open class DummyAsyncHALContentTaskCallbackHandler
	(override val callbackContext: Context) : AsyncHALContentTaskBaseCallbacks
	{
		override fun onPreExecuteAsyncHALContentTask(taskID: Int) {
		}

		/** Null implementation of onAsyncHALContentTaskDone, which always returns false.  */
		override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
			return false
		}

		override fun onAsyncHALContentTaskCanceled(taskID: Int) {
		}

		override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
		}
	}

	companion object {
		val SKIP_NULL_CHECK_TASKS = listOf(
			R.id.async_task_create_playback_session,
			R.id.async_task_fetch_menu,
			R.id.async_task_push_to_device
		)
		private val TAG = AsyncHALContentTask::class.java.simpleName

		/**
		 * Same executor as the framework's shared AsyncTask pool.
		 */
		val THREAD_POOL_EXECUTOR: Executor = AsyncTask.THREAD_POOL_EXECUTOR
	}
}
