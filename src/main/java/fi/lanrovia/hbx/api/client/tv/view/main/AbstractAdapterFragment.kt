/*
 * Base fragment that reads its setup from the arguments bundle in onCreate: row item count, media
 * query link, filter context and link items. Subclasses supply the adapter and the click-listener
 * selector, and call onLoad to notify an optional listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ObjectAdapter
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.android.ext.android.inject

abstract class AbstractAdapterFragment : Fragment() {

  fun interface OnLoadListener {
    fun onLoad(fragment: AbstractAdapterFragment)
  }

  companion object {
    const val KEY_ROW_ITEMS = "rowItems"
    const val KEY_MEDIA_QUERY_LINK = "mediaQueryLink"
    const val KEY_FILTER_CONTEXT = "filterContext"
    const val KEY_LINKS = "links"
  }

  val channelMediaHolder: ChannelMediaHolder by inject()

  abstract val adapter: ObjectAdapter

  var onLoadListener: OnLoadListener? = null
  var rowItems = 0
    private set
  var mediaQueryLink: String? = null
    private set
  var filterContext: FilterContext? = null
  /**
   * Starts as an empty list, so it is non-null even when there are no arguments.
   */
  var links: List<Parcelable>? = ArrayList()
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    if (null != args) {
      // -1 when the key is absent.
      rowItems = args.getInt(KEY_ROW_ITEMS, -1)
      mediaQueryLink = args.getString(KEY_MEDIA_QUERY_LINK)
      // as? leaves the context null when the stored value is missing or is not a FilterContext.
      filterContext = args.getSerializable(KEY_FILTER_CONTEXT) as? FilterContext
      // A missing list falls back to an empty one, so links stays non-null.
      links = args.getParcelableArrayList(KEY_LINKS) ?: ArrayList()
    }
  }

  /**
   * Does nothing while no listener is set.
   */
  fun onLoad() {
    if (null != onLoadListener) {
      onLoadListener!!.onLoad(this)
    }
  }

  abstract fun getClickListenerSelector(): ClickListenerSelector

}
