/*
 * Builds a ProgramsFragment whose arguments copy the filter context and title extras from the
 * launching intent. The fragment is added to the container only on first creation. On recreation
 * the fragment manager restores the one added earlier, and the instance built here is dropped.
 */
package fi.lanrovia.hbx.api.client.tv.view.programs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

/**
 * Hosts a ProgramsFragment for the filter context and title passed in the intent.
 */
public class ProgramsActivity extends TVDataAccessActivity {
    public static final String KEY_FILTER_CONTEXT = "filterContext";
    public static final String KEY_TITLE = "title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programs);

        Bundle arguments = new Bundle();
        Fragment programsFragment;

        programsFragment = new ProgramsFragment();
        arguments.putSerializable(KEY_FILTER_CONTEXT, this.getIntent().getSerializableExtra(KEY_FILTER_CONTEXT));
        arguments.putString(KEY_TITLE, this.getIntent().getStringExtra(KEY_TITLE));
        programsFragment.setArguments(arguments);

        // Adding again after a restore would stack a duplicate fragment over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.programs_fragment_container, programsFragment).commit();
        }
    }

    /**
     * Left empty because this activity loads no data of its own.
     */
    @Override
    public void initData() {}
}
