/*
 * Shows a ComponentFragment built from mComponents and starts a HAL content fetch for the service
 * URL. onCreate chooses a finishing layout with no fragment when casting is enabled but there is
 * no cast context; otherwise it uses the main layout and sets up the fragment. initData starts the
 * fetch and initialises the fragments. It runs from onPostCreate when logged in, after a
 * successful login result, and on each new intent once the fragment has been rebuilt.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import android.os.Bundle

class ComponentActivity : DataAccessActivity() {

    companion object {
        private val TAG = ComponentActivity::class.java.simpleName
    }

    private var componentFragment: Fragment? = null
    private var contentTask: AsyncHALContentTask? = null
    private var dataFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        if (resources.getBoolean(R.bool.uses_fadein_actionbar))
            supportRequestWindowFeature(androidx.core.view.WindowCompat.FEATURE_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)

        // With casting enabled and no cast context, only the finishing layout is shown and no
        // component fragment is created.
        if (resources.getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing)
        }
        else {
            setShowWaitSpinner(true)
            setContentView(R.layout.activity_main)
            setupComponentFragment()
        }

        // The scroll fade is wired only when the chosen layout contains observableScrollView.
        if (customActionBar != null) {
            if (findViewById<View>(R.id.observableScrollView) != null) {
                val view: View = findViewById<View>(R.id.observableScrollView)!!
                customActionBar!!.setUpScrollFade(view, R.id.observableScrollView)
            }
        }
    }



    /**
     * Each call starts a new AsyncHALContentTask and overwrites the stored reference to the
     * previous one. A fragment that is null or not of the expected type is skipped.
     */
    override fun initData() {
        contentTask = AsyncHALContentTask(this as Context, 0)
        contentTask?.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))

        if (dataFragment is DataAccessFragment)
            (dataFragment as DataAccessFragment).init()
        if (componentFragment is ComponentFragment)
            (componentFragment as ComponentFragment).init()
    }


    private fun setupComponentFragment() {

        // A null mComponents skips everything; an empty one keeps the current fragment but still
        // flushes pending transactions.
        if (mComponents != null) {
            // only replace the state if loaded, if it fails then retain previous state to show something
            if (!mComponents!!.isEmpty()) {
                var componentFragment = ComponentFragment.newInstance(mComponents!!)

                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved, such as when this runs from onNewIntent.
                supportFragmentManager
                     .beginTransaction()
                     .replace(R.id.fragment_widget_container, componentFragment)
                     .commitAllowingStateLoss()
                this.componentFragment = componentFragment
            }

            // Runs the commit at once, so the fragment is attached before initData calls init on
            // it.
            supportFragmentManager.executePendingTransactions()
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The superclass handles the intent first, so the fragment is rebuilt and the data
        // reloaded from whatever state it leaves.
        handleIntent(intent)
        setupComponentFragment()
        initData()
    }


    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Component")
    }


    override public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the login request reloads data; other results are ignored
        // here.
        if (requestCode == LOGIN_REQUEST_ID && resultCode == RESULT_OK) {
            var result = "Login Result was: " + resultCode
            initData()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu)
        SearchUtil.SetupSearch(this, menu)

        return super.onCreateOptionsMenu(menu)
    }


    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
    }


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Runs after onCreate; when not logged in, loading waits for the login result in
        // onActivityResult.
        if (isLoggedIn) {
            initData()
        }
    }

}
