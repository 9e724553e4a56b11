/*
 * Turns the task's representation into items with the ListTransform on the worker thread. On the
 * main thread, it then builds an adapter of class A from them by reflection. The adapter appears
 * in dataAdapter only after onPostExecute has run with items, so it stays null when nothing was
 * loaded.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.transform.ListTransform

/**
 * Loads a HAL resource and builds a list adapter of its items: the adapter class needs a
 * (Context, MediaLayoutSelector, List, ImageFetcher) constructor.
 */
open class RRAsyncTask<A>(private val adapterClass: Class<A>, callbacks: AsyncHALContentTaskBaseCallbacks,
                          private val layoutSelector: MediaLayoutSelector, private val transform: ListTransform<*>,
                          taskID: Int) : AsyncHALContentTask(callbacks, taskID) {
    var dataAdapter: A? = null
        private set
    private var imageFetcher: ImageFetcher? = null
    private var items: List<*>? = null

    fun setImageFetcher(imageFetcher: ImageFetcher?) {
        this.imageFetcher = imageFetcher
    }

    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)
        // No representation, or a task canceled before the transform, leaves items null.
        items = taskRR?.let { if (isCancelled) null else transform.transform(it) }
        return null
    }

    override fun onPostExecute(result: Void?) {
        // The constructor is looked up reflectively; a class without the four-argument constructor
        // throws here. The parameter must be declared as a java.util.List.
        items?.let {
            dataAdapter = adapterClass.getConstructor(Context::class.java, MediaLayoutSelector::class.java, List::class.java,
                    ImageFetcher::class.java).newInstance(context, layoutSelector, it, imageFetcher)
        }
        super.onPostExecute(result)
    }
}
