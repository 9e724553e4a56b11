/*
 * Chooses and hosts the details fragment for the mode passed in the intent extras. PROGRAM and
 * RECORDING each get their own fragment, while VOD, a missing extra or a value that isn't a Mode
 * all lead to the VOD fragment. The fragment is added only when savedInstanceState is null, which
 * leaves a restored fragment in place after recreation.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.os.Bundle;

import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

/**
 * This activity is responsible for creating and hosting the content for the details page.
 */
public class DetailsActivity extends TVDataAccessActivity {

    public static final String MODE       = "mode";
    public static final String MEDIA_ITEM = "mediaItem";

    public static final String SHARED_ELEMENT_NAME = "hero";

    @Override
    public void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Optional<Bundle> extras = Optional.fromNullable(getIntent().getExtras());
        Object inputMode = extras.isPresent() ? extras.get().get(MODE) : null;

        Mode mode;

        if (inputMode instanceof Mode) {
            mode = (Mode) inputMode;
        } else {
            mode = Mode.VOD;
        }

        AbstractDetailsFragment detailsFragment;

        // Unlike the category screen, no case here throws, because default shares the VOD branch.
        // An enum constant without its own case therefore opens VOD details.
        switch (mode) {
        case PROGRAM:
            detailsFragment = new ProgramDetailsFragment();
            break;
        case RECORDING:
            detailsFragment = new RecordingDetailsFragment();
            break;
        case VOD:
        default:
            detailsFragment = new VodDetailsFragment();
        }

        setContentView(R.layout.activity_details);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.details_container, detailsFragment)
                    .commit();
        }
    }

    public enum Mode {
        VOD, RECORDING, PROGRAM
    }
}
