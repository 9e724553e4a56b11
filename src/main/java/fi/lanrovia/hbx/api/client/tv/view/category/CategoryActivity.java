/*
 * Hosts one category screen. onCreate reads a Mode from the launching intent's extras, falling
 * back to CHANNEL when the extra is missing or holds another type. It then builds the matching
 * fragment and hands it the title extra as its argument. The fragment is added only on a fresh
 * start, so a recreated activity keeps the fragment the fragment manager restored.
 */
package fi.lanrovia.hbx.api.client.tv.view.category;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class CategoryActivity extends TVDataAccessActivity {
    public static final String KEY_TITLE = "title";
    public static final String KEY_MODE  = "mode";

    @Override
    public void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        Fragment categoryFragment;
        Mode mode;
        Optional<Bundle> extras = Optional.fromNullable(getIntent().getExtras());
        // The extra is read as a plain Object so that a value of the wrong type falls through the
        // instanceof check below rather than failing a cast.
        Object inputMode = extras.isPresent() ? extras.get().get(KEY_MODE) : null;

        if (inputMode instanceof Mode) {
            mode = (Mode) inputMode;
        } else {
            mode = Mode.CHANNEL;
        }

        Bundle toFragment = new Bundle();

        switch (mode) {
        case CHANNEL:
            toFragment.putString(KEY_TITLE, getIntent().getStringExtra(KEY_TITLE));
            categoryFragment = new ChannelCategoryFragment();
            break;
        default:
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }

        categoryFragment.setArguments(toFragment);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.category_fragment_container, categoryFragment)
                    .commit();
        }
    }

    public enum Mode {
        CHANNEL
    }
}
