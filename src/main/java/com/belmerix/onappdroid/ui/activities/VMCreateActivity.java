/*
 * Hosts VMCreateFragment as the whole content of the screen, with an up arrow in the action bar
 * that closes the activity.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMCreateFragment;

/**
 * Hosts the fragment that creates a virtual machine; it needs no extras.
 */
public class VMCreateActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment it already holds, so adding a
        // new one here would stack a second form over the first.
        if (savedInstanceState == null) {
            Fragment fragment = new VMCreateFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes, returning to whatever screen
            // started this one.
            case android.R.id.home:
                finish();
                return true;
            default: break;
        }

        // Returning false lets the fragment's own options menu handle every other item.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            finish();
        }
    }
}
