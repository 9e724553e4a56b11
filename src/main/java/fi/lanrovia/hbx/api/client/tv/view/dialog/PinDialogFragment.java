/*
 * A dialog without a title bar that collects a PIN or a voucher code and reports it to its target
 * fragment through onActivityResult with the target request code. Callers set it up with the
 * chained setters before showing it. onCreateView copies the title, description, masking and
 * voucher visibility into the inflated views, so a setter call made after that does not change
 * them. The voucher button closes this dialog and opens a second one that reuses the target,
 * request code, tag and description but returns its text under KEY_VOUCHER_CODE.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.StringService;

@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class PinDialogFragment extends DialogFragment {
    public static final String KEY_PIN          = "pin";
    public static final String KEY_VOUCHER_CODE = "voucherCode";
    public EditText inputField;
    public Button   okButton;
    public Button   voucherButton;
    public String        title              = "";
    public String        description        = "";

    public TextView      titleView, descriptionView;
    public boolean       hideInput          = true;
    public boolean       voucherEnabled     = false;

    /**
     * Key under which the entered text is returned in the result intent. showVoucherDialog sets it
     * to KEY_VOUCHER_CODE, which lets the target tell a voucher from a PIN.
     */
    public String        resultKey          = KEY_PIN;

    public PinDialogFragment enableVoucher(boolean toEnable) {
        this.voucherEnabled = toEnable;

        return this;
    }

    public PinDialogFragment setTitle(String title) {
        this.title = title;

        return this;
    }


    public PinDialogFragment setDescription(String description) {
        this.description = description;

        return this;
    }

    public PinDialogFragment setHideInput(boolean hide) {
        this.hideInput = hide;

        return this;
    }

    /**
     * Replaces origin with a voucher dialog whose text stays visible. Voucher is disabled on the
     * new dialog, so it cannot open a further one. The fragment manager comes from the parent
     * fragment when origin is nested, and otherwise from the activity. If neither exists, nothing
     * is shown, although origin has already been dismissed.
     */
    public static void showVoucherDialog(PinDialogFragment origin) {
        origin.dismiss();

        PinDialogFragment voucherFrament = new PinDialogFragment()
                .setTitle(StringService.Companion.getText(origin.getActivity(), R.string.title_voucher_dialog))
                .setDescription(origin.description)
                .setHideInput(false)
                .enableVoucher(false);
        voucherFrament.resultKey = KEY_VOUCHER_CODE;

        // Copying the target and request code makes the voucher result arrive in the same
        // onActivityResult call that a PIN result would reach.
        voucherFrament.setTargetFragment(origin.getTargetFragment(), origin.getTargetRequestCode());

        FragmentManager fm = null;

        if (origin.getParentFragment() != null) {
            fm = origin.getParentFragment().getFragmentManager();
        } else if (origin.getActivity() != null) {
            fm = origin.getActivity().getSupportFragmentManager();
        }

        if (fm != null) {
            voucherFrament.show(fm, origin.getTag());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog reports RESULT_CANCELED with no data, which is the same signal as
        // confirming an empty field.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog != null ? dialog.getWindow() : null;

        if (window != null) {
            // Removes the window's own title bar, because the inflated layout provides its own
            // title and subtitle views.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_pin_dialog, container, false);

        okButton = (Button) contentView.findViewById(R.id.pin_dialog_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = inputField.getText().toString();

                // An empty entry counts as a cancel: the target gets RESULT_CANCELED and a null
                // intent. Any other text returns RESULT_OK with the text under resultKey. The
                // dialog is dismissed in both cases.
                if (value.length() == 0) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(resultKey, value);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

                dismiss();
            }
        });

        voucherButton = (Button) contentView.findViewById(R.id.pin_dialog_button_voucher);
        voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoucherDialog(PinDialogFragment.this);
            }
        });

        inputField = (EditText) contentView.findViewById(R.id.pin_dialog_input);
        titleView = (TextView) contentView.findViewById(R.id.pin_dialog_title);
        descriptionView = (TextView) contentView.findViewById(R.id.pin_dialog_title_sub);

        titleView.setText(title);
        descriptionView.setText(description);

        // With hideInput true, which is the default, the field masks characters as a password. The
        // voucher dialog turns it off so the code can be read.
        inputField.setInputType(this.hideInput ?
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                                InputType.TYPE_CLASS_TEXT);

        voucherButton.setVisibility(voucherEnabled ? View.VISIBLE : View.GONE);

        return contentView;
    }
}
