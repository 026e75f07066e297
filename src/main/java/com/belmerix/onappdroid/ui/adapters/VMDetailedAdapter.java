/*
 * Supplies the pages of a view pager for one virtual machine, one page for each fragment class in
 * the list given to the constructor. Each page is created by class name with a shared argument
 * bundle that holds the machine under "VIRTUAL_MACHINE" and the user under "USER". Page titles
 * come from the fragments themselves, which must implement TitleProvider.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.util.TitleProvider;

import java.util.List;

public class VMDetailedAdapter extends FragmentPagerAdapter {
    private Context context;
    private OnAppProfile.OnAppUser user;
    private List<Class<?>> mFragments;
    private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;
    private Bundle mMachineBundle;

    public VMDetailedAdapter(FragmentManager manager, Context c, OnAppProfile.OnAppUser user, OnAppVirtualMachines.OnAppVirtualMachine vm, List<Class<?>> fragments) {
        super(manager);
        this.context = c;
        this.user = user;
        this.mFragments = fragments;
        this.mVirtualMachine = vm;

        // Built once and given to every page, with both objects stored as Serializable values.
        mMachineBundle = new Bundle();
        mMachineBundle.putSerializable("VIRTUAL_MACHINE", mVirtualMachine);
        mMachineBundle.putSerializable("USER", user);
    }

    public Fragment getItem(int position) {
        return Fragment.instantiate(context, mFragments.get(position).getName(), mMachineBundle);
    }

    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Creates a fresh fragment only to ask for its title; the cast throws ClassCastException
        // unless that fragment class implements TitleProvider.
        TitleProvider provider = (TitleProvider) getItem(position);
        return provider.getTitle(context);
    }
}
