/*
 * Abstract base for TV activities that load HAL content through async tasks and gate that content
 * behind a login screen. Login state lives in the loggedIn field, the instance-state bundle and
 * the "LOGGED_IN_VALUE" shared preference. onPostCreate opens LoginActivity when not logged in. A
 * successful login only writes the preference, and onResume's loggedInHasChanged then picks it up
 * and calls the subclass's initData. Tasks register in mAsyncTasks so callbacks can look up their
 * response codes by ID, and onDestroy cancels them all. Sign-out clears the token, HTTP cache and
 * EPG data, then restarts the app's leanback launcher activity.
 */
package fi.lanrovia.hbx.api.hal.ui.tv;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Adapter;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import app.util.DebugLog;

import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncDeleteHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

@TargetApi(21)
public abstract class TVDataAccessActivity extends FragmentActivity implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
	public static final String TAG = DataAccessActivity.class.getSimpleName();

	public static final int LOGIN_REQUEST_ID = 1000;

	public boolean loggedIn = false;

	/**
	 * Set while LoginActivity is open, so doLogin never stacks a second one; it is saved across
	 * recreation for the same reason.
	 */
	public boolean loginPending = false;

	public ProgressDialog waitDialog = null;

	@SuppressWarnings({"UnusedDeclaration","unused"})
	public boolean showWaitSpinner = false;

	public ReadableRepresentation mActivityRR = null;
	public PushIntentFragment mPushIntentFragment = null;
	public Adapter mDataSource = null;

	public List mImageFetcherList;

	/**
	 * Copy-on-write, so registerOnFinishedListener can remove entries while iterating without a
	 * ConcurrentModificationException.
	 */
	public CopyOnWriteArrayList mAsyncTasks;


	public abstract void initData();

	@Override
	@NotNull
	public Context getCallbackContext()
	{
		return this;
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	/**
	 * The preference is cleared first, so a later loggedInHasChanged sees false and does not call
	 * initData again.
	 */
	public void signOut()
	{
		loggedIn = false;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("LOGGED_IN_VALUE", loggedIn);
		editor.apply();
		new HalReader(this).removeContextToken("xrtv");
		HttpClientHelper.deleteCache();
		EPGService.Companion.runCancelAllTasks(this);
		EPGService.Companion.runClearAllData(this);
		
		// Resolves this package's leanback launcher activity and starts the first match in a fresh
		// cleared task, dropping the whole back stack; if nothing resolves, no activity is
		// started.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(this.getBaseContext().getPackageName());
		intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
		
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
		if (!resolveInfos.isEmpty()) {
			ResolveInfo resolveInfo = resolveInfos.get(0);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		waitDialog = new ProgressDialog(this);

		mAsyncTasks = new CopyOnWriteArrayList();
		mImageFetcherList = new ArrayList();
		loginPending = (savedInstanceState != null) && savedInstanceState.getBoolean("LOGIN_PENDING_VALUE", false);

		// A saved bundle takes precedence over the preference; onResume then reconciles the two
		// through loggedInHasChanged.
		if ((savedInstanceState != null) && savedInstanceState.containsKey("LOGGED_IN_VALUE"))
		{
			loggedIn = savedInstanceState.getBoolean("LOGGED_IN_VALUE");
		}
		else
		{
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			loggedIn = preferences.getBoolean("LOGGED_IN_VALUE", false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("LOGGED_IN_VALUE", loggedIn);
		outState.putBoolean("LOGIN_PENDING_VALUE", loginPending);

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (!isLoggedIn())
		{
			doLogin();
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		// Moderate, low and critical levels trim Glide's memory; background also cancels EPG tasks
		// and clears program data; UI_HIDDEN and any other level do nothing more.
		switch (level)
		{
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
				Glide.get(this).trimMemory(level);
				// fall through
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				Glide.get(this).trimMemory(level);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
				// nothing to do
				break;
			case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
				Glide.get(this).trimMemory(level);
				
				// Also, cancel all tasks scheduled and clear all data
				EPGService.Companion.runCancelAllTasks(this);
				EPGService.Companion.runClearAllProgramData(this);
				break;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (isFinishing())
		{
			for (Object item : mImageFetcherList)
			{
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Check if loggedIn has changed
		loggedInHasChanged();

		for (Object item : mImageFetcherList)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		for (Object item : mImageFetcherList)
		{
		}
		
		// Each registered task is cancelled with interruption before the activity is torn down.
		for (Object item : mAsyncTasks)
		{
			((AsyncTask) item).cancel(true);
		}

		super.onDestroy();
		
		if (waitDialog.isShowing())
		{
			waitDialog.dismiss();
		}
	}

	public void registerImageFetcher(ImageFetcher ifetcher)
	{
		mImageFetcherList.add(ifetcher);
	}

	@Override
	public void registerOnFinishedListener(AsyncHALContentTaskBase taskObject)
	{
		// Drops any earlier task with the same ID and prunes finished ones before appending.
		// Example: [A id 5 FINISHED, B id 7 running] plus new C id 7 leaves [C].
		for (Object task : mAsyncTasks)
		{
			if (((AsyncHALContentTaskBase) task).getTaskID() == taskObject.getTaskID() || ((AsyncTask) task).getStatus() == AsyncTask.Status.FINISHED)
			{
				mAsyncTasks.remove(task);
			}
		}

		mAsyncTasks.add(taskObject);
	}

	/**
	 * Returns -1 for an unregistered ID, which never matches the 200/401 login check in
	 * onAsyncHALContentTaskDone.
	 */
	public int getLastResponseCodeForTask(int taskID)
	{
		for (Object task : mAsyncTasks)
		{
			if (((AsyncHALContentTaskBase)task).getTaskID() == taskID)
				return ((AsyncHALContentTaskBase)task).getLastResponseCode();
		}

		Log.e(TAG, "Task with id '" + taskID + "' was not found");
		return -1;

	}

	public AsyncHALContentTaskBase getTaskObjectForId(int taskID)
	{
		for (Object task : mAsyncTasks)
		{
			if (((AsyncHALContentTaskBase)task).getTaskID() == taskID)
				return ((AsyncHALContentTaskBase) task);
		}

		return null;

	}

	/**
	 * Returns a new list each call, empty when no task matches.
	 */
	public List getTaskObjectListForId(int taskID)
	{
		List taskObjects = new LinkedList();

		for (Object task : mAsyncTasks)
		{
			if (((AsyncHALContentTaskBase)task).getTaskID() == taskID)
				taskObjects.add(task);
		}

		return taskObjects;

	}

	// AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks implementation
	@Override
	public void onPreExecuteAsyncHALContentTask(int taskID)
	{
	}

	@Override
	public void onAsyncHALContentTaskCanceled(int taskID)
	{
		waitDialog.dismiss();
	}

	@Override
	public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter dataSource, ReadableRepresentation rr)
	{
		// The dialog is dismissed before the login check, so it cannot stay over LoginActivity.
		if (waitDialog.isShowing())
			waitDialog.dismiss();

		// Heuristic to detect when the login activity has to be opened
		if (rr == null && ((getLastResponseCodeForTask(taskID) == 200) || (getLastResponseCodeForTask(taskID) == 401)))
			doLogin();

		// -1 is the ID given to the device delete task in signOutAndUnassignDevice, so its
		// completion ends in signOut.
		if (taskID == -1)
		{
			signOut();
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case LOGIN_REQUEST_ID:
				// Cleared first so any later doLogin can open the login screen again.
				loginPending = false;
				switch (resultCode)
				{
					case RESULT_OK:
						// Do not re-render here! onResume will be called next. Only the preference is
						// set, so loggedInHasChanged there sees the change, updates loggedIn and calls initData.
						PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LOGGED_IN_VALUE", true).apply();
						return;
					case RESULT_CANCELED:
						loggedIn = false;
						finish();
						break;
					default:
						DebugLog.formatMessage("Login Result was: ", resultCode);
						break;
				}
				// Reached only for cancelled and other results; for other results loggedIn keeps
				// its value, and the activity closes unless already logged in.
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("LOGGED_IN_VALUE", loggedIn);
				editor.apply();
				
				if (!loggedIn)
					finish();
				break;

		}

	}
	/**
	 * Example: field false and preference true calls initData, then sets the field to true and
	 * returns true. A change to false only updates the field. initData runs while loggedIn still
	 * holds the old value.
	 */
	public boolean loggedInHasChanged()
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean loggedInNewValue = preferences.getBoolean("LOGGED_IN_VALUE", false);

		final boolean loggedInHasChanged = loggedIn != loggedInNewValue;
		if (loggedInHasChanged)
		{
			if (loggedInNewValue)
			{
				initData();
			}

			loggedIn = loggedInNewValue;
		}

		return loggedInHasChanged;
	}

	/**
	 * Uses LOGIN_REQUEST_ID so onActivityResult can recognise the login result.
	 */
	public final void doLogin()
	{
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		String message = "onKeyDown: keyCode=" + keyCode + " event=" + event;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unassign the device resource (if HAL resource is available) and signs out from app
	 *
	 * @param deviceLink link to the device resource to be deleted
	 */
	public void signOutAndUnassignDevice(Link deviceLink)
	{
		if (deviceLink != null)
		{
			// Passing -1 as the task ID selects the branch in onAsyncHALContentTaskDone that calls
			// signOut.
			new AsyncDeleteHALContentTask((Context) this, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceLink);
		}
		else
		{
			Log.w(TAG, "signOut: Device link is null, not deleting device resource");
			signOut();
		}
	}
}
