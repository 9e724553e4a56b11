/*
 * Adapts a list of HbxMenuItem to list rows, each showing the item's name and image in the layout
 * the MediaLayoutSelector gives. Items arrive through the constructor or add. Server
 * representations are turned into objects first, and only results that are HbxMenuItem are kept.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.provider.HbxMenuItem

/**
 * The drawer's menu rows: icon and name of each menu item. Takes menu items or the server's menu
 * node representations (RRAsyncTask builds it by this constructor).
 */
class MenuItemArrayAdapter(private val context: Context?, private var layoutSelector: MediaLayoutSelector,
                           items: List<*>, private var imageFetcher: ImageFetcher?) : BaseAdapter(), ReadableRepresentationAdapter {
    private val menuItems = ArrayList<HbxMenuItem>()

    init {
        add(items)
    }

    /**
     * The new selector applies only to rows inflated afterwards, while recycled rows keep their
     * layout; the new fetcher is used from the next getView.
     */
    override fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?) {
        layoutSelector = mediaLayoutSelector
        this.imageFetcher = imageFetcher
    }

    override fun add(halResources: List<*>) {
        for (item in halResources) {
            // Anything else, or a representation that does not become an HbxMenuItem, is dropped
            // silently. add does not notify the list itself.
            val menuItem = if (item is ReadableRepresentation) HalObjectInstantiator.getObjectFromReadableRepresentation(item) else item
            if (menuItem is HbxMenuItem) menuItems.add(menuItem)
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) = add(readableRepresentations)

    override fun getCount() = menuItems.size

    override fun getItem(position: Int): HbxMenuItem = menuItems[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, so every view it shows is set again below.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(layoutSelector.getLayout(), parent, false)
        val item = menuItems[position]
        view.findViewById<TextView>(R.id.title)?.text = item.getName(parent.context)
        view.findViewById<ImageView>(R.id.logo)?.let { logo ->
            if (item.imageLink.isNotEmpty()) imageFetcher?.loadImage(item.imageLink, logo) else logo.setImageDrawable(null)
        }
        return view
    }
}
