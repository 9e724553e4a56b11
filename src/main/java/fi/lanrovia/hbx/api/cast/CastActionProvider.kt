/*
 * Shows a toolbar cast icon that reflects whether the app's playback device is the default route,
 * and opens DevicesActivity when tapped. On construction it registers itself as a playback-device
 * listener. If casting is enabled and Play services are available, it also subscribes a
 * MediaRouter callback for the app's receiver category. When a route is selected while the current
 * playback link has the cc profile, the link is rebuilt from that route. If a register form was
 * flagged, a background coroutine then fetches the devices resource and submits the cast-device
 * registration form. The icon is refreshed from the route callback, the device listener and view
 * creation.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.view.ActionProvider
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.datastructures.forms.RegisterCastDeviceForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CastActionProvider(private val mContext: Context) : ActionProvider(mContext), LanroviaMobileApplication.PlaybackDeviceChangedListener {

    lateinit var castButton: ImageView

    private val mediaRouterCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter?, route: MediaRouter.RouteInfo) {
            super.onRouteSelected(router, route)

            LanroviaMobileApplication.playbackDeviceLink?.let {
                // The link is replaced only when the current device already has the cc profile. A
                // null link or another profile leaves it as it is, but the icon is still refreshed
                // below.
                if (it.profile == "hiboxapp/xrtv/device/cc") {
                    LanroviaMobileApplication.playbackDeviceLink = ChromeCastHelper.routeInfoToLink(route)

                    if (HttpClientHelper.hasDeviceRegisterForm) {
                        // The flag is cleared before the check starts, so later route selections
                        // do not launch another registration unless something sets the flag again.
                        HttpClientHelper.hasDeviceRegisterForm = false
                        checkCastRegistration()
                    }
                }
            }
            updateCastButtonIcon()
        }

    }

    private var mediaRouteSelector: MediaRouteSelector? = null

    /**
     * Fills in a fixed model and name, and prefers the option labelled "Chromecast". An HTTP code
     * from 200 to 204 counts as success; any other code logs the server's message, and a null code
     * logs nothing.
     */
    private suspend fun registerCastDevice(rr: ReadableRepresentation) {
        val form = RegisterCastDeviceForm(rr)
        form.model = "ChromeCast"
        form.name = "RegisteredChromeCast"

        // Prefer the Chromecast option when the form offers one
        form.options.firstOrNull { it.label == "Chromecast" }?.let {
            form.selectedOption = it
        }

        // An index of -1 is taken as no selected option, so nothing is sent and a warning is
        // logged instead.
        if(form.selectedOptionIndex != -1) {
            val response =  HalAPI.sendFormAsync(mContext, form).await()
            response.halReader.responseCode?.let {
                if (200 <= it && 204 >= it) {
                    Log.i(TAG, "Successfully registered chrome cast device")
                } else {
                    val err = response.halReader.errorResponseRR?.getValue("message")
                    Log.w(TAG, "Failed to enable chrome casting: $err")
                }
            }
        }
        else
            Log.w(TAG, "Chromecast was not an option in the register chrome cast device form")
    }

    /**
     * Runs on GlobalScope, so the work outlives this provider and its activity. It requests the
     * service URL plus the devices path and uses only the first resource under the
     * register-castdevice-form rel. A missing response or resource ends the work silently.
     */
    fun checkCastRegistration() {
        GlobalScope.launch(CoroutineName("Checking chrome cast registration")) {
            val hal = HalAPI.getHal(mContext, arrayOf(
                    HttpClientHelper.getServiceUrl(mContext),
                    mContext.getString(R.string.hal_devices)))
            hal.responseRR?.let { responseRR ->
                responseRR.getResourcesByRel("xrtv:register-castdevice-form").getOrNull(0)?.let {
                    registerCastDevice(it)
                }
            }
        }
    }

    fun updateCastButtonIcon() {
        // The default route gives the plain icon; any other selected route gives the connected
        // icon.
        val castButtonIcon: Int = if (LanroviaMobileApplication.isDefaultRouteSelected()) {
            R.drawable.ic_icon_hicast
        } else {
            R.drawable.ic_icon_hicast_connected
        }
        // castButton is only set in onCreateActionView, which shows the icon of that moment.
        if (::castButton.isInitialized) castButton.setImageResource(castButtonIcon)
    }

    /**
     * Returns the context the ActionProvider was built with, which is the same one held in
     * mContext.
     */
    fun getContextForAutoRemoval(): Context {
        return super.getContext()
    }

    override fun isVisible(): Boolean {
        return true
    }

    override fun onCreateActionView(): View {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.cast_action_provider, null)
        // Throws if the inflated layout has no cast_button view.
        castButton = view.findViewById(R.id.cast_button)!!
        updateCastButtonIcon()
        castButton.setOnClickListener({
            val intent = Intent(mContext, DevicesActivity::class.java)
            mContext.startActivity(intent)
        })

        return view
    }
    override fun onPerformDefaultAction(): Boolean {
        return false
    }

    override fun onPlaybackDeviceChanged(newDevice: Link?) {
        updateCastButtonIcon()
    }

    /**
     * Together with isVisible returning true, this keeps the menu item shown whatever its own
     * visibility flag says.
     */
    override fun overridesItemVisibility(): Boolean {
        return true
    }

    override fun refreshVisibility() {
        super.refreshVisibility()
    }


    companion object {
        private val TAG: String = CastActionProvider::class.java.simpleName
    }

    /**
     * Runs after the property initializers above, so mediaRouterCallback already exists when it is
     * handed to MediaRouter.
     */
    init {
        LanroviaMobileApplication.addPlaybackDeviceChangedListener(this)

        val activity = mContext as? DataAccessActivity

        if (mContext.resources.getBoolean(R.bool.enable_cast)) {
            val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
            if (resultCode != ConnectionResult.SUCCESS) {
                GoogleApiAvailability.getInstance().showErrorNotification(getContext(), resultCode)
            } else {
                try {
                    // Called for its side effect of setting up the cast framework. A
                    // RuntimeException from here on is caught below, which leaves
                    // mediaRouteSelector null and registers no route callback.
                    CastContext.getSharedInstance(mContext)
                    val selector = MediaRouteSelector.Builder()
                            .addControlCategory(CastMediaControlIntent.categoryForCast(mContext.getString(R.string.cast_receiver_id)))
                            .build()
                    mediaRouteSelector = selector

                    MediaRouter.getInstance(mContext).addCallback(selector, mediaRouterCallback)


                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
