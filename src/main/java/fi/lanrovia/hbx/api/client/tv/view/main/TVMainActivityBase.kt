/*
 * Runs the TV main screen's start-up exchange with a HAL service and sends each finished request
 * to its branch by task ID in onAsyncHALContentTaskDone. For a logged-in user, initData fetches
 * the service root, keeps it in rootRepresentation, and then fetches the entry resource to find
 * the device link. The device resource is checked for firmware and serial, which can lead to a
 * form post or a sign-out. The provisioning branch picks a named link, fetches its form and posts
 * the device serial, and navigateToMenu then loads the menu through the cached root or finishes
 * the activity. Every result is also passed on to the base class.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.forms.DeviceForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.ProvisionDeviceForm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity
import fi.lanrovia.hbx.mediaplayer.util.Security

open class TVMainActivityBase : TVDataAccessActivity() {
    // save the representation here so that we can find anything from here
    private var rootRepresentation: ReadableRepresentation? = null
    /**
     * Read only once, on first use by the provisioning form. The device check calls
     * Security.getSerial again instead of using this value.
     */
    private val deviceSerial: String by lazy {
        Security.getSerial(this) }

    /**
     * Holds only the service-info and entry tasks. The other requests are started without keeping
     * a reference.
     */
    private var contentTask: AsyncHALContentTask? = null

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        if (resultingRR != null) {
            var resource: ReadableRepresentation?
            var links: List<Link>
            var link: Link?
            when (taskID) {
                TASK_ENTRY -> {
                    // let's get a link for xrtv:device
                    resource = resultingRR
                    // If there is no device link, the device check is never started for this
                    // session.
                    link = resource.getLinkByRel(getString(R.string.xrtv_device))
                    if (link != null)
                    {
                        // Fetch device information
                        AsyncHALContentTask(this as Context, TASK_FETCH_DEVICE).execute(link.href)
                    }
                }
                TASK_SERVICE_INFO -> {
                    // let's cache this for later
                    rootRepresentation = resultingRR
                    contentTask = AsyncHALContentTask(
                            this as Context, TASK_ENTRY)
                    contentTask?.execute(HttpClientHelper.getServiceUrl(this))

                }
                TASK_FETCH_DEVICE -> {

                    // let's verify that the software version and the serial are right. If the version is not, let's start updates...
                    resource = resultingRR
                    val deviceProperties: Map<String, Any?>? = resource.getProperties()

                    if (deviceProperties != null) {

                        val firmware: Any? = deviceProperties["firmware"]
                        // Any value other than the hard-coded string, including a missing
                        // property, leads to the update post.
                        if (firmware == null || firmware != "20.01-release-build2020030316") {
                            // First, let's get the form from the resource
                            val form = resource.getResourcesByRel("edit-form")
                            if (form.isNotEmpty()) {
                                val representation = form[0]
                                val deviceForm = DeviceForm(representation)
                                deviceForm.setProperty("firmware", "20.01-release-build2020030316")
                                // we assume that the server deals with this request
                                val postTask = PostFormAsyncHalContentTask(this as Context, TASK_POST_FW_UPDATE)
                                // executeOnExecutor with THREAD_POOL_EXECUTOR lets the post run
                                // alongside other tasks, instead of waiting in the serial queue
                                // that plain execute uses.
                                postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceForm)
                            }
                        }

                        val uuid = deviceProperties["serial"]

                        // The user is signed out whenever the stored serial differs from
                        // Security.getSerial, and also when the property is missing. For example,
                        // a device resource with no "serial" entry shows the toast and signs out.
                        if((uuid != null && uuid != Security.getSerial(this)) || uuid == null)
                        {
                            // report error to user
                            Toast.makeText(this,R.string.error_drm_uuid_changed, Toast.LENGTH_LONG).show()
                            // log out
                            signOut()


                        }
                    }
                }
                TASK_FETCH_DEVICE_PROVISIONING -> {

                    // let's fetch the form for provisioning the device.
                    resource = resultingRR
                    links = resource.getLinksByRel(getString(R.string.xrtv_provisioning))
                    // Only the link whose name matches the hard-coded string is used. If there is
                    // none, the menu is loaded instead.
                    link = links.firstOrNull { it.getName() == "lannebex-3.3-web" }
                    if(link == null || (AsyncHALContentTask(this as Context, TASK_FETCH_PROVISION_DEVICE_FORM).execute(link.href) == null))
                    {
                        // error. Go to menu.
                        navigateToMenu()
                    }
                }
                TASK_FETCH_PROVISION_DEVICE_FORM -> {
                    resource = resultingRR
                    var form = resource.getResourcesByRel(getString(R.string.xrtv_provision_device_form))
                    if(form.isNotEmpty())
                    {
                        var deviceForm = ProvisionDeviceForm(form.first())
                        deviceForm.setIdentifier(deviceSerial)

                        val postTask = PostFormAsyncHalContentTask(this as Context, TASK_POST_PROVISION_DEVICE_FORM)

                        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceForm)
                    }
                    // Runs whether or not a form was found, so the menu load starts without
                    // waiting for the post to finish.
                    navigateToMenu()
                }
            }
        }
        // Reached for every task ID and for a null result, so the base class still sees each
        // response. This includes the menu and post results, which have no branch here.
        return super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
    }

    /**
     * Starts the menu request from the cached service root. If there is no root or no menu link,
     * or execute returns null, the activity is finished.
     */
    internal fun navigateToMenu() {
        var done = false
        // start it with loading current content and menu.
        if (rootRepresentation != null) {
            val menuLink = rootRepresentation!!.getLinkByRel(
                    getString(R.string.xrtv_menu))

            if (menuLink != null) {
                if (AsyncHALContentTask(this as Context, TASK_GET_MENU).execute(menuLink.href) != null) {
                    done = true
                }
            }

        }
        if (!done) {
            finish()
        }
    }

    override fun initData() {
        contentTask = AsyncHALContentTask(this as Context, TASK_SERVICE_INFO)
        contentTask?.execute(HttpClientHelper.getServiceUrl(this))

        // fetch data
        EPGService.runFetchChannelData(this)
        EPGService.runFetchProgramsNowData(this)

        val frag = supportFragmentManager.findFragmentById(R.id.main_frame)

        // Only a MainFragment in the main frame is told to load. Any other fragment is left as it
        // is.
        when(frag) {
            is MainFragment -> {
                frag.initData()
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ){
        super.onActivityResult(requestCode,resultCode,data)

        // Only a successful login result calls loggedInHasChanged. A cancelled or failed login
        // changes nothing here.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                val log = "Login Result was: $resultCode"
                loggedInHasChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.showWaitSpinner = true
        setContentView(R.layout.tv_activity_main)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Without a login, nothing is fetched at this point.
        if(isLoggedIn)
            initData()

    }

    class PlaceholderFragment : DataAccessFragment() {

        override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
            // A null result is answered with false and never reaches the base class.
            if (resultingRR == null) {
                return false
            }
            return super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_main, container, false)
        }

        override fun onDestroyView(){
            super.onDestroyView()
        }

        companion object {
            private const val SECTION_REL = "section_rel"

            fun newInstance(sectionLink: Link): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                // Only the link's href is kept, stored in the arguments under SECTION_REL.
                args.putString(SECTION_REL, sectionLink.href)
                fragment.setArguments(args)
                return fragment
            }
        }


    }

    companion object {
        /**
         * Task IDs tag each request so its result reaches the right branch in
         * onAsyncHALContentTaskDone, so they must stay distinct.
         */
        private const val TASK_ENTRY = 0
        private const val TASK_SERVICE_INFO = 1
        private const val TASK_GET_MENU = 2
        private const val TASK_FETCH_DEVICE = 3
        private const val TASK_POST_FW_UPDATE = 4
        private const val TASK_FETCH_DEVICE_PROVISIONING = 5
        private const val TASK_FETCH_PROVISION_DEVICE_FORM = 6
        private const val TASK_POST_PROVISION_DEVICE_FORM = 7

        private const val LOGIN_REQUEST_CODE = 1000

        val simpleClassName = TVMainActivityBase::class.java.simpleName

        const val ACTIVITY_LOGOUT = 0
    }

}
