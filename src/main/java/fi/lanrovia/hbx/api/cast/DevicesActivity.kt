/*
 * Shows a list of playback devices gathered from two sources: TV devices read page by page from
 * the HAL devices resource, and Cast routes reported by MediaRouter. onCreate builds the adapter
 * with a map from profile to layout, starts the first HAL fetch and seeds the list with Cast
 * routes. onStart and onStop add and remove the route callback, so route discovery runs only while
 * the screen is visible. Each finished fetch adds TV links and, if the page has a next link,
 * starts another fetch with the same task ID. A click on a row selects the matching Cast route or
 * TV link and stores it as the app-wide playback device.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ListView

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.DevicesArrayAdapter
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class DevicesActivity : DataAccessActivity(), DevicesArrayAdapter.DeviceAdapterCallbacks {

    companion object {
        internal val className: String = DevicesActivity::class.java.simpleName
    }

    private lateinit var devicesList: ListView
    private lateinit var devicesAdapter: DevicesArrayAdapter

    private var routeSelector: MediaRouteSelector? = null
    private lateinit var mediaRouter: MediaRouter
    /**
     * Link of the chosen device: set from a Cast route when one is selected, reset to the default
     * route on unselection, set directly for TV devices and cleared for unknown profiles.
     */
    private var selectedRouteLink: Link? = null

    override fun initData() {
        // Task ID 1 routes the result to the devices branch in onAsyncHALContentTaskDone; the
        // service URL and the devices path are passed as two separate arguments.
        AsyncHALContentTask(this as Context, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_devices)))
    }

    //------------------------------------------------
    // AsyncHALContentTask callbacks

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        // Results that arrive after the activity has begun finishing, or that carry no
        // representation, are ignored and reported as not handled.
        if (isFinishing) return false
        if (resultingRR == null) return false

        when (taskID) {
            1 -> {
                val devices = resultingRR.getLinksByRel("xrtv:device")

                devices.forEach { link ->
                    Log.d(className, "Found device ${link.title} with profile: ${link.profile}")
                    // Links without a profile are skipped, and only links with the TV profile are
                    // added, so no other profile in the response reaches the adapter by this path.
                    val devProfile = link.profile ?: return@forEach
                    if (devProfile.contentEquals("http://api.hbx.fi/a/xrtv/profiles/device/tv/")) {
                        devicesAdapter.add(link)
                    }
                }
                // The list is refreshed once per page rather than once per added link.
                devicesAdapter.notifyDataSetChanged()

                // Paging: every page with a next link starts another task with ID 1, so pages keep
                // adding to the same adapter until a page has none. For example, three pages lead
                // to three tasks and three refreshes.
                if (resultingRR.getLinkByRel(getString(R.string.hal_next)) != null) {
                    val nextUrl = resultingRR.getLinkByRel(getString(R.string.hal_next))
                    AsyncHALContentTask(this as Context, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextUrl.href)
                }
            }
        }

        return true
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        super.onAsyncHALContentTaskCanceled(taskID)
        // A canceled fetch closes the screen instead of leaving a partial list.
        finish()
    }

    private val mediaRouterCallback = object: MediaRouter.Callback() {
        override fun onProviderAdded(router: MediaRouter?, provider: MediaRouter.ProviderInfo) {
            super.onProviderAdded(router, provider)
            Log.d(className, "Provider added: $provider, id: ${provider.packageName}")
        }

        override fun onProviderChanged(router: MediaRouter?, provider: MediaRouter.ProviderInfo) {
            super.onProviderChanged(router, provider)
            Log.d(className, "Provider changed: $provider, id: ${provider.packageName}")
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteChanged(router, route)
            Log.d(className, "Route Changed: $route")
            // The adapter is given the router's full current route list, not just the route that
            // changed.
            val routeList = router.routes.toList()
            devicesAdapter.updateRouteInfo(routeList)
        }

        override fun onRoutePresentationDisplayChanged(router: MediaRouter?, route: MediaRouter.RouteInfo) {
            super.onRoutePresentationDisplayChanged(router, route)
            Log.d(className, "Route presentation display changed: $route, id: ${route.id}")
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteRemoved(router, route)
            Log.d(className, "Route removed: $route, id: ${route.id}")
            val routeList = router.routes.toList()
            devicesAdapter.updateRouteInfo(routeList)
        }

        override fun onRouteSelected(router: MediaRouter?, route: MediaRouter.RouteInfo) {
            super.onRouteSelected(router, route)
            selectedRouteLink = ChromeCastHelper.routeInfoToLink(route)
        }

        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteUnselected(router, route)
            // After unselection, the router's default route becomes the selected link.
            selectedRouteLink = ChromeCastHelper.routeInfoToLink(mediaRouter.defaultRoute)
        }

        // Applies the same reset for the overload that also receives a reason code.
        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            super.onRouteUnselected(router, route, reason)
            selectedRouteLink = ChromeCastHelper.routeInfoToLink(mediaRouter.defaultRoute)
        }
    }

    //------------------------------------------------
    // Activity callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_devices)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        devicesList = findViewById(R.id.device_list)!!
        val options = mCastContext?.castOptions
        val mediaOptions = options?.castMediaOptions

        // Maps each device profile string to a row layout resource. The Cast key is the same
        // profile string that onDeviceClick compares against.
        devicesAdapter = DevicesArrayAdapter(this, mapOf<String, Int>(
                "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to R.layout.box_dlx_item,
                "hiboxapp/xrtv/device/cc" to R.layout.box_chromecast_item,
                "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to R.layout.box_item
        ))

        devicesList.adapter = devicesAdapter
        // The adapter is attached before initData, so fetched TV links have a list to go into.
        initData()

        // When mCastContext is null, no selector is built and the default route is added as the
        // only route entry.
        if (mCastContext != null) {
            mediaRouter = MediaRouter.getInstance(this)

            // create the route selector for cast devices
            routeSelector = MediaRouteSelector.Builder()
                    .addControlCategory(
                            CastMediaControlIntent.categoryForCast(getString(R.string.cast_receiver_id))
                    ).build()

            // Add all discovered cast routes to Cast Devices List
            val routeList = mediaRouter.routes
            devicesAdapter.updateRouteInfo(routeList)
        } else {
            mediaRouter = MediaRouter.getInstance(this)
            devicesAdapter.add(ChromeCastHelper.routeInfoToLink(mediaRouter.defaultRoute))
        }
    }

    override fun onStart() {
        super.onStart()
        if (mCastContext != null) {
            val routeList = mediaRouter.routes ?: emptyList()
            devicesAdapter.updateRouteInfo(routeList)
            // Discovery is requested only between onStart and onStop. routeSelector is set here
            // because onCreate builds it under the same null check.
            mediaRouter.addCallback(routeSelector!!, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        }
    }

    override fun onStop() {
        if (mCastContext != null) {
            mediaRouter.removeCallback(mediaRouterCallback)
        }
        super.onStop()
    }

    override fun onDeviceClick(deviceLink: Link) {
        Log.d(className, "Device selected: " + deviceLink.profile)

        // Cast rows hold the route ID in href, so the matching route is found by ID and selected.
        // If no route matches, neither the selection nor the playback device changes.
        if (deviceLink.profile == "hiboxapp/xrtv/device/cc") {
            // Chromecast route selected. Let's make sure selected route is set
            val mediaRoutes = mediaRouter.routes
            mediaRoutes.forEach { route ->
                if (route.id == deviceLink.href) {
                    mediaRouter.selectRoute(route)
                    LanroviaMobileApplication.playbackDeviceLink = deviceLink
                }
            }
        } else if (deviceLink.profile == "http://api.hbx.fi/a/xrtv/profiles/device/tv/") {
            // TV device selected, deselect any cast route
            if (mCastContext != null) mediaRouter.selectRoute(mediaRouter.defaultRoute)
            selectedRouteLink = deviceLink
            LanroviaMobileApplication.playbackDeviceLink = deviceLink
        } else {
            // unknown device, clear the playback device
            selectedRouteLink = null
            LanroviaMobileApplication.playbackDeviceLink = null
        }

        // The list is redrawn after every click, whichever branch ran.
        devicesAdapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name on every resume, including returns from other screens.
        setCurrentScreenName("Devices")
    }
}
