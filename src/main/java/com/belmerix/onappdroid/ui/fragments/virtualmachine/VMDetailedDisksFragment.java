/*
 * Lists a virtual machine's disks and lets the user start a backup of a single disk, reloading the
 * list on start, retry or reload. The background task resolves the active account from shared
 * preferences, builds a service and requests the disks for the machine from getVirtualMachine.
 * Success binds a VMDetailedDisksAdapter whose listener is this fragment, so a disk backup request
 * comes back to onDiskBackup. Errors either notify the application of an authentication failure or
 * fill the error panel. mDisksLoadTask tracks the running load and mDisksAdapter decides whether
 * reload is offered.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedDisksAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.DisksBackupAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VMDetailedDisksFragment extends VMDetailedFragment
        implements VMDetailedDisksAdapter.VMDetailedDisksListener {
    /**
     * Fetches the disk list and hands the result or error to onDisksTaskFinished or onTaskFailed.
     */
    private class OnAppDisksLoadTask extends SafeAsyncTask<List<OnAppVMDisks>> {

        @Override
        public List<OnAppVMDisks> call() throws Exception {
            Context context = getSherlockActivity();
            SharedPreferences loginPreferences = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // Falls back to -1 when no active account id has been stored.
            int accountID = loginPreferences.getInt("activeAccountID", -1);

            OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
            OnAppAccount account = accountManager.getSetActiveAccount(accountID);

            OnAppUserManager userManager = OnAppUserManager.getInstance(context);
            userManager.getUser(true, account);

            OnAppService service = OnAppRequester.provideService(context, account);

            // The machine identifier comes from the parent class's getVirtualMachine.
            return service.getVirtualMachineDisks(getVirtualMachine().getIdentifier());
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                onTaskFailed(e);
            } catch (Exception ignore) { }
        }

        @Override
        public void onSuccess(List<OnAppVMDisks> disks) {
            // A failure while binding the adapter shows the same error panel as a failed request.
            try {
                onDisksTaskFinished(disks);
            } catch (Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Cleared after success or failure, so the field only refers to a running task.
            // A cancelled task finishing after a new one started leaves the new one in place.
            if (mDisksLoadTask == this) {
                mDisksLoadTask = null;
            }
        }
    }

    /**
     * The show helpers switch between these three views from progress_list_view.
     */
    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;

    /**
     * The disk load in progress, or null when idle; cancelled and cleared in onStop.
     */
    private SafeAsyncTask<List<OnAppVMDisks>> mDisksLoadTask;
    /**
     * Non-null only after a successful load; onCreateOptionsMenu adds reload only then.
     */
    private VMDetailedDisksAdapter mDisksAdapter;

    /**
     * Holds the last started disk action.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields outlive activity recreation, while the views are recreated in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because onStop cancels the load, the list is fetched again each time the fragment
        // starts.
        startDisksLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDisksLoadTask != null) {
            mDisksLoadTask.cancel(true);
            mDisksLoadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress_list_view, null);

        mListView = (ListView) rootView.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
        mFailedView = rootView.findViewById(R.id.progress_failed_view);

        Context context = getSherlockActivity();
        Resources resources = context.getResources();
        int listHeaderTopPadding = resources.getDimensionPixelOffset(R.dimen.list_header_top_padding);

        // Shifts the list up by the header padding dimension; 16px top padding minus 6px gives
        // 10px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - listHeaderTopPadding,
                             mListView.getPaddingRight(), mListView.getPaddingBottom());

        Button retryButton = (Button) rootView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDisksLoadTask();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hidden during loading and after failure, when the adapter is null.
        if (mDisksAdapter != null) {
            Resources resources = getSherlockActivity().getResources();

            MenuItem refreshMenuItem = menu.add(resources.getString(R.string.reload));
            refreshMenuItem.setIcon(R.drawable.ic_action_refresh);

            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startDisksLoadTask();
                    return false;
                }
            });
            refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /*****************
     * Callbacks
     ****************/


    /**
     * Disk actions
     */
    @Override
    public void onDiskBackup(OnAppVMDisks.OnAppVMDisk disk) {
        // The backup action gets the disk and the machine; this class defines no completion
        // callback, so the disk list is not reloaded after it.
        mActiveAction = new DisksBackupAction(this, disk, getVirtualMachine());
        mActiveAction.executeAction();
    }

    /*************
     * Task specific helpers
     *************/


    private void startDisksLoadTask() {
        // Clearing the adapter before showLoading invalidates the menu removes reload while
        // loading.
        mDisksAdapter = null;

        showFailed(false);
        showLoading(true);

        // An earlier task is not cancelled here; its onFinally sees it is no longer the stored
        // task and leaves this one in place.
        mDisksLoadTask = new OnAppDisksLoadTask();
        mDisksLoadTask.execute();
    }

    private void onDisksTaskFinished(List<OnAppVMDisks> disks) {
        Context context = getSherlockActivity();
        // Built with the parent's current user and the disks, with this fragment as listener for
        // disk backup requests.
        mDisksAdapter = new VMDetailedDisksAdapter(context, getUser(), R.id.progress_list_view, disks);
        mDisksAdapter.setListener(this);
        mListView.setAdapter(mDisksAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are passed to the adapter by position.
                mDisksAdapter.onClick(position);
            }
        });

        // The adapter is set first, so the rebuilt menu includes reload.
        getSherlockActivity().invalidateOptionsMenu();

        showLoading(false);
    }

    private void showFailed(boolean show) {
        // With false, progress and list are both visible until showLoading follows.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(boolean show) {
        // Rebuilds the menu so it matches the current adapter state.
        getSherlockActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    private void onTaskFailed(Exception exception) {
        Throwable throwable;

        // The cause is only printed; the checks below receive the original exception.
        if (exception.getCause() != null) {
            throwable = exception.getCause();
        } else {
            throwable = exception;
        }
        throwable.printStackTrace();

        // An authentication error is passed to the application and the error panel is not shown.
        if (OnAppLoginUtil.isAuthError(exception)) {
            OnApp application = (OnApp) getSherlockActivity().getApplication();
            application.failedAuthentication();
        } else {
            TextView failedText = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
            String errorMessage = OnAppLoginUtil.getErrorMessage(getSherlockActivity(), exception);
            failedText.setText(errorMessage);

            showFailed(true);
        }
    }

    @Override
    public String getTitle(Context context) {
        // The tab title comes from the vm_detailed_title_disks string.
        return context.getResources().getString(R.string.vm_detailed_title_disks);
    }
}
