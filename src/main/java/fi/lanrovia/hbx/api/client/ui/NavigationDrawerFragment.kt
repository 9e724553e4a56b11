/*
 * Shows a drawer list of menu items and reports taps to the host activity, which onAttach requires
 * to be both a NavigationDrawerCallbacks and a DataAccessActivity. onCreate reads the persisted
 * "drawer learned" flag and creates an image fetcher. onCreateView builds the list, and the host
 * must then call setUp to wire the DrawerLayout, toolbar toggle and first-run auto-open. Reading
 * the menu property starts an async fetch whose result goes through setListViewAdapter. That
 * method keeps the adapter even before the list view exists, so the adapter and the view can
 * appear in either order.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.MenuItemArrayAdapter
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncTask
import fi.lanrovia.hbx.api.hal.transform.GenericListTransform
import fi.lanrovia.hbx.api.hal.transform.Transform
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import fi.lanrovia.hbx.api.provider.MainMenu

import java.util.concurrent.Executor

open class NavigationDrawerFragment : DataAccessFragment() {
    /**
     * Records the last value given to setDrawerIndicatorEnabled even when no toggle exists yet;
     * only getDrawerIndicatorEnabled reads it back.
     */
    private var drawerIndicatorEnabled = true

    companion object {
        @JvmField val TAG = NavigationDrawerFragment::class.java.simpleName
    }

    /**
     * Created in onCreate and registered with the host activity, then shared by the menu fetch
     * task and the built-in fallback adapter.
     */
    var mImageFetcher: ImageFetcher? = null

    /**
     * The activity notified when an item in the navigation drawer is selected.
     */
    private var callbacks: NavigationDrawerCallbacks? = null
    /**
     * Stays null until setUp gets past its enable_menu check, so every later use null-checks it.
     */
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var drawerLayout: DrawerLayout? = null
    private var listView: ListView? = null
    private var drawerContainer: View? = null

    // Remember the position of the selected item.
    private var selectedPosition = 0

    /**
     * True when onCreate received saved state, which keeps setUp from auto-opening the drawer
     * again after recreation, e.g. on rotation.
     */
    private var fromSavedState = false

    // Whether the user has learned that the drawer exists.
    private var drawerLearned = false
    /**
     * Pixel size used as both the width and the height of the image fetcher.
     */
    private var iconSize = 0

    private var adapter: MenuItemArrayAdapter? = null
    /**
     * Assigned in onAttach and not cleared in onDetach.
     */
    private var mDataAccessActivity: DataAccessActivity? = null

    /**
     * Throws if the fragment is not attached, because of the non-null assertion on activity.
     */
    private val supportBar: ActionBar?
        get() {
            val activity = activity as AppCompatActivity?
            return activity!!.supportActionBar
        }

    /**
     * The global actions appear only while the drawer is open; the toggle's open and close
     * callbacks invalidate the options menu so that this runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && this.isDrawerOpen) {
            inflater.inflate(R.menu.global, menu)
            val bar: ActionBar = supportBar!!
            bar.setDisplayShowTitleEnabled(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout?, toolbar: Toolbar?) {
        // When the menu is disabled and the activity has a non-empty identifier, setUp leaves
        // drawerLayout, drawerContainer and the toggle null, so isDrawerOpen stays false and the
        // toggle-related methods do nothing.
        if (!resources.getBoolean(R.bool.enable_menu)) {
            val activity = requireActivity() as DataAccessActivity
            if (!Strings.isNullOrEmpty(activity.identifier)) return
        }
        // This is the fragment's own container in the activity layout; opening, closing and
        // isDrawerOpen all target it.
        drawerContainer = requireActivity().findViewById(fragmentId)
        this.drawerLayout = drawerLayout

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        val activity = (activity as AppCompatActivity?)!!
        val supportActionBar: ActionBar? = activity.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setHomeButtonEnabled(true)
        }

        if (!resources.getBoolean(R.bool.enable_menu)) {
            val activity = requireActivity() as DataAccessActivity
            if (!Strings.isNullOrEmpty(activity.identifier)) return
        }
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = object : ActionBarDrawerToggle(activity, this.drawerLayout, toolbar, R.string.android_navigation_drawer_open, R.string.android_navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (!isAdded) {
                    return
                }
                requireActivity().invalidateOptionsMenu() // calls onPrepareOptionsMenu()

                if (mDataAccessActivity!!.customActionBar != null) {
                    mDataAccessActivity!!.customActionBar!!.resetActionbarBackground()
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                if (!isAdded) {
                    return
                }
                // Only the first manual open writes the flag. onCreate reads it back, so the
                // first-run auto-open below never happens again.
                if (!drawerLearned) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    drawerLearned = true
                    val sp = PreferenceManager.getDefaultSharedPreferences(this@NavigationDrawerFragment.activity)
                    sp.edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply()
                }
                requireActivity().invalidateOptionsMenu() // calls onPrepareOptionsMenu()

                val dataActivity = mDataAccessActivity
                if (dataActivity != null) {
                    val customActionBar = dataActivity.customActionBar
                    if (customActionBar != null) {
                        customActionBar.setSolidActionbar()
                    }
                }
            }
        }


        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (resources.getBoolean(R.bool.enable_learn_drawer) && !drawerLearned && !fromSavedState) {
            if (drawerContainer != null) {
                if (this.drawerLayout != null) {
                    this.drawerLayout!!.openDrawer(drawerContainer!!)
                }
            }

        }

        // Defer code dependent on restoration of previous instance state.
        if (this.drawerLayout != null) {
            // Posting delays syncState until after the DrawerLayout has restored its open or
            // closed state, so the toolbar indicator matches it.
            this.drawerLayout!!.post(object : Runnable {
                override fun run() {
                    if (mDrawerToggle != null) {
                        mDrawerToggle!!.syncState()
                    }
                }

            })
        }
        if (mDrawerToggle != null) {
            if (this.drawerLayout != null) {
                this.drawerLayout!!.addDrawerListener(mDrawerToggle!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read in the stored preference value indicating whether is the first time drawer has been
        // opened.
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false)

        if (savedInstanceState != null) {
            fromSavedState = true
        }


        iconSize = resources.getDimensionPixelSize(R.dimen.image_menu_icon_size)
        // The same size is passed for width and height, giving square menu icons.
        mImageFetcher = ImageFetcherHelper.getImageFetcher(activity!!, iconSize, iconSize)
        (activity as DataAccessActivity?)!!.registerImageFetcher(mImageFetcher!!)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
        listView = view.findViewById<View>(R.id.navigation_drawer_list) as ListView
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?,
                                     position: Int, id: Long) {
                selectItem(position)
            }

        }
        // Attaches whatever adapter is already stored, possibly one from a fetch that finished
        // before the view existed, or null.
        setListViewAdapter(adapter)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true)
    }

    /**
     * Each failed cast is rethrown with a message naming the required host type, so a wrong host
     * fails at attach time.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        try {
            callbacks = activity as NavigationDrawerCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement NavigationDrawerCallbacks.")
        }


        try {
            this.mDataAccessActivity = activity as DataAccessActivity
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must be of type DataAccessActivity")
        }
    }

    /**
     * Forwarded only when the menu is enabled and setUp has created a toggle.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forward the new configuration the drawer toggle component.
        if (resources.getBoolean(R.bool.enable_menu)) {
            if (mDrawerToggle != null) {
                mDrawerToggle!!.onConfigurationChanged(newConfig)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clearing callbacks makes selectItem stop notifying once the fragment is detached.
     */
    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (mDrawerToggle != null && mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected_navigation_drawer_position", selectedPosition)
    }

    /**
     * Every visibility change rebinds the current rows through redrawMenu.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        redrawMenu()

    }

    /**
     * Each read of this property starts a new fetch task; it returns nothing. The task requests
     * the R.string.hal_menu path from the service URL and maps the node named by
     * R.string.xrtv_menu_node into menu rows.
     */
    val menu: Unit
        get() {
            val dataActivity = mDataAccessActivity

            val columnType = MediaLayoutSelector(R.layout.menu_item)
            val asyncTaskFetchMenu = object : RRAsyncTask<MenuItemArrayAdapter>(MenuItemArrayAdapter::class.java,
                    dataActivity!!,
                    columnType,
                    GenericListTransform(getString(R.string.xrtv_menu_node), Transform.TRANSFORM_NOOP),
                    R.id.async_task_fetch_menu) {
                override fun onCancelled() {
                    super.onCancelled()
                }

                // There are three outcomes. A null adapter installs the built-in MainMenu list. An
                // adapter with items, e.g. 4, replaces the current one. An empty adapter leaves
                // the current list unchanged.
                override fun onPostExecute(result: Void?) {
                    super.onPostExecute(result)
                    val menuItemArrayAdapter = dataAdapter as MenuItemArrayAdapter?
                    if (menuItemArrayAdapter == null) {
                        // Fall back to the built-in menu
                        setListViewAdapter(
                                MenuItemArrayAdapter(context, MediaLayoutSelector(R.layout.menu_item), MainMenu.staticMainMenu.toList(), mImageFetcher))
                    } else if (menuItemArrayAdapter.count > 0) {
                        setListViewAdapter(menuItemArrayAdapter)
                    }
                }

            }
            asyncTaskFetchMenu.setImageFetcher(mImageFetcher)
            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR
            asyncTaskFetchMenu.executeOnExecutor(executor,
                    HttpClientHelper.getServiceUrl(mDataAccessActivity!!),
                    getString(R.string.hal_menu))
        }

    /**
     * Returns null outside the range 0 until count, e.g. for -1 or 4 with four items. It throws if
     * no adapter has been set yet.
     */
    fun getMenuItemAt(position: Int): HbxMenuItem? {
        return if (!(position < 0 || position >= adapter!!.count))
            adapter!!.getItem(position)
        else null
    }

    /**
     * False before setUp has set a layout. Once setUp has run, drawerContainer is non-null as
     * well.
     */
    val isDrawerOpen: Boolean
        get() = drawerLayout != null && drawerLayout!!.isDrawerOpen(drawerContainer!!)

    fun redrawMenu() {
        if (adapter != null)
            adapter!!.notifyDataSetChanged()
    }

    /**
     * The adapter is stored even while the list view does not exist; onCreateView attaches it
     * later.
     */
    fun setListViewAdapter(dataAdapter: MenuItemArrayAdapter?) {
        if (listView != null) {
            listView!!.adapter = dataAdapter
        }
        adapter = dataAdapter
    }


    /**
     * Clears the check mark, closes the drawer, then passes the raw list position to the host.
     */
    private fun selectItem(position: Int) {
        if (listView != null) {
            listView!!.setItemChecked(position, false)
        }
        if (drawerLayout != null) {
            drawerLayout!!.closeDrawer(drawerContainer!!)
        }
        if (callbacks != null) {
            callbacks!!.onNavigationDrawerItemSelected(position)
        }
    }

    /**
     * The value applies to the toggle at once if it exists. Otherwise it is only recorded.
     */
    fun setDrawerIndicatorEnabled(enable: Boolean) {
        if (mDrawerToggle != null)
            mDrawerToggle!!.isDrawerIndicatorEnabled = enable
        drawerIndicatorEnabled = enable
    }

    fun getDrawerIndicatorEnabled(): Boolean = drawerIndicatorEnabled

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        fun onNavigationDrawerItemSelected(position: Int)
    }

}
