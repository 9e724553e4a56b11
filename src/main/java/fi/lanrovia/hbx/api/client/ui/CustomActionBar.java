/*
 * After the base setup, swaps the activity's support action bar for a custom layout named by the
 * theme and centres it in place of the home element.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;

public class CustomActionBar extends CustomActionBarBase {


    public CustomActionBar(AppCompatActivity activity) {

        super(activity);
        
    }

    @Override
    public void setupActionBar() {

        super.setupActionBar();

        ActionBar actionBar = getActivity().getSupportActionBar();

        if (actionBar != null) {

            int[] attrs = {R.attr.customActionbarLayout};
            final TypedValue typedValue = new TypedValue();

            // Resolves customActionbarLayout from the current theme, following references; a
            // resourceId of 0 means the theme names no layout, and the bar is left as the base set
            // it.
            getActivity().getTheme().resolveAttribute(R.attr.customActionbarLayout, typedValue, true);
            if (typedValue.resourceId != 0) {
                new StringBuilder("Setting custom action bar: ").append(typedValue.toString()).toString();
                actionBar.setCustomView(typedValue.resourceId);
                // The mask covers both flags but the value sets only the custom one, so the custom
                // view is shown, home is hidden and other display flags keep their state.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

                // Toolbar.LayoutParams extends ActionBar.LayoutParams; wrap-content size with
                // centre gravity keeps the custom view centred in the bar.
                ActionBar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;

                actionBar.getCustomView().setLayoutParams(layoutParams);
            }
        }
        
    }
}
