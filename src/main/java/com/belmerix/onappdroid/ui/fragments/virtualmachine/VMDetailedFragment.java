/*
 * Base for fragments that show one virtual machine. onCreate reads the machine and the user from
 * the arguments bundle under the keys VIRTUAL_MACHINE and USER. Subclasses read them back through
 * the two getters, which only return values once onCreate has run.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.util.TitleProvider;

public abstract class VMDetailedFragment extends SherlockFragment implements TitleProvider {
	/** The virtual machine that is managed. */
	private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;
	private OnAppProfile.OnAppUser mUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Without arguments, both fields stay null and both getters return null.
		if (args != null) {
			// get values from bundle
			mVirtualMachine = (OnAppVirtualMachines.OnAppVirtualMachine)args.getSerializable("VIRTUAL_MACHINE");
			mUser = (OnAppProfile.OnAppUser)args.getSerializable("USER");
		}
	}
	
	public OnAppVirtualMachines.OnAppVirtualMachine getVirtualMachine() {
		return mVirtualMachine;
	}
	
	public OnAppProfile.OnAppUser getUser() {
		return mUser;
	}
}
