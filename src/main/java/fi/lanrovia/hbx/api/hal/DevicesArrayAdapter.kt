/*
 * Lists playback devices as HAL links and renders each one as a row whose layout is chosen by the
 * link's profile. Links sit in a multimap keyed by device type. add files them under TV, and
 * updateRouteInfo swaps in the current cast routes while keeping the TV and screen entries.
 * getView inflates a row, binds its title and click target, and marks the row matching the app's
 * current playback device as activated. Row clicks go back to the hosting context through
 * DeviceAdapterCallbacks.
 */
package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.media.MediaRouter

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper.DeviceType
import fi.lanrovia.hbx.api.hal.data.StringService

/**
 * mLayoutResourceMap maps a link profile to the row layout used for it. Profiles missing from it
 * get the empty layout.
 */
class DevicesArrayAdapter(private val mContext: Context, private val mLayoutResourceMap: Map<String, Int>) : ArrayAdapter<Any>(mContext, 0), View.OnClickListener {
  /**
   * Values are kept in per-type lists, and positions count across all types flattened by values().
   * getCount, getItem and getLinks all read this flattened view.
   */
  private val devicesMap: ListMultimap<DeviceType, Link> = ArrayListMultimap.create<DeviceType, Link>()
  private var callbacks: DeviceAdapterCallbacks? = null

  /**
   * Callbacks are wired only when the context itself implements DeviceAdapterCallbacks; otherwise
   * row clicks are ignored.
   */
  init {
    if (mContext is DeviceAdapterCallbacks) {
      callbacks = mContext as DeviceAdapterCallbacks
    }
  }
  
  fun getMContext(): Context {
    return mContext;
  }

  /**
   * Every link added here is stored under TV regardless of its profile, and the list is refreshed
   * at once.
   */
  fun add(device: Link?) {
    devicesMap.put(DeviceType.TV, device)
    notifyDataSetChanged()
  }

  /**
   * Routes the ArrayAdapter entry point into the multimap. A non-Link argument fails the cast with
   * ClassCastException.
   */
  override fun add(o: Any?) {
    add(o as Link?)
  }

  override fun getCount(): Int =devicesMap.size()
  

  /**
   * Walks the flattened values up to the index, so each call is linear in the item count, and an
   * index past the end throws.
   */
  override fun getItem(position: Int): Link? =devicesMap.values().elementAt(position)
  
  
  /**
   * The type comes from the link's profile, not from the key the link is stored under. A link
   * added through add with a cast profile therefore still reports CHROMECAST. A missing or unknown
   * profile gives UNKNOWN.
   */
  override fun getItemViewType(position: Int): Int {
    val link = getItem(position)
    
    val deviceType = if (link == null) DeviceType.UNKNOWN else deviceTypesByProfile[link.profile] ?: DeviceType.UNKNOWN
    
    return deviceType.ordinal
  }

  fun getLinks(): List<Link> = devicesMap.values().toList()

