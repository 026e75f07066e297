package com.belmerix.onappdroid.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.SettingsAdapter;
import com.belmerix.onappdroid.ui.adapters.listitem.DrawerItem;
import com.belmerix.onappdroid.ui.fragments.AccountsFragment;
import com.belmerix.onappdroid.ui.fragments.DashboardFragment;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersFragment;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;
import com.belmerix.onappdroid.util.GenericDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of a signed-in account: a navigation drawer switching the dashboard, virtual
 * machines, load balancers, logs and accounts fragments in the content frame, plus the About
 * dialog. The fragments report the loaded user through setUser, which hides the items the user
 * may not see.
 */
public class DrawerActivity extends SherlockFragmentActivity implements SettingsAdapter.SettingsCallback {

    private static final String STATE_USER = "USER";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;

    private DrawerItem mDashboardItem;
    private DrawerItem mVirtualMachinesItem;
    private DrawerItem mLoadBalancersItem;
    private DrawerItem mLogsItem;
    private DrawerItem mAccountsItem;
    private DrawerItem mAboutItem;

    /**
     * The user last reported by a fragment; null until the first load, when every item shows.
     */
    private OnAppProfile.OnAppUser mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each item is made once; updateDrawerItems only picks which of these same objects the
        // list shows.
        mDashboardItem = drawerItem(R.string.dashboard_list_title, R.drawable.ic_drawer_dashboard, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showFragment(new DashboardFragment());
            }
        });
        mVirtualMachinesItem = drawerItem(R.string.vm_list_title, R.drawable.ic_drawer_virtual_machines, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showFragment(new VirtualMachinesFragment());
            }
        });
        mLoadBalancersItem = drawerItem(R.string.load_balancers_list_title, R.drawable.ic_drawer_load_balancers, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showFragment(new LoadBalancersFragment());
            }
        });
        // Without arguments the logs fragment lists every transaction of the account.
        mLogsItem = drawerItem(R.string.logs_list_title, R.drawable.ic_drawer_logs, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showFragment(new LogsFragment());
            }
        });
        mAccountsItem = drawerItem(R.string.accounts_title, R.drawable.ic_drawer_accounts, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showFragment(new AccountsFragment());
            }
        });
        mAboutItem = drawerItem(R.string.settings_about, R.drawable.ic_drawer_about, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick() {
                showAbout();
            }
        });

        // Restored before the adapter is filled, so the first list drawn already hides what the
        // user may not see.
        if (savedInstanceState != null) {
            mUser = (OnAppProfile.OnAppUser) savedInstanceState.getSerializable(STATE_USER);
        }

        // The adapter must exist before updateDrawerItems, which hands the list to it.
        mDrawerAdapter = new DrawerAdapter();
        updateDrawerItems();
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Positions follow the list as now shown, which shrinks or grows when setUser
                // hides or shows items.
                mDrawerAdapter.getItem(position).onClick();
            }
        });

        // On recreation the fragment manager restores the current fragment in the content frame.
        if (savedInstanceState == null) {
            // A fresh start opens on the dashboard, which is always in the drawer.
            showFragment(new DashboardFragment());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the hidden items stay hidden after recreation, also on the accounts list, which
        // never reports a user.
        outState.putSerializable(STATE_USER, mUser);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens or closes the drawer rather than leaving the screen; the action bar's
                // up arrow serves as the drawer button.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            default: break;
        }

        // false lets the fragments on screen handle their own menu items.
        return false;
    }

    /**
     * Called by the fragments on the UI thread after each load. Only the drawer items change; the
     * fragment on screen is left as it is.
     */
    public void setUser(OnAppProfile.OnAppUser user) {
        // Permissions may differ between loads, so the list is rebuilt from all items each time
        // rather than only trimmed.
        mUser = user;
        updateDrawerItems();
    }

    @Override
    public void onSelectCredits() {
        GenericDialog.showDialog(this, getResources().getString(R.string.settings_credits),
                getResources().getString(R.string.settings_credits_text), getResources().getString(R.string.okay));
    }

    private void updateDrawerItems() {
        final List<DrawerItem> items = new ArrayList<DrawerItem>();
        // Dashboard, accounts and about never depend on permissions, so the drawer is never empty
        // and another account can always be chosen.
        items.add(mDashboardItem);
        // The user needs just one of the identifiers in each array.
        if (maySee(OnAppPermissionRequest.SEE_VIRTUAL_MACHINES)) {
            items.add(mVirtualMachinesItem);
        }
        if (maySee(OnAppPermissionRequest.SEE_LOAD_BALANCERS)) {
            items.add(mLoadBalancersItem);
        }
        if (maySee(OnAppPermissionRequest.SEE_LOGS)) {
            items.add(mLogsItem);
        }
        items.add(mAccountsItem);
        items.add(mAboutItem);
        mDrawerAdapter.setItems(items);
    }

    /**
     * Before any user is known every item shows.
     */
    private boolean maySee(String[] permission) {
        return mUser == null || mUser.hasPermission(permission);
    }

    private void showFragment(Fragment fragment) {
        // replace keeps one fragment in the frame. commit runs later and throws if called after
        // the state is saved, so this belongs in handlers that run while the activity is active.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Shows version and credits in a list dialog; the credits row calls back onSelectCredits.
     */
    private void showAbout() {
        final SettingsAdapter adapter = new SettingsAdapter(this);
        adapter.setCallback(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog does not hand over the row view; the adapter only needs the position.
                adapter.onClick(which, null);
            }
        });
        builder.show();
    }

    private DrawerItem drawerItem(int label, int icon, DrawerItem.OnDrawerItemClickListener listener) {
        // Label and icon are resource ids, resolved once here.
        return new DrawerItem(this, getResources().getString(label), getResources().getDrawable(icon), listener);
    }

    /**
     * Holds only DrawerItems, so every row shares one layout and recycled views always fit.
     */
    private static class DrawerAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount is valid before the first setItems.
         */
        private List<DrawerItem> mItems = new ArrayList<DrawerItem>();

        void setItems(List<DrawerItem> items) {
            // Kept by reference; updateDrawerItems builds a new list on each call, so no other
            // code changes it afterwards.
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever items are hidden or shown.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each item builds or reuses its own row from convertView.
            return mItems.get(position).getView(convertView);
        }
    }
}
