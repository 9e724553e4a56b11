/*
 * Hosts an EPG fragment chosen by the intent's mode extra, where CURRENT_NEXT is both the only
 * mode and the fallback. The fragment receives a copy of all intent extras as its arguments. The
 * fragment and the title stay hidden while the activity is not in the foreground: onCreate adds
 * the fragment hidden and onPause hides both. onResume then shows the fragment, sliding the
 * container in from below and the title in from above over 500 ms each.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

import java.io.Serializable;

public class EpgActivity extends TVDataAccessActivity {
    public static final String MODE = "mode";

    public Fragment  epgFragment;
    public View      titleView;
    public View      container;
    public Animation slideInBelow;
    public Animation slideInAbove;

    public enum Mode {
        CURRENT_NEXT
    }

    @Override
    public void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epg);

        titleView = findViewById(R.id.epg_title);
        titleView.setVisibility(View.INVISIBLE);
        container = findViewById(R.id.epg_container);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Serializable epgModeObject = getIntent().getSerializableExtra(MODE);

        Mode mode = Mode.CURRENT_NEXT;

        if (epgModeObject != null && epgModeObject instanceof Mode) {
            mode = (Mode) epgModeObject;
        }

        // The fragment is given a new Bundle copied from the extras, so any change it makes to its
        // arguments leaves the intent's bundle untouched.
        Bundle fragmentArguments = getIntent().getExtras() != null
                ? new Bundle(getIntent().getExtras()) : new Bundle();

        switch (mode) {
            case CURRENT_NEXT:
                epgFragment = new CurrentNextEpgFragment();
                break;
            default:
                throw new IllegalArgumentException("Unsupported mode.");
        }

        epgFragment.setArguments(fragmentArguments);

        if (savedInstanceState == null) {
            // The fragment is added already hidden, so it stays out of sight until onResume shows
            // it together with its entrance animation.
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.epg_container, epgFragment)
                                       .hide(epgFragment)
                                       .commit();
        } else {
            // On recreation the fragment manager restores the earlier fragment. The field must
            // point at that instance instead of the unattached one built above, or onPause and
            // onResume would hide and show a fragment that isn't in the container.
            epgFragment = getSupportFragmentManager().findFragmentById(R.id.epg_container);
        }

        slideInBelow = AnimationUtils.loadAnimation(this, R.anim.slide_in_below);
        slideInBelow.setDuration(500);

        slideInAbove = AnimationUtils.loadAnimation(this, R.anim.slide_in_above);
        slideInAbove.setDuration(500);
    }

    @Override
    public void onPause() {
        // Hide the title and the fragment while paused; they are animated back in on resume.
        titleView.setVisibility(View.INVISIBLE);

        getSupportFragmentManager().beginTransaction()
                .hide(epgFragment)
                .commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getSupportFragmentManager().beginTransaction()
                                   .show(epgFragment)
                                   .commit();

        container.startAnimation(slideInBelow);

        titleView.setVisibility(View.VISIBLE);
        titleView.startAnimation(slideInAbove);
    }
}
