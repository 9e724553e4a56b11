package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.transform.ListTransform

/**
 * Loads a HAL resource and fills a [ReadableRepresentationAdapter] with its items, turned into
 * objects by [transform] on the worker thread. The adapter is handed to the callbacks as result.
 * A copy made with the copy constructor continues from the same response (e.g. its "next" page)
 * into the same adapter.
 */
open class RRAsyncHALContentTask<A : ReadableRepresentationAdapter> : AsyncHALContentTask {
    private val adapterClass: Class<A>?
    private val layoutSelector: MediaLayoutSelector?
    private val transform: ListTransform<*>
    var dataAdapter: A? = null
        private set
    private var imageFetcher: ImageFetcher? = null
    private var items: List<*>? = null

    constructor(adapterClass: Class<A>, callbacks: AsyncHALContentTaskBaseCallbacks, layoutSelector: MediaLayoutSelector,
                transform: ListTransform<*>, taskID: Int) : super(callbacks, taskID) {
        this.adapterClass = adapterClass
        this.layoutSelector = layoutSelector
        this.transform = transform
    }

    constructor(callbacks: AsyncHALContentTaskBaseCallbacks, taskID: Int, transform: ListTransform<*>, adapter: A) : super(callbacks, taskID) {
        adapterClass = null
        layoutSelector = null
        this.transform = transform
        dataAdapter = adapter
    }

    constructor(other: RRAsyncHALContentTask<A>) : super(other) {
        adapterClass = other.adapterClass
        layoutSelector = other.layoutSelector
        transform = other.transform
        dataAdapter = other.dataAdapter
        imageFetcher = other.imageFetcher
    }

    fun setImageFetcher(imageFetcher: ImageFetcher?) {
        this.imageFetcher = imageFetcher
    }

    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)
        items = taskRR?.let { if (isCancelled) null else transform.transform(it) }
        return null
    }

    override fun onPostExecute(result: Void?) {
        items?.let { list ->
            val adapter = dataAdapter ?: adapterClass!!.getConstructor(Context::class.java).newInstance(context).also {
                it.initAdapter(layoutSelector ?: MediaLayoutSelector(), imageFetcher)
                dataAdapter = it
            }
            adapter.add(list)
        }
        super.onPostExecute(result)
    }

    override fun resultAdapter(): ReadableRepresentationAdapter? = dataAdapter
}
