/*
 * Feeds a list view with HAL Link entries for playback devices, kept in a multimap grouped by
 * device type so that Chromecast entries can be swapped as a block while other links stay.
 * Positions index the multimap's values in grouped order. getView picks each row's layout from the
 * link's profile through the constructor's map and tags the row's container with its link. A click
 * reads that tag and hands the link to the hosting context when it implements
 * DeviceAdapterCallbacks.
 */
package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper

class LinkArrayAdapter internal constructor(context: Context,
                                            private val layoutResourceMap: Map<String, Int>
) : ArrayAdapter<Link>(context, 0), View.OnClickListener {

    /**
     * Values come out grouped by key, so all links of one device type sit at adjacent positions.
     */
    private val devicesMap: ListMultimap<ChromeCastHelper.DeviceType, Link> = ArrayListMultimap.create()
    /**
     * Stays null unless the context given to the constructor implements the interface, in which
     * case clicks are ignored.
     */
    private var callbacks: DeviceAdapterCallbacks? = null

    init {
        if (context is DeviceAdapterCallbacks) {
            callbacks = context as DeviceAdapterCallbacks
        }
    }

    val links: List<Link>
        get() = devicesMap.values().toList()

    /**
     * Every link added here is filed as TV whatever its profile, while the row layout still comes
     * from the profile in getView.
     */
    override fun add(item: Link?) {
        devicesMap.put(ChromeCastHelper.DeviceType.TV, item)
        this.notifyDataSetChanged()
    }

    /**
     * Unlike add, this does not call notifyDataSetChanged, so the list shows the route only after
     * a later refresh.
     */
    fun addRoute(route: MediaRouter.RouteInfo) {
        devicesMap.put(ChromeCastHelper.DeviceType.CHROMECAST, ChromeCastHelper.routeInfoToLink(route))
    }

    override fun getCount(): Int {
        return devicesMap.size()
    }

    override fun getItem(position: Int): Link? {
        // Walks the values view up to the index, so each call costs time linear in position, and
        // an index past the end throws.
        return devicesMap.values().elementAt(position)
    }

    /**
     * Maps the profile through profileTypeMap to a device type and returns its ordinal, e.g. a TV
     * profile gives TV.ordinal; a profile missing from that map gives IGNORE_ITEM_VIEW_TYPE, which
     * keeps the row out of view recycling.
     */
    override fun getItemViewType(position: Int): Int {
        val itemProfileLink = getItem(position)?.profile
        val itemDeviceType = itemProfileLink?.let { profileTypeMap[it] }
        return itemDeviceType?.ordinal ?: Adapter.IGNORE_ITEM_VIEW_TYPE
    }

    override fun getView(
        position: Int, convertViewIn: View?,
        parent: ViewGroup
    ): View {
        val links: List<Link> = links
        val link = getItem(position)!!
        val key = link.getProfile()
        // A profile with no entry still renders, using the empty layout chosen below.
        if (!layoutResourceMap.containsKey(key)) {
            Log.w(logTag, "Unsupported device type: $key")
        }
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutId = layoutResourceMap[key] ?: R.layout.empty_layout
        val view = layoutInflater.inflate(
            layoutId, parent, false
        )

        if (links.size < position) {
            Log.e(logTag, "No such device in list. Index out of bounds!")
            return view
        }

        if (links.size >= position) {
            // The inflated layout must contain views with the ids title and container, or these
            // assertions throw.
            val title = view.findViewById<TextView>(R.id.title)!!
            title.text = link.title

            val container = view.findViewById<View>(R.id.container)!!
            container.setOnClickListener(this)
            // onClick reads this tag to learn which link the row stands for.
            container.tag = link
        }

        return view
    }

    override fun onClick(v: View) {
        if (callbacks != null) {
            val link = v.tag as Link
            callbacks?.onDeviceClick(link)
        }
    }

    /**
     * Implemented by the hosting context to receive the link of a tapped row.
     */
    interface DeviceAdapterCallbacks {
        fun onDeviceClick(link: Link)
    }

    /**
     * Replaces every Chromecast entry with the given routes and leaves links of other types in
     * place.
     */
    fun updateRouteInfo(routeInfoList: List<MediaRouter.RouteInfo>) {
        // update chromecast devices
        devicesMap.removeAll(ChromeCastHelper.DeviceType.CHROMECAST)
        devicesMap.putAll(ChromeCastHelper.DeviceType.CHROMECAST, routeInfoList.map { r -> ChromeCastHelper.routeInfoToLink(r) })

        // notify adapter
        notifyDataSetChanged()
    }

    fun removeRoute(route: MediaRouter.RouteInfo) {
        // Matches by equality against a freshly converted link, and does not notify the list.
        devicesMap.remove(ChromeCastHelper.DeviceType.CHROMECAST, ChromeCastHelper.routeInfoToLink(route))
    }

    companion object {
        private val logTag = LinkArrayAdapter::class.java.simpleName
        /**
         * Keys are whole profile strings matched exactly, so a profile differing in any character
         * has no device type.
         */
        private val profileTypeMap = mapOf(
            "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to ChromeCastHelper.DeviceType.SCREEN,
            "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to ChromeCastHelper.DeviceType.TV,
            "hiboxapp/xrtv/device/cc" to ChromeCastHelper.DeviceType.CHROMECAST
        )
    }
}
