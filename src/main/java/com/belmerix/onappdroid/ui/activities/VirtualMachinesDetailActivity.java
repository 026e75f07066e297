/*
 * Shows a virtual machine's details as swipeable pages with a tab strip. The intent carries the
 * machine wrapper and the signed-in user. The user's permissions decide which page fragment
 * classes VMDetailedAdapter receives, and the list order is the tab order. A zoom-out page
 * transition is added only on Honeycomb and later.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.VMDetailedAdapter;
import com.belmerix.onappdroid.ui.extras.ZoomOutPageTransformer;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedBackupsFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedConsoleFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedDisksFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedInfoFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedNetworksFragment;

import java.util.ArrayList;

public class VirtualMachinesDetailActivity extends SherlockFragmentActivity {

	/**
	 * The user travels under the separate literal key "USER", which onCreate reads alongside this
	 * one.
	 */
	public final static String SERIALIZED_VM = "serialized_virtual_machine";
	
	private ViewPager mPager;
	private PagerTabStrip mTabStrip;
	
	private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;
	/**
	 * Must be set before getFragments runs, because every permission check reads it. A missing
	 * "USER" extra leaves it null.
	 */
	private OnAppProfile.OnAppUser mUser;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vm_detailed);
        
        mPager 		= (ViewPager) 	findViewById(R.id.viewpager);
        mTabStrip	= (PagerTabStrip) findViewById(R.id.tab_strip);
        
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		
	    final OnAppVirtualMachines vm = (OnAppVirtualMachines) getIntent().getSerializableExtra(SERIALIZED_VM);
	    mUser = (OnAppProfile.OnAppUser) getIntent().getSerializableExtra("USER");
	    
	    mVirtualMachine = vm.getVirtualMachine();
	    
	    // For example, a machine labelled "web1" gives the short detail string, a dash, then
	    // "web1".
	    this.setTitle(String.format("%s - %s", getResources().getString(R.string.vm_detailed_short), mVirtualMachine.getLabel()));
	    // The adapter receives the class list from getFragments, so each permission change alters
	    // which tabs exist and their positions.
	    mPager.setAdapter(new VMDetailedAdapter(getSupportFragmentManager(), this.getBaseContext(), mUser, mVirtualMachine, getFragments()));
	     
	    // The transformer is set only at API level 11 or higher.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    	mPager.setPageTransformer(true, new ZoomOutPageTransformer());
	    		    	
	    mTabStrip.setDrawFullUnderline(true);
	    // The underline spans the whole strip, and the colour comes from a resource.
	    mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.vm_detailed_pager_underline));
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
	
	/**
	 * Builds the page list in a fixed order. Info and Networks are always present, and Logs,
	 * Disks, Console and Backups each need their own permission. For example, a user holding only
	 * SEE_LOGS and SEE_BACKUPS gets Info, Logs, Networks and Backups.
	 */
	private ArrayList<Class<?>> getFragments() {
		
		final ArrayList<Class<?>> fragments = new ArrayList<Class<?>>();
		
		// permission check & adding
		
		// always shown
		fragments.add(VMDetailedInfoFragment.class);
		
		//add log fragment
		if (mUser.hasPermission(OnAppPermissionRequest.SEE_LOGS))
			fragments.add(LogsFragment.class);
		
		// add disks fragment
		if (mUser.hasPermission(OnAppPermissionRequest.SEE_DISKS))
			fragments.add(VMDetailedDisksFragment.class);
				
		// add networks fragment
		fragments.add(VMDetailedNetworksFragment.class);
		
		// add console fragment
		if (mUser.hasPermission(OnAppPermissionRequest.SEE_VM_CONSOLE))
			fragments.add(VMDetailedConsoleFragment.class);
		
		// add backups fragment
		if (mUser.hasPermission(OnAppPermissionRequest.SEE_BACKUPS))
			fragments.add(VMDetailedBackupsFragment.class);		
		
		return fragments;
	}
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (!isFinishing()) {
	        // When destroyed without finishing, the activity finishes as well.
	        finish();
	    }
	  }
}
