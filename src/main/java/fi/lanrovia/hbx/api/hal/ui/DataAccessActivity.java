/*
 * Subclasses supply initData, which runs when the persisted login flag turns true and is noticed
 * in onResume through loggedInHasChanged. On first start, onCreate reads the flag and onPostCreate
 * opens the login screen if it is false. onActivityResult persists the login outcome and finishes
 * the screen on refusal. Tasks report in through registerOnFinishedListener, which keeps the
 * latest per ID so that response codes and error messages can be looked up later. A finished task
 * that brings no representation with code 200 or 401 sends the user back to login. The cast
 * session listener is re-added in onResume and removed in onPause.
 */
package fi.lanrovia.hbx.api.hal.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.BaseAppCompatActivity;
import fi.lanrovia.hbx.api.client.ui.CustomActionBar;
import fi.lanrovia.hbx.api.client.ui.NavigationDrawerFragment;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate;
import fi.lanrovia.hbx.api.provider.HbxComponent;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * Base for the phone screens. Login state is kept in the instance state and in default preferences
 * under "LOGGED_IN_VALUE"; LoginActivity opens while not logged in. Running HAL tasks are tracked
 * by task ID and canceled on destroy. A menu item's settings bundle arrives as the
 * "activity_settings_array" extra and names the identifier and the components of the screen.
 */
public abstract class DataAccessActivity extends BaseAppCompatActivity
        implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, NavigationDrawerFragment.NavigationDrawerCallbacks
{
    public static final String TAG = DataAccessActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the login screen's answer.
     */
    public static final int LOGIN_REQUEST_ID = 1000;

    /**
     * Compared with the persisted flag in loggedInHasChanged; a difference triggers the drawer
     * menu and initData.
     */
    public boolean loggedIn = false;
    /**
     * Set while the login screen is open so that doLogin does not start it twice. It is kept
     * across recreation through the instance state.
     */
    public boolean loginPending = false;
    /**
     * Created in onCreate; the callbacks and lifecycle methods that use it rely on that.
     */
    public ProgressDialog waitDialog = null;
    /**
     * When set, onResume shows the wait dialog once logged in.
     */
    private boolean showWaitSpinner = false;

    /**
     * Stays null when casting is disabled by the enable_cast resource or when getting the shared
     * instance fails. Every use checks for null.
     */
    public CastContext mCastContext = null;
    /**
     * Components from the settings bundle; an empty list is stored as null.
     */
    public ArrayList<HbxComponent> mComponents = null;
    private String identifier = null;
    private String currentScreenName = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private CustomActionBarBase customActionBar = null;
    private PlaybackStarterDelegate playbackStarter = null;
    /**
     * Kept so that onResume and onPause can add and remove the same listener.
     */
    private SessionManagerListener<Session> sessionManagerListener = null;
    /**
     * Created in onCreate; setCurrentScreenName and sendMediaPlayEvent need it.
     */
    private FCMAnalyticsSenderDelegate analyticsSender = null;

    /**
     * Filled by registerImageFetcher.
     */
    public final List<ImageFetcher> mImageFetcherList = new ArrayList<>();
    /**
     * A copy-on-write list, so registerOnFinishedListener can remove entries while iterating over
     * a snapshot.
     */
    public final CopyOnWriteArrayList<AsyncHALContentTaskBase<?>> mAsyncTasks = new CopyOnWriteArrayList<>();

    /**
     * Loads the screen's data; loggedInHasChanged calls it each time the persisted flag changes to
     * true.
     */
    public abstract void initData();

    @Override
    @NonNull
    public Context getCallbackContext()
    {
        return this;
    }

    public Context getContext()
    {
        return this;
    }

    public ChannelMediaHolder getChannelMediaHolder()
    {
        // Resolved from Koin on every call.
        return KoinJavaComponent.get(ChannelMediaHolder.class);
    }

    public PlaybackStarterDelegate getPlaybackStarter()
    {
        // Created on first use and reused after that.
        if (playbackStarter == null)
            playbackStarter = new PlaybackStarterDelegate(this, this);
        return playbackStarter;
    }

