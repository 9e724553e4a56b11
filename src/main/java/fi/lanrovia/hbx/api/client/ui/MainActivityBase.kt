/*
 * Startup screen that walks a chain of HAL requests and hands off to the first non-TV menu item it
 * finds. initData, run from onStart when logged in, fetches the service root as task 1 and starts
 * channel and now-playing EPG fetches; each later request is started from
 * onAsyncHALContentTaskDone according to the finished task's ID. A task that yields no
 * representation is routed by its last HTTP status to a toast, sign-out, the login screen or
 * finish, and never reaches the base handler. Task 1 saves rootRepresentation and deviceLink,
 * which loadMenu and task 2 read later.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.DeviceForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.ProvisionDeviceForm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import fi.lanrovia.hbx.mediaplayer.util.Security

import java.net.HttpURLConnection

/**
 * Startup runs as a chain of task IDs. Task 1 fetches the service root. With lannebex, task 5
 * fetches the provisionings, task 6 fetches the device form and task 7 posts it. Task 2 loads the
 * menu. Task 3 checks the device record and may post its firmware as task 4.
 */
abstract class MainActivityBase: DataAccessActivity() {

    /**
     * Set when doLogin opens LoginActivity and cleared by any login result, whatever its result
     * code, so only one login screen is started at a time.
     */
    private var loginShowing = false

    /**
     * Task 1's response; loadMenu reads the menu link from it, so loadMenu before task 1 succeeds
     * finds nothing and finishes the activity.
     */
    var rootRepresentation: ReadableRepresentation? = null
    private var serviceTask: AsyncHALContentTask? = null

    /**
     * Overwritten only when a root response carries a device link, so an earlier value survives a
     * root without one.
     */
    var deviceLink: Link? = null

