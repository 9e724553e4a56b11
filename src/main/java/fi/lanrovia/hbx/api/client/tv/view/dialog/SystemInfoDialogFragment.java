/*
 * Builds an alert dialog whose message lists the app version, the service URL and the device
 * serial, one line each. The positive button signs out through the host activity. The negative
 * button has no listener, so it only dismisses the dialog.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fi.lanrovia.hbx.api.client.BuildConfig;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;
import fi.lanrovia.hbx.mediaplayer.util.Security;

/**
 * App version, server and device serial, with a button that signs out.
 */
public class SystemInfoDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Each label comes from StringService and is followed by a colon, a space and its value,
        // with the three lines joined by newline characters.
        String message = StringService.Companion.getText(context, R.string.app_version) + ": " + BuildConfig.VERSION_NAME
                + "\n" + StringService.Companion.getText(context, R.string.general_server) + ": " + HttpClientHelper.getServiceUrl(context)
                + "\n" + StringService.Companion.getText(context, R.string.tv_device_serial) + ": " + Security.getSerial(context);
        return new AlertDialog.Builder(context)
                .setTitle(StringService.Companion.getText(context, R.string.tv_system_info))
                .setMessage(message)
                .setPositiveButton(StringService.Companion.getText(context, R.string.tv_sign_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TVDataAccessActivity) requireActivity()).signOut();
                    }
                })
                .setNegativeButton(StringService.Companion.getText(context, R.string.general_cancel), null)
                .create();
    }
}
