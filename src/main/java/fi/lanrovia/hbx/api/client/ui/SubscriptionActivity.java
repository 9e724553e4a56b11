/*
 * Hosts one SubscriptionFragment in the subscriptions container and starts its data load once the
 * fragment is in place. On recreation the existing fragment is found by container id, so no second
 * copy is added.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class SubscriptionActivity extends DataAccessActivity {

    public SubscriptionFragment subscriptionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        if (savedInstanceState != null) {
            subscriptionFragment = (SubscriptionFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.subscriptions_fragment_container);
        }

        // Covers both a fresh start and a restore that found no fragment; commitAllowingStateLoss
        // lets the add go through even after state has been saved.
        if (subscriptionFragment == null) {
            subscriptionFragment = fi.lanrovia.hbx.api.client.ui.SubscriptionFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.subscriptions_fragment_container, subscriptionFragment)
                    .commitAllowingStateLoss();
        }

        // Runs the add now so the fragment is attached and created before initData calls into it.
        getSupportFragmentManager().executePendingTransactions();

        initData();

    }

    @Override
    public void initData() {

        // Starts the fragment's background request for subscriptions.
        subscriptionFragment.init();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home button finishes the activity instead of navigating up.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onPostCreate(savedInstanceState, persistentState);

    }
}
