/*
 * Hosts a SearchFragment that gets the intent's title and contexts list as its arguments, and
 * handles the search key. If any row already holds results, the search key relaunches the activity
 * with the same intent. Otherwise it starts voice recognition in the fragment.
 */
package fi.lanrovia.hbx.api.client.tv.view.search;

import android.os.Bundle;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

public class SearchActivity extends TVDataAccessActivity {
    public static final String KEY_CONTEXTS = "contexts";
    public static final String KEY_TITLE = "title";

    public SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, this.getIntent().getStringExtra(KEY_TITLE));
        arguments.putSerializable(KEY_CONTEXTS, this.getIntent().getSerializableExtra(KEY_CONTEXTS));

        searchFragment = new SearchFragment();
        searchFragment.setArguments(arguments);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, searchFragment).commit();
        } else {
            // After recreation the restored fragment replaces the unattached instance built above,
            // so onSearchRequested talks to the fragment actually on screen.
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public boolean onSearchRequested() {
        if (this.searchFragment.hasResults()) {
            // Relaunching with the same intent starts over with the same title and contexts rather
            // than clearing the current rows in place.
            startActivity(this.getIntent());
        } else {
            this.searchFragment.startRecognition();
        }

        return true;
    }
}
