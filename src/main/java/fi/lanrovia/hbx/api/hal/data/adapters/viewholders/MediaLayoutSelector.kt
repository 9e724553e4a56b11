package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import android.util.Log
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * Class to define mapping for view types for [androidx.recyclerview.widget.RecyclerView.Adapter]
 *
 *
 * In main concept you should have all classes, extending [MediaView]
 * with set layout identifiers which would be inflated.
 */
class MediaLayoutSelector {
    /**
     * List to collect all type casted classes in Adapter
     */
    private val viewTypes: MutableList<Class<*>> = LinkedList<Class<*>>()

    /**
     * Map for classes we want to be pointed to layout identifiers
     */
    private val classLayouts: MutableMap<Class<*>?, Int?> = LinkedHashMap<Class<*>?, Int?>()

    /**
     * Default layout to be used when none found.
     */
    var defaultLayoutResource: Int = 0
        private set

    /**
     * Default constructor with default layout resource 0
     */
    constructor()

    /**
     * Constructor with preset default layout resource.
     *
     * @param defaultLayoutResource resource for default resource.
     */
    constructor(defaultLayoutResource: Int) {
        this.defaultLayoutResource = defaultLayoutResource
    }

    /**
     * Method that adds a type to layout map
     *
     * @param type Class, that needs to be inflated down the road.
     * @param layout Layout Android Resource type used to identify layout.
     * @return instance of [MediaLayoutSelector].
     */
    fun addClassView(type: Class<*>, layout: Int): MediaLayoutSelector {
        // The lock keeps the map and the list in step, so a class's view type is always its
        // position in viewTypes.
        synchronized(classLayouts) {
            classLayouts.put(
                type,
                layout
            )
            // View types are insertion positions: the first class added is 0 and the next is 1. A
            // class added twice gets a second list entry while its map entry is overwritten, so
            // mapSize can be smaller than the number of view types.
            viewTypes.add(type)
        }
        return this
    }

    /**
     * Get default layout resource
     *
     * @return Android layout Resource
     */
    fun getLayout(): Int {
        return defaultLayoutResource
    }

    /**
     * Get layout resource by casting viewType to Class and searching for it in map
     *
     * @param type viewType gathered from [androidx.recyclerview.widget.RecyclerView.Adapter.getItemViewType] (should be in range of [androidx.recyclerview.widget.RecyclerView.Adapter.getItemCount]
     * @return flat Android Layout resource or the default layout resource
     * @throws IllegalStateException if type is out of range
     */
    fun getLayout(type: Int): Int {
        // Valid view types run from 0 to viewTypes.size - 1. Any other value throws
        // IllegalStateException instead of falling back to the default layout.
        check(type < viewTypes.size && type >= 0) { "Probable misuse of get Layout when type: " + type }
        return if (classLayouts.containsKey(viewTypes.get(type)))
            classLayouts.get(viewTypes.get(type))!!
        else this.defaultLayoutResource
    }

    /**
     * A null or unregistered class gets the default layout and never throws.
     */
    fun getLayout(type: Class<*>?): Int {
        return if (classLayouts.containsKey(type))
            classLayouts.get(type)!!
        else this.defaultLayoutResource
    }

    /**
     * Get size of map to cast item types of
     *
     * @return size map of classes
     */
    val mapSize: Int
        get() = classLayouts.size

    /**
     * Get viewType by class
     *
     * @param type class to look up
     * @return type (positive integer) or throws IllegalStateException if none found
     * @throws IllegalStateException exception thrown if class is not in viewtype list
     */
    fun getType(type: Class<*>): Int {
        // indexOf returns -1 for an unregistered class, which fails the check. A class added twice
        // resolves to its first index.
        val index = viewTypes.indexOf(type)
        check(index < viewTypes.size && index >= 0) { "Missing Layout for: " + type }
        return index
    }

    /**
     * Get type by number in map
     *
     * @param type viewType casted number which points to Type of clas
     * @return class
     */
    fun getTypeClass(type: Int): Class<*> {
        Log.i(TAG, "Looking for type with id: $type")
        // An out-of-range id throws IndexOutOfBoundsException from the list.
        return viewTypes.get(type)
    }

    fun setLayout(defaultLayoutResource: Int) {
        this.defaultLayoutResource = defaultLayoutResource
    }

    companion object {
        private val TAG: String = MediaLayoutSelector::class.java.getSimpleName()
    }
}
