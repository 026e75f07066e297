/*
 * Fetches a virtual machine's remote console session and shows it in a list, with the same start,
 * stop, retry and reload flow as the other detail tabs. The background task takes the active
 * account from shared preferences, requests the console for the machine, fills the session's
 * address from the account's server and its password from the machine, and rejects the result when
 * the session, password or port is missing. Those rejections raise OnAppVMConsoleFailedException,
 * which onTaskFailed turns into a fixed console failure message; other errors get a message from
 * OnAppLoginUtil or, for authentication errors, a call to the application. mConsoleLoadTask tracks
 * the running load and mConsoleAdapter controls the reload menu item.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedConsoleAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

public class VMDetailedConsoleFragment extends VMDetailedFragment {
    /**
     * Builds a complete console session and throws OnAppVMConsoleFailedException when one cannot
     * be formed.
     */
    private class OnAppConsoleLoadTask extends SafeAsyncTask<OnAppVMConsole> {
        @Override
        public OnAppVMConsole call() throws Exception {
            Context context = getSherlockActivity();
            SharedPreferences loginPreferences = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // Falls back to -1 when no active account id has been stored.
            int accountID = loginPreferences.getInt("activeAccountID", -1);

            OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
            OnAppAccount account = accountManager.getSetActiveAccount(accountID);

            OnAppUserManager userManager = OnAppUserManager.getInstance(context);
            userManager.getUser(true, account);

            OnAppService service = OnAppRequester.provideService(context, account);

            OnAppVMConsole result = service.getVirtualMachineConsole(getVirtualMachine().getIdentifier());

            // Checked before the session is used, so a missing result or session ends as a console
            // failure rather than a null dereference.
            if (result == null || result.getRemoteAccessSession() == null) {
                throw new OnAppVMConsoleFailedException();
            }

            // The session's address and password are set here from the account's server address
            // and the machine's remote access password.
            result.getRemoteAccessSession().setAddress(account.getServerAddress());
            result.getRemoteAccessSession().setPassword(getVirtualMachine().getRemoteAccessPassword());

            // Validated after filling in; a null or empty password, or a port of 0, ends as a
            // console failure even though a session was returned.
            if (getVirtualMachine().getRemoteAccessPassword() == null || getVirtualMachine().getRemoteAccessPassword().isEmpty() ||
                result.getRemoteAccessSession().getPort() == 0) {
                throw new OnAppVMConsoleFailedException();
            }

            return result;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                onTaskFailed(e);
            } catch (Exception ignore) { }
        }

        @Override
        public void onSuccess(final OnAppVMConsole result) {
            // An exception while binding the adapter is reported the same way as a request
            // failure.
            try {
                onConsoleTaskFinished(result);
            } catch (Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // A cancelled task finishing after a new one started leaves the new one in place.
            if (mConsoleLoadTask == this) {
                mConsoleLoadTask = null;
            }
        }
    }

    /**
     * Carries no message; onTaskFailed recognises it by type and shows the
     * vm_detailed_console_failed string instead.
     */
    public class OnAppVMConsoleFailedException extends Exception {
    }

    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;

    /**
     * The console load in progress, or null; the task clears it in onFinally only if it is still
     * the stored one.
     */
    private SafeAsyncTask<OnAppVMConsole> mConsoleLoadTask;
    /**
     * Non-null only after a successful load, which is when the reload menu item appears.
     */
    private VMDetailedConsoleAdapter mConsoleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its fields survive activity recreation, while the views are rebuilt in
        // onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop cancels any load, so each start fetches a fresh session.
        startConsoleLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mConsoleLoadTask != null) {
            mConsoleLoadTask.cancel(true);
            mConsoleLoadTask = null;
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

        // Shifts the list up by the header padding dimension, for example 16px top padding minus
        // 6px leaves 10px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - listHeaderTopPadding,
                             mListView.getPaddingRight(), mListView.getPaddingBottom());

        Button retryButton = (Button) rootView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConsoleLoadTask();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reload is offered only once a console has been shown; while loading or after failure the
        // retry button is the way back.
        if (mConsoleAdapter != null) {
            Resources resources = getSherlockActivity().getResources();

            MenuItem refreshMenuItem = menu.add(resources.getString(R.string.reload));
            refreshMenuItem.setIcon(R.drawable.ic_action_refresh);

            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startConsoleLoadTask();
                    return false;
                }
            });
            refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /***********
     * Helpers
     **********/

    private void showFailed(boolean show) {
        // With false, both progress and list become visible until the following showLoading call
        // settles them.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(boolean show) {
        // Rebuilds the menu so it reflects whether mConsoleAdapter is set.
        getSherlockActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    /*************
     * Task specific helpers
     *************/


    private void startConsoleLoadTask() {
        // Clearing the adapter before showLoading invalidates the menu hides reload during the
        // load.
        mConsoleAdapter = null;

        showFailed(false);
        showLoading(true);

        // A task still running is not cancelled here; when it finishes, its onFinally sees it is
        // no longer the stored task and leaves the field alone.
        mConsoleLoadTask = new OnAppConsoleLoadTask();
        mConsoleLoadTask.execute();
    }

    private void onConsoleTaskFinished(final OnAppVMConsole console) {
        Context context = getSherlockActivity();
        // The adapter shows the single console object and, unlike the other tabs, gets no listener
        // or row click handler.
        mConsoleAdapter = new VMDetailedConsoleAdapter(context, R.id.progress_list_view, console);
        mListView.setAdapter(mConsoleAdapter);

        getSherlockActivity().invalidateOptionsMenu();

        showLoading(false);
    }

    private void onTaskFailed(Exception exception) {
        Throwable throwable;

        // The cause is only used for the printed trace; the checks below use the original
        // exception.
        if (exception.getCause() != null) {
            throwable = exception.getCause();
        } else {
            throwable = exception;
        }
        throwable.printStackTrace();

        // Authentication errors take priority and skip the error panel entirely.
        if (OnAppLoginUtil.isAuthError(exception)) {
            OnApp application = (OnApp) getSherlockActivity().getApplication();
            application.failedAuthentication();
        } else {
            if (OnAppLoginUtil.isTypeOfException(exception, OnAppVMConsoleFailedException.class)) {
                TextView failedText = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
                String errorMessage = getSherlockActivity().getResources().getString(R.string.vm_detailed_console_failed);
                failedText.setText(errorMessage);
            } else {
                TextView failedText = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
                String errorMessage = OnAppLoginUtil.getErrorMessage(getSherlockActivity(), exception);
                failedText.setText(errorMessage);
            }

            showFailed(true);
        }
    }

    @Override
    public String getTitle(Context context) {
        // The tab title comes from the vm_detailed_title_console string.
        return context.getResources().getString(R.string.vm_detailed_title_console);
    }
}
