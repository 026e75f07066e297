/*
 * Shows VMEditFragment for the virtual machine passed serialized in the intent, filling the whole
 * content area. The up button closes the screen.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMEditFragment;

public class VMEditActivity extends SherlockFragmentActivity {

	/**
	 * The extra must hold an OnAppVirtualMachine, or the cast in onCreate fails.
	 */
	public static final String SERIALIZED_VM_MACHINE = "serialized_virtual_machine_machine";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        final OnAppVirtualMachines.OnAppVirtualMachine vm = (OnAppVirtualMachines.OnAppVirtualMachine) getIntent().getSerializableExtra(SERIALIZED_VM_MACHINE);
        
        // The fragment is added only on first creation. After a restore the fragment manager
        // already holds one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {        	        
        	Fragment fragment = new VMEditFragment(vm);
	        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();      
        }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
	        	finish();
	        	return true;
            default: break;
        }

        return false;
	}
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (!isFinishing()) {
	        // If the activity is destroyed without finishing, finish() is requested as well.
	        finish();
	    }
	  }
}
