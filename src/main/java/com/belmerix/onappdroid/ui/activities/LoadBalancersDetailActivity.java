package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersDetailFragment;

/**
 * Hosts the detail fragment for one load balancer passed in the intent, with the user loaded
 * alongside the list.
 */
public class LoadBalancersDetailActivity extends SherlockFragmentActivity {

    /**
     * Extra keys as LoadBalancersFragment puts them.
     */
    private static final String LOAD_BALANCER = "LOAD_BALANCER";
    private static final String USER = "USER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // getSerializableExtra gives null for a missing extra, and the cast passes null through,
        // so the fragment may receive null for either.
        final OnAppLoadBalancers balancer = (OnAppLoadBalancers) getIntent().getSerializableExtra(LOAD_BALANCER);
        final OnAppProfile.OnAppUser user = (OnAppProfile.OnAppUser) getIntent().getSerializableExtra(USER);

        // On recreation the fragment manager restores the existing (retained) fragment, so adding
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new LoadBalancersDetailFragment(balancer, user);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish returns to the list as it was instead of starting it again.
                finish();
                return true;
            default: break;
        }

        return false;
    }

    /**
     * Ensures the activity is finished whenever it is destroyed, so it is not kept for recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the activity itself, for example on
        // rotation.
        if (!isFinishing()) {
            finish();
        }
    }
}
