/*
 * Fragment that loads the signed-in user's virtual machines in a background task and shows them in
 * a list with a heading, a spinner while loading and a retry panel on failure. Each onStart, the
 * retry button and the reload menu item go through startVirtualMachinesLoadTask, which clears
 * mVMAdapter and starts an OnAppVirtualMachinesLoadTask. That task resolves the active account,
 * stores mUser, hands it to the drawer activity, and fetches the list, which onSuccess turns into
 * a new adapter. The options menu (create, search, reload) is only built while mVMAdapter is
 * non-null, so each load invalidates it twice: once to hide it and once to show it again.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.VMCreateActivity;
import com.belmerix.onappdroid.ui.activities.VMEditActivity;
import com.belmerix.onappdroid.ui.activities.VMRebuildActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupVirtualMachineAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VirtualMachinesFragment extends SherlockFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, VirtualMachinesAdapter.VirtualMachineListener, BaseAction.ActionNotifier {

    /**
     * The list, spinner and failed panel are toggled by showLoading and showFailed so that
     * normally only one of them is visible.
     */
    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;

    private View mHeaderLayout;

    /**
     * Null from the start of a load until its result arrives; onCreateOptionsMenu and
     * onActionCompleted both check it.
     */
    private VirtualMachinesAdapter mVMAdapter;

    /**
     * The running load; cleared by onStop and by the task's own onFinally, so a non-null value
     * means a load may still be in progress.
     */
    private SafeAsyncTask<List<OnAppVirtualMachines>> mVirtualMachinesLoadTask;

    /**
     * The user we are using to fetch the data:
     */
    private OnAppProfile.OnAppUser mUser;

    /**
     * Recreated every time the options menu is rebuilt, so it only refers to the current menu's
     * search box.
     */
    private SearchView searchView;

    /**
     * Holds the most recent power action; each new reboot, shutdown or startup replaces it.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is fetched again every time the fragment becomes visible, not only on first
        // creation.
        startVirtualMachinesLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVirtualMachinesLoadTask != null) {
            // cancel(true) may interrupt the worker thread; nulling the field lets onFinally of
            // the cancelled task see it is no longer current.
            mVirtualMachinesLoadTask.cancel(true);
            mVirtualMachinesLoadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mHeaderLayout = inflater.inflate(R.layout.list_heading, null);
        View view = inflater.inflate(R.layout.progress_list_view, null);
        mListView = (ListView)view.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar)view.findViewById(R.id.progress_view);
        mFailedView = view.findViewById(R.id.progress_failed_view);

        Context c = this.getSherlockActivity();
        TextView tv = (TextView) mHeaderLayout.findViewById(R.id.list_header);
        tv.setText(getResources().getString(R.string.vm_list_title));

        // The heading is added as a non-selectable header, which shifts every adapter position by
        // one; the item click handler subtracts it back.
        mListView.addHeaderView(mHeaderLayout, null, false);

        int topOffset = c.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Pulls the list up by the header's top padding dimension, e.g. a top padding of 24px and
        // an offset of 8px leave 16px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - topOffset, mListView.getPaddingRight(), mListView.getPaddingBottom());

        Button button = (Button)view.findViewById(R.id.progress_failed_retry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Retry resets the views and adapter exactly like a fresh start.
                startVirtualMachinesLoadTask();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // While a load is running mVMAdapter is null, so the invalidated menu is rebuilt empty and
        // no item can act on a missing adapter.
        if (mVMAdapter != null) {
            // The create item is offered only when the fetched user holds the
            // CREATE_VIRTUAL_MACHINES permission; before the first load mUser is null and the item
            // is left out.
            if (mUser != null && mUser.hasPermissions(OnAppPermissionRequest.CREATE_VIRTUAL_MACHINES)) {
                MenuItem add = menu.add(getSherlockActivity().getResources().getString(R.string.vm_create));
                add.setIcon(R.drawable.ic_action_new);

                add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent create = new Intent(getSherlockActivity(), VMCreateActivity.class);
                        startActivity(create);
                        return false;
                    }
                });
                add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            // The action bar's themed context gives the search box the action bar's styling rather
            // than the activity's.
            searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
            searchView.setQueryHint(getSherlockActivity().getResources().getString(R.string.vm_search));
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

            // The search text field is looked up by ActionBarSherlock's internal id so its hint
            // and typed text can be made white.
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
            searchTextView.setHintTextColor(getSherlockActivity().getResources()
                    .getColor(android.R.color.white));
            searchTextView.setTextColor(getSherlockActivity().getResources()
                    .getColor(android.R.color.white));

            MenuItem item = menu.add(getSherlockActivity().getBaseContext().getResources()
                    .getString(R.string.vm_search));
            item.setIcon(R.drawable.ic_action_search);
            item.setActionView(searchView);
            // COLLAPSE_ACTION_VIEW lets the search icon expand into the SearchView and collapse
            // back.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search clears the filter so the full list returns.
                    mVMAdapter.getFilter().filter("");
                    return true;
                }
            });

            // Reload list
            item = menu.add(getSherlockActivity().getResources().getString(R.string.reload));
            // Reload uses the same path as onStart, so the menu disappears until the new list
            // arrives.
            item.setIcon(R.drawable.ic_action_refresh);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startVirtualMachinesLoadTask();
                    return false;
                }
            });
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Submitting only hides the keyboard; filtering already happened as the text changed.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke; the search box only exists in a menu built while mVMAdapter
        // was set.
        mVMAdapter.getFilter().filter(newText);

        return true;
    }

    @Override
    public boolean onClose() {
        mVMAdapter.getFilter().filter("");
        return true;
    }

    @Override
    public void onActionCompleted() {
        // Notify the table adapter of a data change, unless a reload is replacing it:
        if (mVMAdapter != null) {
            // Refreshes the rows after a power action reports completion; the null check skips
            // this while a reload has cleared the adapter.
            mVMAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void rebootVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
        // The fragment is passed to the action, which it serves as the BaseAction.ActionNotifier
        // that onActionCompleted belongs to.
        mActiveAction = new RebootVirtualMachineAction(this, vm);
        mActiveAction.executeAction();
    }

    @Override
    public void shutdownVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
        mActiveAction = new ShutdownVirtualMachineAction(this, vm);
        mActiveAction.executeAction();
    }

    @Override
    public void startupVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
        mActiveAction = new StartupVirtualMachineAction(this, vm);
        mActiveAction.executeAction();
    }

    @Override
    public void editVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
        Intent editVM = new Intent(getSherlockActivity(), VMEditActivity.class);
        // Edit and rebuild use the key "serialized_virtual_machine_machine", unlike the detail
        // screen's "serialized_virtual_machine".
        editVM.putExtra("serialized_virtual_machine_machine", vm);
        startActivity(editVM);
    }

    @Override
    public void rebuildVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
        Intent rebuild = new Intent(getSherlockActivity(), VMRebuildActivity.class);
        rebuild.putExtra("serialized_virtual_machine_machine", vm);
        startActivity(rebuild);
    }

    /**
     * Show the 'failed' view, controlling the 'loading' view and all associated events.
     * @param show
     */
    private void showFailed(final boolean show) {
        // showFailed(true) shows only the failed panel; showFailed(false) hides it and unhides the
        // spinner and list, which showLoading then adjusts.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    /**
     * Show the 'loading' view, controlling the 'failed' view and all associated events.
     *
     * @param show
     */
    private void showLoading(final boolean show) {
        // Rebuilds the options menu from the current mVMAdapter, hiding it during loading and
        // restoring it after.
        getSherlockActivity().invalidateOptionsMenu();
        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        // The failed panel is hidden whether loading starts or ends; only onTaskFailed shows it
        // again.
        ViewUtils.setGone(mFailedView, true);
    }

    private void startVirtualMachinesLoadTask() {
        // Reset and stuff:
        mVMAdapter = null;
        showFailed(false);
        showLoading(true);
        // The field is overwritten without cancelling any previous task; onFinally compares
        // identity so a late finish of the old task does not clear the new one.
        mVirtualMachinesLoadTask = new OnAppVirtualMachinesLoadTask();
        mVirtualMachinesLoadTask.execute();
    }

    private void onVirtualMachinesTaskFinished(final List<OnAppVirtualMachines> virtualMachines) {
        // The adapter receives mUser and this fragment as its listener, so row buttons call back
        // into the reboot, shutdown, startup, edit and rebuild methods above.
        mVMAdapter = new VirtualMachinesAdapter(getSherlockActivity(), mUser, R.id.progress_list_view, virtualMachines, this);
        mListView.setAdapter(mVMAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
                // Row number in the list (- 1 to take account for the header)
                final int row = position - 1;

                // An empty or null result list ignores taps.
                if (virtualMachines != null && virtualMachines.size() > 0) {

                    Activity activity = VirtualMachinesFragment.this.getSherlockActivity();
                    Intent vmDetails = new Intent(activity, VirtualMachinesDetailActivity.class);
                    // CLEAR_TOP reuses an existing detail activity in the back stack instead of
                    // stacking another copy.
                    vmDetails.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    vmDetails.putExtra(
                            "serialized_virtual_machine",
                            mVMAdapter.getItem(row));
                    // The detail screen gets the same user object the list was built for.
                    vmDetails.putExtra("USER", mUser);
                    startActivity(vmDetails);
                }
            }
        });

        // The menu is invalidated here and again inside showLoading(false), both after the adapter
        // is set, so the create, search and reload items appear.
        getSherlockActivity().invalidateOptionsMenu();
        showLoading(false);
    }

    /**
     * Task execution has failed, handle it and display error
     * @param e
     */
    private void onTaskFailed(final Exception e) {
        // Switch to the causing exception if there is one:
        final Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();

        // Authentication failures are handed to the application instead of showing the retry
        // panel.
        if(OnAppLoginUtil.isAuthError(e)) {
            final OnApp app = (OnApp) getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            // Get the failed text view that holds an error message:
            final TextView failedMessage = (TextView)mFailedView.findViewById(R.id.progress_failed_text);
            // The panel's text comes from OnAppLoginUtil for the original exception, then the
            // panel replaces the spinner and list.
            failedMessage.setText(OnAppLoginUtil.getErrorMessage(getSherlockActivity(), e));
            showFailed(true);
        }
    }

    /**
     * AsyncTask that fetches a list of {@link OnAppVirtualMachines} data
     *
     */
    private class OnAppVirtualMachinesLoadTask extends SafeAsyncTask<List<OnAppVirtualMachines>> {

        @Override
        public List<OnAppVirtualMachines> call() throws Exception {
            final Context context = getSherlockActivity();
            // Falls back to -1 when no account id has been stored under "OnAppLogin".
            final int activeAccountID = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);
            final OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(activeAccountID);

            // mUser is written here from the task and later read on the UI thread by the menu,
            // adapter and detail intent.
            mUser = OnAppUserManager.getInstance(context).getUser(true, account);
            // The drawer update is posted to the UI thread; the cast requires the hosting activity
            // to be a DrawerActivity.
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((DrawerActivity) getSherlockActivity()).setUser(mUser);
                }
            });

            // Get the web service
            final OnAppService onappService = OnAppRequester.provideService(context, account);

            return onappService.getVirtualMachines();
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Any exception raised while reporting the failure is dropped, so the task never
            // rethrows from onException.
            try {
                onTaskFailed(e);
            } catch (Exception e1) {
            }
        }

        @Override
        public void onSuccess(final List<OnAppVirtualMachines> result) {
            try {
                // Errors while building the adapter or list go to the same failure display as
                // network errors.
                onVirtualMachinesTaskFinished(result);
            } catch(Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the reference whether the task succeeded or failed, so onStop only cancels a
            // task that is still running.
            // A cancelled task finishing after a new one started leaves the new one in place.
            if (mVirtualMachinesLoadTask == this) {
                mVirtualMachinesLoadTask = null;
            }
        }
    }
}
