package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import android.view.View
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Maps a data class to the view holder class that shows it. Holders are inner classes of their
 * adapter, so they are built with the adapter as outer instance.
 */
class MediaViewHolderSelector {
    private val holders = LinkedHashMap<Class<*>, Class<out MediaItemViewHolder<*>>>()

    fun addClassView(dataClass: Class<*>, holderClass: Class<out MediaItemViewHolder<*>>): MediaViewHolderSelector {
        holders[dataClass] = holderClass
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun getViewHolder(dataClass: Class<*>, outerAdapter: Any, view: View): MediaItemViewHolder<HalResource> {
        val holderClass = holders[dataClass] ?: throw IllegalStateException("No view holder for $dataClass")
        val constructor = holderClass.declaredConstructors.first { it.parameterTypes.last() == View::class.java }
        val holder = if (constructor.parameterTypes.size == 2) constructor.newInstance(outerAdapter, view) else constructor.newInstance(view)
        return holder as MediaItemViewHolder<HalResource>
    }
}
