/*
 * Builds HAL links that describe Chromecast media routes, and holds the relation name, device
 * profile strings and device categories used with them.
 */
package fi.lanrovia.hbx.api.client.util

import androidx.mediarouter.media.MediaRouter
import com.theoryinpractise.halbuilder.api.Link

object ChromeCastHelper {

    const val CHROMECAST_REL = "chromecast"
    const val SCREEN_DEVICE_PROFILE = "http://api.service.example/a/xrtv/profiles/device/sc/"
    const val TV_DEVICE_PROFILE = "http://api.service.example/a/xrtv/profiles/device/tv/"
    const val CHROMECAST_DEVICE_PROFILE = "hiboxapp/xrtv/device/cc"

    /**
     * The route id becomes the link target, and the route's display name goes with the fixed
     * chromecast rel and device profile.
     */
    fun routeInfoToLink(input: MediaRouter.RouteInfo): Link  {
        return Link(null, CHROMECAST_REL, input.id, "Chromecast device", input.name, null, CHROMECAST_DEVICE_PROFILE)
    }

    enum class DeviceType {
        TV, CHROMECAST, SCREEN, UNKNOWN
    }


}
