/*
 * Shows the accounts list full-screen under an action bar whose up arrow closes this screen.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.ui.fragments.AccountsFragment;

/**
 * Hosts the stored accounts list; the sign-in screen's back and home buttons lead here.
 */
public class AccountsActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, so adding again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes, going back to the screen below in the task rather than
                // starting a new one.
                finish();
                return true;
            default: break;
        }

        return false;
    }
}