  override fun getView(position: Int, convertViewIn: View?, parent: ViewGroup): View {
    val devices: List<Link> = devicesMap.values().toList<Link>()
    val link: Link? = getItem(position)
    
    if (link == null || link.profile == null || !mLayoutResourceMap.containsKey(link.profile))
      Log.w(TAG, StringBuilder("Unsupported device type: ").append(link?.profile).toString())
    
    val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    
    // A link with no profile, or with a profile missing from mLayoutResourceMap, is logged above
    // and drawn with the empty layout.
    val layoutResource: Int = if (link == null || link.profile == null || !mLayoutResourceMap.containsKey(link.profile)) R.layout.empty_layout else mLayoutResourceMap.get(link.profile)!!.toInt()
    
    val view: View = inflater.inflate(layoutResource, parent, false)
    // A null link gets only the empty row, with nothing bound.
    if (link == null) return view
   
    if (devices.size >= position) {
      StringBuilder("Binding: ").append(link.name).toString()
      val titleTextView: TextView = view.findViewById<TextView>(androidx.media.R.id.title)!!
      val title: String? = link.title
      titleTextView.setText(title)
      val container = view.findViewById<View>(R.id.container)!!
      // The container carries the link as its tag, and onClick reads it back, so every bound row
      // must set it.
      container.setOnClickListener(this)
      container.setTag(link)
      val href: String = link.href
      // the default route is this device itself
      if (href.endsWith(":DEFAULT_ROUTE")) {
        val deviceTypeView: TextView = view.findViewById<TextView>(R.id.description)!!
        // The description text is read from the inflated layout before it is overwritten below.
        // Only the exact text Tablet picks the tablet icon; anything else picks the phone icon.
        val deviceTypeText: String = deviceTypeView.getText().toString()
        val deviceIcon: ImageView = view.findViewById<ImageView>(R.id.device_icon)!!
        deviceIcon.setImageResource(if (deviceTypeText.compareTo("Tablet") == 0) R.drawable.ic_icon_tablet else R.drawable.ic_icon_phone)
        deviceTypeView.setText(StringService.getText(mContext, R.string.general_this_device))
      }
      // With no playback device chosen, only the default-route row is shown as activated.
      if (null == LanroviaMobileApplication.playbackDeviceLink) {
        view.setActivated(href.endsWith(":DEFAULT_ROUTE"))
      } else if (getItemViewType(position) == DeviceType.CHROMECAST.ordinal && !LanroviaMobileApplication.isDefaultRouteSelected()) {
        val imageView = view.findViewById<ImageView>(R.id.device_icon)!!
        val itemHref = LanroviaMobileApplication.playbackDeviceLink?.href
        if (itemHref != link.href) {
          view.setActivated(false)
        } else {
          // Indicate the playing device with a tinted status icon
          val notificationIcon = AppCompatResources.getDrawable(mContext, R.drawable.cast_ic_notification_on)
          if (null != notificationIcon) {
            DrawableCompat.setTint(notificationIcon, mContext.getResources().getColor(R.color.skin_primary_color))
            imageView.setImageDrawable(notificationIcon)
          }
          view.setActivated(true)
        }
      } else {
        // Any other row is activated exactly when its href equals the playback device's href.
        if (LanroviaMobileApplication.playbackDeviceLink?.href != link.href) {
          view.setActivated(false)
        } else {
          view.setActivated(true)
        }
      }
    }
    return view
  }

  override fun onClick(v: View) {
    // Relies on the tag set in getView being a Link.
    callbacks?.onDeviceClick(v.getTag() as Link)
  }

  interface DeviceAdapterCallbacks {
    fun onDeviceClick(v: Link)
  }

  fun updateRouteInfo(routeInfoList: List<MediaRouter.RouteInfo>) {
    for (routeInfo in routeInfoList) {
      StringBuilder("Found chromecast device: ").append(routeInfo.name).append(", ").append(routeInfo.description).append(", ").append(routeInfo.id).toString()
    }
    // TV and screen lists are taken out and put back, so only the CHROMECAST entries are replaced.
    // Routes whose id contains a hyphen are dropped before conversion; an id such as a-b is
    // skipped.
    devicesMap.removeAll(DeviceType.CHROMECAST)
    val tvs: List<Link> = devicesMap.removeAll(DeviceType.TV)
    val screenCasts: List<Link> = devicesMap.removeAll(DeviceType.SCREEN)
    devicesMap.putAll(DeviceType.CHROMECAST, routeInfoList.filter  { o: MediaRouter.RouteInfo -> !o.id.contains('-'); }.map { o: MediaRouter.RouteInfo -> ChromeCastHelper.routeInfoToLink(o) })
    devicesMap.putAll(DeviceType.TV, tvs)
    devicesMap.putAll(DeviceType.SCREEN, screenCasts)
    notifyDataSetChanged()
  }
  
  companion object {
    val TAG: String = DevicesArrayAdapter::class.java.simpleName
    /**
     * Profile-to-type table used by getItemViewType; any other profile maps to UNKNOWN.
     */
    val deviceTypesByProfile: Map<String, DeviceType> = mapOf<String, DeviceType>(
      "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to DeviceType.SCREEN,
          "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to DeviceType.TV,
          "hiboxapp/xrtv/device/cc" to DeviceType.CHROMECAST)
  }
}