    public CustomActionBarBase getCustomActionBar()
    {
        // Built only when a support action bar exists; otherwise this returns null and tries again
        // on the next call.
        if (customActionBar == null && getSupportActionBar() != null)
        {
            customActionBar = new CustomActionBar(this);
            customActionBar.setupActionBar();
        }
        return customActionBar;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public boolean getShowWaitSpinner()
    {
        return showWaitSpinner;
    }

    public void setShowWaitSpinner(boolean show)
    {
        showWaitSpinner = show;
    }

    public String getCurrentScreenName()
    {
        return currentScreenName;
    }

    public void setCurrentScreenName(String name)
    {
        currentScreenName = name;
        // A null name is kept but not reported to analytics.
        if (name != null)
            analyticsSender.setCurrentScreen(name);
    }

    public void sendMediaPlayEvent(Media media)
    {
        analyticsSender.sendMediaPlayEvent(media);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout()
    {
        return swipeRefreshLayout;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout layout)
    {
        swipeRefreshLayout = layout;
    }

    private NavigationDrawerFragment getDrawerFragment()
    {
        // The drawer is found by scanning the attached fragments. It is null when setContentView
        // ran without an action bar.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof NavigationDrawerFragment)
                return (NavigationDrawerFragment) fragment;
        }
        return null;
    }

    public boolean getDrawerIndicatorEnabled()
    {
        NavigationDrawerFragment drawer = getDrawerFragment();
        // With no drawer, the indicator counts as enabled.
        return drawer == null || drawer.getDrawerIndicatorEnabled();
    }

    public void setDrawerIndicatorEnabled(boolean enable)
    {
        NavigationDrawerFragment drawer = getDrawerFragment();
        if (drawer != null)
            drawer.setDrawerIndicatorEnabled(enable);
    }

    /**
     * A screen with an action bar has the server menu in a navigation drawer beside its layout; the
     * menu is fetched once signed in.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Without an action bar the layout is used as it is, with no drawer.
        if (getSupportActionBar() == null)
        {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.activity_drawer);
        // The screen's layout goes inside the drawer_content container of the drawer layout.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawer_content), true);
        NavigationDrawerFragment drawer = new NavigationDrawerFragment();
        // commitNow attaches the fragment synchronously, so setUp and later lookups by
        // getDrawerFragment find it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, drawer).commitNow();
        drawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), null);
        // If not logged in yet, loggedInHasChanged fetches the menu when the flag turns true.
        if (loggedIn)
            drawer.getMenu();
    }

    public void setMSessionManagerListener(SessionManagerListener<Session> listener)
    {
        sessionManagerListener = listener;
        // Added at once if casting is available; onResume re-adds it after removing it.
        if (mCastContext != null)
            mCastContext.getSessionManager().addSessionManagerListener(listener);
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    /**
     * Clears the persisted flag, the token, the HTTP cache and the EPG data, then restarts this
     * package's launcher activity in a new task.
     */
    public void signOut()
    {
        loggedIn = false;
        // Cleared in preferences as well, so other screens see the sign-out in their
        // loggedInHasChanged.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LOGGED_IN_VALUE", false).apply();
        new HalReader(this).removeContextToken("xrtv");
        HttpClientHelper.deleteCache();
        EPGService.Companion.runCancelAllTasks(this);
        EPGService.Companion.runClearAllData(this);

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The first launcher activity of this package is used. If there is none, the screen only
        // finishes.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfos.isEmpty())
        {
            ResolveInfo resolveInfo = resolveInfos.get(0);
            // NEW_TASK with CLEAR_TASK drops the existing task's screens before the launcher
            // opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Opens the activity the item names, with the item's settings bundle. An item naming no
     * activity opens nothing.
     */
    public void startActivityFromMenuItem(HbxMenuItem item)
    {
        // The item's explicit activity takes precedence; the default class for its type is the
        // fallback.
        String className = item.getLinkActivity();
        if (Strings.isNullOrEmpty(className))
            className = item.getActivityClassName(item.getType());
        if (Strings.isNullOrEmpty(className))
        {
            Log.w(TAG, "No activity for menu item: " + item);
            return;
        }

        Intent intent = new Intent();
        // The class name is resolved in this app's package.
        intent.setClassName(this, className);
        intent.putExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY, item.getSettingsBundle());
        startActivity(intent);
    }

    public void handleIntent(Intent intent)
    {
        // Without a settings bundle, the identifier, components and title stay unchanged.
        Bundle settings = intent.getBundleExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY);
        if (settings != null)
        {
            identifier = settings.getString(HbxMenuItem.ARG_ACTIVITY_IDENTIFIER);
            mComponents = settings.getParcelableArrayList(HbxMenuItem.ARG_ACTIVITY_COMPONENTS);
            // Empty becomes null, so callers test only for null.
            if (mComponents != null && mComponents.isEmpty())
                mComponents = null;
            // The bundle's name, if present, becomes the title.
            String name = settings.getString(HbxMenuItem.ARG_ACTIVITY_NAME);
            if (name != null)
                setTitle(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        waitDialog = new ProgressDialog(this);
        analyticsSender = new FCMAnalyticsSenderDelegate(this);
        // Restored so that a recreation while the login screen is open does not open another one.
        loginPending = (savedInstanceState != null) && savedInstanceState.getBoolean("LOGIN_PENDING_VALUE", false);

        // Casting is attempted only when enabled by resource; a failure leaves mCastContext null.
        if (getResources().getBoolean(R.bool.enable_cast))
        {
            try
            {
                mCastContext = CastContext.getSharedInstance(this);
            }
            catch (RuntimeException e)
            {
                // No Google Play services: the screen runs without casting.
                Log.w(TAG, "No cast context: " + e);
            }
        }

        // The saved state wins over preferences. For example, if it saved false while preferences
        // now hold true, onResume sees the difference and calls initData.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("LOGGED_IN_VALUE"))
            loggedIn = savedInstanceState.getBoolean("LOGGED_IN_VALUE");
        else
            loggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false);

        // Runs last, so the identifier and components are set before onPostCreate and onResume.
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LOGGED_IN_VALUE", loggedIn);
        outState.putBoolean("LOGIN_PENDING_VALUE", loginPending);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has settled loggedIn and loginPending, so a pending login is not
        // started again.
        if (!isLoggedIn())
            doLogin();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Removing first keeps the listener from being added on top of the registration made in
        // setMSessionManagerListener.
        if (mCastContext != null && sessionManagerListener != null)
        {
            mCastContext.getSessionManager().removeSessionManagerListener(sessionManagerListener);
            mCastContext.getSessionManager().addSessionManagerListener(sessionManagerListener);
        }
        // Picks up a login or sign-out made while this screen was in the background.
        loggedInHasChanged();
        // The dialog is shown only when it is wanted, not already showing, and the screen is not
        // finishing.
        if (showWaitSpinner && loggedIn && !waitDialog.isShowing() && !isFinishing())
            waitDialog.show();
    }

    @Override
    protected void onPause()
    {
        if (mCastContext != null && sessionManagerListener != null)
            mCastContext.getSessionManager().removeSessionManagerListener(sessionManagerListener);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Registered tasks are canceled with interruption so they do not report back to a
        // destroyed screen.
        for (AsyncHALContentTaskBase<?> task : mAsyncTasks)
            task.cancel(true);

        // Dismissed before super.onDestroy, so the dialog's window does not outlive the activity.
        if (waitDialog.isShowing())
            waitDialog.dismiss();

        super.onDestroy();
    }

    public void registerImageFetcher(ImageFetcher fetcher)
    {
        mImageFetcherList.add(fetcher);
    }

    @Override
    public void registerOnFinishedListener(AsyncHALContentTaskBase<?> taskObject)
    {
        // Keeps one entry per task ID and drops finished tasks.
        for (AsyncHALContentTaskBase<?> task : mAsyncTasks)
        {
            // For example, with a finished task 1 and a running task 2 registered, registering a
            // new task 2 removes both, leaving only the new one.
            if (task.getTaskID() == taskObject.getTaskID() || task.getStatus() == AsyncTask.Status.FINISHED)
                mAsyncTasks.remove(task);
        }
        mAsyncTasks.add(taskObject);
    }

    public int getLastResponseCodeForTask(int taskID)
    {
        // Looks up the registered task; an unknown ID is logged and gives -1.
        AsyncHALContentTaskBase<?> task = getTaskObjectForId(taskID);
        if (task != null)
            return task.getLastResponseCode();

        Log.e(TAG, "Task with id '" + taskID + "' was not found");
        return -1;
    }

    public String getLastErrorMessageForTask(int taskID)
    {
        AsyncHALContentTaskBase<?> task = getTaskObjectForId(taskID);
        // Null when the task is unknown or carried no message.
        return task != null ? task.getLastErrorMessage() : null;
    }

    public AsyncHALContentTaskBase<?> getTaskObjectForId(int taskID)
    {
        for (AsyncHALContentTaskBase<?> task : mAsyncTasks)
        {
            if (task.getTaskID() == taskID)
                return task;
        }
        return null;
    }

    @Override
    public void onPreExecuteAsyncHALContentTask(int taskID)
    {
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int taskID)
    {
        // A canceled task hides the wait dialog.
        waitDialog.dismiss();
    }

    /**
     * False means the task brought no representation. A missing one answered with 200 or 401 means
     * the session is gone, so the login screen opens.
     */
    @Override
    public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter dataSource, ReadableRepresentation rr)
    {
        if (waitDialog.isShowing())
            waitDialog.dismiss();

        if (rr == null)
        {
            // For example, a null representation with code 401 opens login, while 500, or -1 for
            // an unregistered task, just returns false.
            int code = getLastResponseCodeForTask(taskID);
            if (code == 200 || code == 401)
                doLogin();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST_ID)
        {
            // Cleared so that a later doLogin can open the login screen again.
            loginPending = false;
            // A granted login is only persisted here: onResume sees the flag flip and loads the
            // data through loggedInHasChanged.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Both outcomes are persisted; loggedIn itself is set here only on failure.
            preferences.edit().putBoolean("LOGGED_IN_VALUE", resultCode == RESULT_OK).apply();

            if (resultCode != RESULT_OK)
            {
                // A refused or canceled login closes this screen.
                loggedIn = false;
                finish();
            }
        }
    }

    /**
     * initData runs when preferences flip the flag from false to true, e.g. after logging in from
     * another activity. Returns whether the flag changed.
     */
    public boolean loggedInHasChanged()
    {
        // The persisted flag is the source of truth; the field follows it.
        final boolean loggedInNewValue = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGGED_IN_VALUE", false);
        final boolean changed = loggedIn != loggedInNewValue;
        if (changed)
        {
            loggedIn = loggedInNewValue;
            if (loggedInNewValue)
            {
                // The drawer menu is fetched before initData, now that requests are authorised.
                NavigationDrawerFragment drawer = getDrawerFragment();
                if (drawer != null)
                    drawer.getMenu();
                initData();
            }
        }
        return changed;
    }

    public void doLogin()
    {
        // loginPending is cleared only in onActivityResult, so until then further calls just log.
        if (!loginPending)
        {
            loginPending = true;
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_ID);
        }
        else
        {
            Log.i(TAG, "Login screen already showing");
        }
    }

    public void onSectionAttached(String title)
    {
        setTitle(title);
    }

    public void restoreActionBar()
    {
        // Applies the current title to the support action bar, if there is one.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getTitle());
    }

    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        NavigationDrawerFragment drawer = getDrawerFragment();
        // A missing drawer or an unknown position does nothing.
        HbxMenuItem item = drawer != null ? drawer.getMenuItemAt(position) : null;
        if (item == null)
            return;
        // Sign-out is handled here; every other item opens its activity.
        if (item.getType() == HbxMenuItem.MainMenuType.SIGN_OUT)
            signOut();
        else
            startActivityFromMenuItem(item);
    }
}
