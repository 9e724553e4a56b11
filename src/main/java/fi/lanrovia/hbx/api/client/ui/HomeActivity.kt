/*
 * Home screen that loads the HAL media resource and then prepares whichever content fragment
 * onCreate installed. onCreate shows a component widget fragment when mComponents is set and a
 * list menu fragment otherwise, or only a finishing layout when casting is enabled but no cast
 * context exists. initData starts task 0, from onPostCreate when already logged in and again after
 * a successful login. When task 0 completes, the callback defers to DataAccessActivity first, and
 * refreshes now-playing EPG data and initializes the fragment only when that returns true.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment

class HomeActivity : DataAccessActivity() {

    /**
     * Clears the title before the base handles the intent.
     */
    override fun handleIntent(intent: Intent) {
        title = ""
        super.handleIntent(intent)
    }

    /**
     * onCreate sets at most one of these two; on the finishing-layout path both stay null, so task
     * 0 completion initializes nothing.
     */
    private var menuFragment: Fragment? = null
    private var widgetFragment: Fragment? = null

    /**
     * Replaced on each initData call, so it refers only to the latest request.
     */
    private var halContentTask: AsyncHALContentTask? = null

    override fun initData() {
        // Task ID 0 is the only case onAsyncHALContentTaskDone handles here; the service URL and
        // the hal_media string are both passed to execute.
        halContentTask = AsyncHALContentTask(this as Context, 0)
        halContentTask?.execute(HttpClientHelper.getServiceUrl(this@HomeActivity),
            getString(R.string.hal_media))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a login that returns RESULT_OK reloads data; a cancelled login leaves the screen
        // unchanged.
        if (requestCode == LOGIN_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                val msg = "Login Result was: $resultCode"
                initData()
            }
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {

        // The base result is computed first and returned unchanged for every task ID.
        val ret: Boolean =
            super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        when (taskID) {
            0 -> {
                // A false base result stops here, so neither the EPG fetch nor fragment init runs
                // for a failed load.
                if (!ret) return ret

                EPGService.runFetchProgramsNowData(this)

                if (menuFragment is DataAccessFragment) {
                    (menuFragment as DataAccessFragment).init()
                }

                if (widgetFragment is ComponentFragment) {
                    (widgetFragment as ComponentFragment).init()
                }
            }
        }

        return ret
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // AppCompat window features must be requested before content is set, so this comes ahead
        // of super.onCreate and setContentView.
        if (resources.getBoolean(R.bool.uses_fadein_actionbar)) {
            // action bar overlay window feature
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)
        }

        super.onCreate(savedInstanceState)

        if (resources.getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing)
        }
        else {
            showWaitSpinner = true
            setContentView(R.layout.activity_main)

            // Copied to a local so the null check can smart-cast it.
            val components = mComponents
            if (components != null) {
                val comp = ComponentFragment.newInstance(components)
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_widget_container,
                        comp
                    ).commitAllowingStateLoss()
                widgetFragment = comp
            }
            else {
                val menu = HListMenuFragment.newInstance()
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        menu
                    ).commitAllowingStateLoss()
                menuFragment = menu
            }

            // Runs the queued replace now, so the fragment's views are attached before the
            // findViewById lookups below.
            supportFragmentManager.executePendingTransactions()
        }

        // UI stuff
        val cab = customActionBar
        if (cab != null) {
            if (findViewById<View?>(R.id.observableScrollView) != null) {
                cab.setUpScrollFade(
                    findViewById(R.id.observableScrollView)!!,
                    R.id.observableScrollView
                )
            }

            if (findViewById<View?>(R.id.refresh_layout) != null) {
                cab.setUpSwipeRefresh(findViewById(R.id.refresh_layout)!!, R.id.refresh_layout)
            }
        }

        // The safe cast yields null when the layout has no refresh_layout or it is another view
        // type, and every later use checks for null.
        swipeRefreshLayout = findViewById<View>(R.id.refresh_layout) as?
                SwipeRefreshLayout
        val srl = swipeRefreshLayout
        if (srl != null) {
            // Pull-to-refresh starts disabled.
            srl.isEnabled = false
            srl.setOnRefreshListener {
                Log.i(
                    tag,
                    "Refreshing"
                )
                // With the menu fragment, widgetFragment is null and a refresh only logs.
                if (widgetFragment != null) {
                    val cab = customActionBar
                    if (cab != null) {
                        cab.refreshView(widgetFragment!!)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(
            R.menu.search_menu,
            menu
        )
        SearchUtil.SetupSearch(this, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Without a login nothing loads here; onActivityResult triggers initData after a
        // successful login instead.
        if (isLoggedIn) {
            initData()
        }
    }

    override fun onResume() {
        super.onResume()
        this.currentScreenName = "Home"
    }

    companion object {
        val tag: String = HomeActivity::class.java.simpleName
    }

}
