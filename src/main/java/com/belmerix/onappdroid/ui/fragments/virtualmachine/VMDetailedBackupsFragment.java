/*
 * Shows a virtual machine's backups in a list, fetched by a background task whenever the fragment
 * starts, when retry or reload is tapped, and after a delete action reports completion. The task
 * reads the active account id from shared preferences, builds a service for that account and
 * requests the backups for the machine from getVirtualMachine. On success an adapter is built and
 * bound; any failure goes through onTaskFailed, which either reports an authentication failure to
 * the application or shows the error panel. mBackupsLoadTask tracks the running load, and
 * mBackupsAdapter being non-null is what makes the reload menu item appear.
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
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedBackupsAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BackupConvertAction;
import com.belmerix.onappdroid.ui.fragments.actions.BackupDeleteAction;
import com.belmerix.onappdroid.ui.fragments.actions.BackupRestoreAction;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VMDetailedBackupsFragment extends VMDetailedFragment
        implements VMDetailedBackupsAdapter.VMDetailedBackupsListener, BaseAction.ActionNotifier {
    /**
     * Fetches the backup list off the UI path and hands the result or error to the fragment's
     * helpers below.
     */
    private class OnAppBackupsLoadTask extends SafeAsyncTask<List<OnAppVMBackups>> {

        @Override
        public List<OnAppVMBackups> call() throws Exception {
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
            return service.getVirtualMachineBackups(getVirtualMachine().getIdentifier());
        }

        /**
         * Request errors are passed to onTaskFailed, and anything that throws in turn is swallowed
         * so it does not escape this callback.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                onTaskFailed(e);
            } catch (Exception ignore) { }
        }

        /**
         * If building or binding the adapter throws, the same failure path as a request error is
         * used, so the error panel is shown.
         */
        @Override
        public void onSuccess(final List<OnAppVMBackups> result) {
            try {
                onBackupsTaskFinished(result);
            } catch (Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // A cancelled task finishing after a new one started leaves the new one in place.
            if (mBackupsLoadTask == this) {
                mBackupsLoadTask = null;
            }
        }
    }

    /**
     * All three come from progress_list_view; the show helpers switch between them so that
     * loading, list or error panel is visible.
     */
    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;

    /**
     * The load in progress, or null when idle; cancelled and cleared in onStop, and cleared by the
     * task itself in onFinally only if it is still this one.
     */
    private SafeAsyncTask<List<OnAppVMBackups>> mBackupsLoadTask;
    /**
     * Non-null only after a successful load; onCreateOptionsMenu checks it to decide whether to
     * offer reload.
     */
    private VMDetailedBackupsAdapter mBackupsAdapter;

    /**
     * The last started backup action; onActionCompleted checks its class to decide whether to
     * reload.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps these fields across activity recreation, while the views
        // are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Since onStop cancels any load, every return to the fragment starts a fresh one.
        startBackupsLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBackupsLoadTask != null) {
            mBackupsLoadTask.cancel(true);
            mBackupsLoadTask = null;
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

        // Shifts the list up by the header padding dimension; a top padding of 16px with a 6px
        // dimension leaves 10px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - listHeaderTopPadding,
                             mListView.getPaddingRight(), mListView.getPaddingBottom());

        Button retryButton = (Button) rootView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBackupsLoadTask();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While loading or after a failure the adapter is null, so the rebuilt menu has no reload
        // item and the retry button is the way to load again.
        if (mBackupsAdapter != null) {
            Resources resources = getSherlockActivity().getResources();

            MenuItem refreshMenuItem = menu.add(resources.getString(R.string.reload));
            refreshMenuItem.setIcon(R.drawable.ic_action_refresh);

            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startBackupsLoadTask();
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
     * Backup actions
     */
    @Override
    public void onBackupRestore(OnAppVMBackups.OnAppVMBackup backup) {
        // Each backup action gets this fragment as its notifier and is stored before it runs, so
        // onActionCompleted finds it set.
        mActiveAction = new BackupRestoreAction(this, backup);
        mActiveAction.executeAction();
    }

    @Override
    public void onBackupConvert(OnAppVMBackups.OnAppVMBackup backup) {
        mActiveAction = new BackupConvertAction(this, backup);
        mActiveAction.executeAction();
    }

    @Override
    public void onBackupDelete(OnAppVMBackups.OnAppVMBackup backup) {
        mActiveAction = new BackupDeleteAction(this, backup);
        mActiveAction.executeAction();
    }

    @Override
    public void onActionCompleted() {
        //if delete was completed, get remote backups again
        if (BackupDeleteAction.class.equals(mActiveAction.getClass())) {
            startBackupsLoadTask();
        }
    }

    /***********
     * Helpers
     **********/

    private void showFailed(boolean show) {
        // showFailed(false) leaves both progress and list visible, so callers follow it with
        // showLoading to settle which one shows.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(boolean show) {
        // Rebuilds the menu so onCreateOptionsMenu sees the current adapter state.
        getSherlockActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    /*************
     * Task specific helpers
     *************/


    private void startBackupsLoadTask() {
        // Clearing the adapter before showLoading invalidates the menu removes the reload item for
        // the duration of the load.
        mBackupsAdapter = null;

        showFailed(false);
        showLoading(true);

        // A load still running is replaced, so its stale result cannot overwrite the new one.
        if (mBackupsLoadTask != null) {
            mBackupsLoadTask.cancel(true);
        }
        mBackupsLoadTask = new OnAppBackupsLoadTask();
        mBackupsLoadTask.execute();
    }

    private void onBackupsTaskFinished(final List<OnAppVMBackups> backups) {
        Context context = getSherlockActivity();
        // The adapter receives the parent's current user and the backups, and this fragment as
        // listener so the restore, convert and delete callbacks arrive here.
        mBackupsAdapter = new VMDetailedBackupsAdapter(context, getUser(), R.id.progress_list_view, backups);
        mBackupsAdapter.setListener(this);
        mListView.setAdapter(mBackupsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are delegated to the adapter by position.
                mBackupsAdapter.onClick(position);
            }
        });

        // The adapter is assigned before invalidating, so the rebuilt menu includes reload.
        getSherlockActivity().invalidateOptionsMenu();

        showLoading(false);
    }

    private void onTaskFailed(Exception exception) {
        Throwable throwable;

        // The cause, if any, is printed, but isAuthError and getErrorMessage still receive the
        // original exception.
        if (exception.getCause() != null) {
            throwable = exception.getCause();
        } else {
            throwable = exception;
        }
        throwable.printStackTrace();

        // An authentication error is handed to the application and the error panel is not shown
        // for it.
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
        // The tab title comes from the vm_detailed_title_backups string.
        return context.getResources().getString(R.string.vm_detailed_title_backups);
    }
}
