/*
 * Lets the user pick a set-top box and send spoken commands to it. On creation it fetches the
 * device list through an asynchronous HAL task with id 1. The done callback keeps only links whose
 * title contains "STB", then either shows them in a grid or, when the selector UI is off, picks
 * the remembered or first device and goes straight to speech recognition. A device click stores
 * the device's href in preferences and starts recognition. The recognized text is posted as a JSON
 * voice command to a URL built from the service URL and the device name, except a phrase starting
 * with "password", which opens a numeric dialog whose PIN is sent the same way.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.common.collect.ImmutableMap;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.LinkArrayAdapter;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceControlActivity extends DataAccessActivity implements LinkArrayAdapter.DeviceAdapterCallbacks
{
	public static final String TAG = VoiceControlActivity.class.getSimpleName();

	/**
	 * Intent extra read in onCreate; it defaults to true, so the grid is shown unless a caller
	 * passes false.
	 */
	public static final String ARG_SHOW_UI = "show_device_selector_ui";

    public ArrayAdapter logAdapter;

	public ArrayAdapter deviceAdapter;

	public GridView deviceGrid;

	public SharedPreferences preferences;

    public boolean showDeviceSelectorUi;

	/**
	 * Device that commands go to; set by a grid click or, without the selector UI, chosen in
	 * onAsyncHALContentTaskDone.
	 */
	public Link selectedDevice = null;

	public String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before super.onCreate so the translucent theme is applied before any view is
		// created.
		showDeviceSelectorUi = getIntent().getBooleanExtra(ARG_SHOW_UI, true);

		if (!showDeviceSelectorUi) {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}

		super.onCreate(savedInstanceState);

		// Without the selector UI no layout is set, so the log list lookup below is null-checked,
		// and the grid is only touched when the UI is shown.
		if (showDeviceSelectorUi) {
			setContentView(R.layout.voice_control);
		}

		preferences = getPreferences(Context.MODE_PRIVATE);

		logAdapter = new ArrayAdapter<String>(this, R.layout.text_view_setting);

		ListView commandListView = (ListView)findViewById(R.id.lv_voice_log);
		if (commandListView != null) {
			commandListView.setAdapter(logAdapter);
		}

		deviceGrid = (GridView)findViewById(R.id.device_grid);

		// The adapter gets a map from a profile URL to the box_item layout, and it reports grid
		// clicks back through onDeviceClick.
		deviceAdapter = new LinkArrayAdapter(this,
			ImmutableMap.of("http://api.hbx.fi/a/xrtv/profiles/device/tv/", R.layout.box_item));

		initData();
	}

	@Override
	public void initData() {
		getDeviceData();
	}

	public void getDeviceData() {

		// Id 1 is how onAsyncHALContentTaskDone and waitForDeviceTask recognise this device
		// request.
		AsyncHALContentTask deviceTask = new AsyncHALContentTask((Context)this, 1);

		// Uses the thread pool executor instead of the default serial one, with the service URL
		// and the devices path as task parameters.
		deviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			HttpClientHelper.getServiceUrl(this),
			this.getString(R.string.hal_devices));
	}

	@Override
	public void onAsyncHALContentTaskCanceled(int taskId) {
		super.onAsyncHALContentTaskCanceled(taskId);
        // A cancelled device fetch leaves nothing to control, so the activity closes.
        finish();
	}

	@Override
	public boolean onAsyncHALContentTaskDone(
			int taskType, ReadableRepresentationAdapter adapter, ReadableRepresentation root) {

        super.onAsyncHALContentTaskDone(taskType, adapter, root);

		// Results that arrive after the activity started finishing are ignored.
		if (isFinishing()) {
			return false;
		}

		if (root == null) {
			return false;
		}

		if (taskType == 1) {

			List<Link> links = root.getLinksByRel("xrtv:device");

			// Show only lanrovia box devices in the list
	    	Iterator<Link> iter = links.iterator();

	    	while (iter.hasNext()) {

	    		Link link = iter.next();

	    		// Filter on the title, e.g. "Living room STB" is added and "Bedroom TV" is
	    		// skipped.
	    		if (!link.getTitle().contains("STB")) {
	    			continue;
	    		}

	    		deviceAdapter.add(link);
			}

	    	deviceAdapter.notifyDataSetChanged();

            // Only in the no-UI mode with at least one device: the first device is the fallback,
            // and the loop replaces it with a link whose href equals the stored value; if several
            // match, the last one wins, and if none match, the first device stays.
            if (!showDeviceSelectorUi && deviceAdapter.getCount() > 0) {

                // Get default device from preferences
                String defaultDevice = preferences.getString("selected_voice_control_device", "");

                // Defaults to the first item
                selectedDevice = (Link)deviceAdapter.getItem(0);

                // Otherwise select a device matching the one from the preferences
                for (Link link : (List<Link>)((LinkArrayAdapter)deviceAdapter).getLinks()) {
                    // Find match if it exists
                    if (link.getHref().compareTo(defaultDevice) == 0) {
                        selectedDevice = link;
                    }
                }
            }

            // Show ui only when requested
            if (showDeviceSelectorUi) {
                deviceGrid.setAdapter(deviceAdapter);
            } else if (selectedDevice != null) {
                // A selected device means recognition starts at once; with no device there is
                // nothing to send to, so the activity closes.
                startVoiceRecognition();
            } else {
                finish();
            }
		}

		return true;
	}

	/**
	 * Blocks the calling thread, polling every 100 ms, until task 1 is no longer RUNNING; it
	 * returns at once if no such task is registered, and an interrupt is printed while the loop
	 * keeps polling.
	 */
	public final void waitForDeviceTask() {

		AsyncHALContentTask task = (AsyncHALContentTask)getTaskObjectForId(1);

		while (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The payload is {"type":"voice-command","data":"password <pin>"}, e.g. PIN 1234 gives data
	 * "password 1234", posted by a session task with id 0 to the command URL for the selected
	 * device's name.
	 */
	public final void sendPasswordCommand(String pin) {

		SessionCreateAsyncHALContentTask deviceTask =
				new SessionCreateAsyncHALContentTask(this, 0);

		waitForDeviceTask();

		String deviceCommandUrl = HttpClientHelper.getServiceUrl(this) + "/xrtv/media/hacks/intent/command/" + selectedDevice.getName();

		deviceTask.setJsonData("{" +
				"\"type\":\"voice-command\"," +
				"\"data\":\"password " + pin + "\"" +
			"}");

		deviceTask.execute(deviceCommandUrl);

        if (!showDeviceSelectorUi) {
            finish();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the speech recognition started in startVoiceRecognition; request code
        // 1 reads language details and returns without finishing.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// this is what user said
			String command = thingsYouSaid.get(0);

			Toast toast = Toast.makeText(VoiceControlActivity.this, command, Toast.LENGTH_LONG);
			toast.setGravity(0x00000031, 0, 0);  // Gravity.CENTER_HORIZONTAL|Gravity.TOP
			toast.show();

			// indexOf == 0 means the phrase starts with "password" in any case, e.g. "Password"
			// opens the dialog; returning here skips the finish below so the dialog stays open.
			if (command.toLowerCase().indexOf("password") == 0) {

			    showNumberDialog();

				return;
			}

			String log = "Sent command";
            log += selectedDevice == null ? "Tv" : " to " + selectedDevice.getTitle();
            log += ": " + command;

            logAdapter.add(log);

			// Waits for the device fetch so the command is sent only after that task has stopped
			// running.
			waitForDeviceTask();

			SessionCreateAsyncHALContentTask deviceTask =
					new SessionCreateAsyncHALContentTask(VoiceControlActivity.this, 0);

			String deviceCommandUrl = HttpClientHelper.getServiceUrl(this) + "/xrtv/media/hacks/intent/command/" + selectedDevice.getName();

			// E.g. "volume up" becomes {"type":"voice-command","data":"volume up"}.
			deviceTask.setJsonData("{" +
					"\"type\":\"voice-command\"," +
					"\"data\":\"" + command + "\"" +
				"}");

			deviceTask.execute(deviceCommandUrl);

		} else if (requestCode == 1 && resultCode == RESULT_OK) {

            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

            for (String lang : thingsYouSaid) {
            }

            return;
        }

        // Reached after a plain command is sent, or when recognition returns without RESULT_OK.
        if (!showDeviceSelectorUi) {
            finish();
        }
	}

	/**
	 * Uses the free-form language model and a prompt of the localized text followed by the device
	 * title; the result returns to onActivityResult with request code 0, so selectedDevice must be
	 * set before calling.
	 */
	public final void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, StringService.Companion.getText(this, R.string.send_voice_command_to_device_prompt)+ selectedDevice.getTitle());

		// A check needs to be done here to see whether user has installed
		// required voice recognition services etc.

		startActivityForResult(intent, 0);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onDeviceClick(Link device)
	{
		selectedDevice = device;

        // The stored href lets the no-UI mode preselect this device next time.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selected_voice_control_device", selectedDevice.getHref());
        editor.apply();

        startVoiceRecognition();
	}

	/**
	 * The OK button sends the typed PIN through sendPasswordCommand; Cancel and a back press both
	 * end in the cancel listener.
	 */
	public void showNumberDialog() {

		Context rootContext;

		AlertDialog.Builder builder = new AlertDialog.Builder(VoiceControlActivity.this, R.style.AuraAlertDialog);

		builder.setTitle("Enter password");

		rootContext = new ContextThemeWrapper(this, R.style.AuraAlertDialog);

		final EditText passwordField = new EditText(rootContext);
		// Number class with the password variation gives a digits-only keyboard and masked input.
		passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		builder.setView(passwordField);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				password = passwordField.getText().toString();

				// Send the password to the device
				sendPasswordCommand(password);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel() fires the OnCancelListener below, so the Cancel button and a back press
				// take the same path.
				dialog.cancel();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// In the no-UI mode a cancelled password entry ends the activity, since no command
				// will be sent.
				if (!showDeviceSelectorUi) {
					finish();
				}
			}
		});

		builder.show();
	}
}