    /**
     * Security.getSerial runs on first read of deviceSerial, in task 3 or task 6, not when the
     * activity is constructed.
     */
    private val serialProvider = lazy {
        Security.getSerial(context)
    }
    private val deviceSerial by serialProvider

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        // A null representation marks a failed task; the status code picks the reaction.
        if (resultingRR == null) {

            val code = getLastResponseCodeForTask(taskID)
            when (code) {
                HttpURLConnection.HTTP_UNAVAILABLE -> {
                    val text = StringService.getText(this, R.string.error_maintenance)
                    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                    toast.show()
                }

                HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    val msg = getLastErrorMessageForTask(taskID)
                    Log.w(tag, "Got code forbidden: $msg")
                }

                // 502 (bad gateway) and 504 sign out like 429 and show the long
                // service-unavailable toast.
                502, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                    signOut()
                    val text = StringService.getText(this, R.string.general_service_unavailable)
                    val toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
                    toast.show()
                }

                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    signOut()
                }

                // Not found or bad request opens the sign-in screen through a menu item built for
                // LoginActivity, and this activity stays open.
                HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_REQUEST -> {
                    val text = StringService.getText(this, R.string.error_server_no_data)
                    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                    toast.show()
                    val item = HbxMenuItem(
                        R.string.menu_sign_in,
                        HttpClientHelper.getServerUrl(this) + "/pctv/resources/app/assets/drawables/settings-icon.png",
                        HbxMenuItem.MainMenuType.SIGN_IN,
                        true,
                        LoginActivity::class.java.name
                    )
                    startActivityFromMenuItem(item)
                }

                429 -> {
                    signOut()
                    val text = StringService.getText(this, R.string.general_service_unavailable)
                    val toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
                    toast.show()
                }

                else -> {
                    val text = StringService.getText(this, R.string.error_server_no_data)
                    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
                    toast.show()
                    finish()
                }
            }

            // Every failure returns false without calling the base handler.
            return false
        }

        when (taskID) {
            1 -> {
                rootRepresentation = resultingRR

                // The local shadows the field, which is assigned only when the link exists.
                val deviceLink = resultingRR.getLinkByRel(getString(R.string.xrtv_device))
                if (deviceLink != null) {
                    this.deviceLink = deviceLink
                }

                if (!resources.getBoolean(R.bool.uses_lannebex)) {
                    loadMenu()
                }
                else {
                    val provisionings =
                        resultingRR.getLinkByRel(getString(R.string.xrtv_provisionings))
                    // A missing provisionings link or a null from execute falls back to loading
                    // the menu directly, so startup always continues.
                    if (provisionings == null ||
                        AsyncHALContentTask(this as Context, 5)
                            .execute(provisionings.href) == null
                    ) {
                        loadMenu()
                    }
                }
            }
            2 -> {
                // The first menu node that becomes an HbxMenuItem of a type other than MENU_TV is
                // launched and ends the loop; TV items and non-menu objects are skipped.
                for (representation in resultingRR.getResourcesByRel(getString(
                    R.string.xrtv_menu_node
                ))) {
                    representation.resourceLink.toString()
                    val obj =
                        HalObjectInstantiator.getObjectFromReadableRepresentation(representation)
                    if (obj is HbxMenuItem) {
                        val item = obj
                        if (item.type != HbxMenuItem.MainMenuType.MENU_TV) {
                            val msg = "Launching main activity: $item"
                            startActivityFromMenuItem(item)
                            finish()
                            break
                        }
                    }
                }

                // Runs even after a menu item was launched, because finish does not stop this
                // method; the device record fetch becomes task 3.
                deviceLink?.let {
                    AsyncHALContentTask(this as Context, 3)
                        .execute(it.href)
                }
            }
            3 -> {
                // Null properties skip both the firmware and serial checks, so no sign-out
                // happens.
                resultingRR.properties?.let {
                    var doNotSignOut = false

                    // When the device's firmware property differs from this fixed string, the
                    // first edit-form is posted with it as task 4; with no edit-form nothing is
                    // posted, and task 4 has no case of its own below.
                    if (it["firmware"] != "20.01-release-build2020030316") {
                        val editForm = resultingRR.getResourcesByRel("edit-form")
                        if (editForm.isNotEmpty()) {
                            val form = DeviceForm(editForm[0])
                            form.setProperty("firmware", "20.01-release-build2020030316")

                            PostFormAsyncHalContentTask(this as Context, 4)
                                .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    form
                                )
                        }
                    }

                    // A missing serial leaves doNotSignOut false, so the user is signed out; for
                    // example, a stored serial of A against a device serial of B also signs out,
                    // and only an exact match keeps the session.
                    if (it["serial"] != null) {
                        doNotSignOut = it["serial"] == deviceSerial
                    }

                    if (!doNotSignOut) {
                        Toast.makeText(context, R.string.error_drm_uuid_changed, Toast.LENGTH_LONG)
                            .show()
                        signOut()
                    }
                }
            }

            // Only the provisioning link named "lannebex-3.3-web" is used. Without it the menu
            // loads directly.
            5 -> {
                // The first provisioning link carrying this name is chosen; any others are
                // ignored.
                val provisionings = resultingRR.getLinksByRel(
                    getString(R.string.xrtv_provisioning)
                )
                    .firstOrNull { it.name == "lannebex-3.3-web" }

                if (provisionings == null || AsyncHALContentTask(this as Context, 6)
                        .execute(provisionings.href ) == null) {
                    loadMenu()
                }
            }

            6 -> {
                // Only the first provision-device form is used; if there is none, nothing is
                // posted.
                val formResource = resultingRR.getResourcesByRel(getString(R.string.xrtv_provision_device_form))
                    .firstOrNull()

                formResource?.let {
                    ProvisionDeviceForm(it).let { provForm ->
                        provForm.setIdentifier(deviceSerial)
                        // Posted on the thread pool executor, so task 7 runs alongside the menu
                        // request instead of queuing behind it on the default serial executor.
                        PostFormAsyncHalContentTask(this as Context, 7)
                            .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                provForm
                            )
                    }
                }

                // The menu loads whether or not a provisioning form was posted.
                loadMenu()
            }
        }

        // Successful tasks, including 4 and 7 that have no case here, return whatever the base
        // handler decides.
        return super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        if (resources.getBoolean(R.bool.uses_fadein_actionbar)) {
            // action bar overlay window feature
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)
        }

        super.onCreate(savedInstanceState)

        // With casting enabled but no cast context, only the finishing layout is shown; otherwise
        // a splash with a no-UI theme and a hidden action bar is shown while the requests run.
        if (resources.getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing)
        } else {
            showWaitSpinner = true

            setTheme(R.style.NoUiAppTheme)
            setContentView(R.layout.splash)
            supportActionBar?.hide()
        }

        // Runtime permissions exist from API 23; FOREGROUND_SERVICE is requested only from API 28,
        // and no request is made when every needed permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var permissionsToRequest = arrayOf<String>()
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest = permissionsToRequest.plus(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest = permissionsToRequest.plus(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest = permissionsToRequest.plus(Manifest.permission.FOREGROUND_SERVICE)
            }

            if (!permissionsToRequest.isEmpty()) {
                requestPermissions(permissionsToRequest, 1)
            }
        }
    }

    /**
     * Starts task 2 from the root's menu link; a missing link or a null from execute ends the
     * activity.
     */
    private fun loadMenu() {
        val menu = rootRepresentation?.getLinkByRel(getString(R.string.xrtv_menu))

        if (menu == null || AsyncHALContentTask(this as Context, 2)
                .execute(menu.href) == null
        ) {
            finish()
        }
    }

    override fun shouldRecreateOnLocaleChange() = false

    override fun doLogin() {

        if (!loginShowing) {
            loginShowing = true
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_ID)
        }
        else {
            Log.i(tag, "Login screen already showing")
        }
    }

    /**
     * Called on every onStart while logged in, so each return to this screen refetches the root
     * and restarts the task chain and EPG fetches.
     */
    override fun initData() {

        serviceTask = AsyncHALContentTask(this as Context, 1)
        serviceTask?.execute(HttpClientHelper.getServiceUrl(this@MainActivityBase))

        EPGService.runFetchChannelData(this)
        EPGService.runFetchProgramsNowData(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == LOGIN_REQUEST_ID) {
            loginShowing = false
        }
    }

    override fun onStart() {
        super.onStart()
        // When not logged in nothing loads here.
        if (isLoggedIn) {

            initData()
        }
    }

    companion object {
        val tag: String = MainActivityBase::class.java.simpleName
    }

}
