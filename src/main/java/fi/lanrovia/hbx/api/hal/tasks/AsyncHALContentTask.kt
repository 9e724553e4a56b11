/*
 * Runs a chain of HAL requests on the background thread, one step per string param. The first step
 * is a GET of the first param, or a POST of the JSON body when a filter or JSON data was set. Each
 * later param is followed as a rel link from the previous representation. The latest
 * representation stays in taskRR for the base class to report. After each step the response code
 * is recorded, and on 403 or 500 so is the error body's "message".
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context

import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter

import java.net.HttpURLConnection

/**
 * Async HAL content task helper class.
 * Request the whole available content
 *
 */
open class AsyncHALContentTask : AsyncHALContentTaskBase<String> {
	constructor(context: Context, taskID: Int) : super(context, taskID)
	constructor(callbackListener: AsyncHALContentTaskBaseCallbacks, taskID: Int) : super(callbackListener, taskID)
	/**
	 * The copied taskRR, if non-null, makes even the first param be followed as a rel link instead
	 * of fetched.
	 */
	constructor(other: AsyncHALContentTask) : super(other) {
		this.filter = other.filter
		this.jsonData = other.jsonData
	}

	private var jsonData: String? = null
	private var filter: MediaQueryFilter? = null

	/**
	 * The parent call must come first so the params are kept for the base class's no-network log.
	 */
	public override fun doInBackground(vararg params: String): Void? {
		super.doInBackground(*params) // Store params which were given to this object (parent class)
		mHalReader = HalReader(context, "xrtv")
		// A set filter wins over setJsonData, since its string replaces jsonData here.
		if (filter != null) {
			jsonData = filter.toString()
		}
		for (param in params) {
			if (taskRR == null) {
				if (jsonData != null) {
					taskRR = mHalReader.postHal(param, jsonData!!)
					// Cleared so the body is posted only once per task.
					jsonData = null
				} else {
					taskRR = mHalReader.getHal(param)
				}
			} else {
				taskRR = mHalReader.getHalFromRelLink(taskRR, param)
			}
			lastResponseCode = mHalReader.responseCode
			if (lastResponseCode == HttpURLConnection.HTTP_FORBIDDEN || lastResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				var message: String? = null
				try {
					val errorValue = mHalReader.errorResponseRR?.getValue("message")
					message = if (errorValue is String) errorValue else null
				} catch (ignore: RepresentationException) {
				}
				lastErrorMessage = message
			}
			// A null step leaves taskRR null, so the callbacks receive null.
			if (taskRR == null || isCancelled) {
				break
			}
		}
		return null
	}

	fun setFilter(filter: MediaQueryFilter) {
		this.filter = filter
	}

	fun setJsonData(jsonData: String?) {
		this.jsonData = jsonData
	}

	companion object {
		private val TAG = AsyncHALContentTask::class.java.simpleName
	}
}
