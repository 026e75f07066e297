/*
 * Loads the active account's load balancers on a background task and shows them in a list with a
 * header row, a progress bar and a failure view with a retry button. A load starts whenever the
 * fragment starts, and again on reload or retry. The task looks up the saved account, refreshes
 * the user, passes that user to the host DrawerActivity on the UI thread, then fetches the load
 * balancers. The adapter is null while loading, so rebuilding the options menu then leaves out the
 * search and reload items until results arrive. The adapter gets this fragment as its listener, so
 * row requests to reboot, shut down or start up run an action that reports back through
 * onActionCompleted.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoadBalancersDetailActivity;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupLoadBalancerAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class LoadBalancersFragment extends SherlockFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoadBalancersAdapter.LoadBalancersListener,
        BaseAction.ActionNotifier {

    private View mFailedView;
    private View mHeaderLayout;
    private ProgressBar mProgressView;
    private ListView mListView;

    /**
     * The current load task, or null when none is running; it is set when a load starts, and
     * cleared by onStop after cancelling or by the task's own onFinally.
     */
    private SafeAsyncTask<List<OnAppLoadBalancers>> mLoadBalancersLoadTask;

    /**
     * Null before the first load and during every reload; onCreateOptionsMenu and
     * onActionCompleted test it to tell whether data is being shown.
     */
    private LoadBalancersAdapter mLBAdapter;
    private SearchView searchView;
    /**
     * Holds the latest action started from a row; each new reboot, shutdown or startup request
     * replaces it.
     */
    private BaseAction mActiveAction;
    /**
     * Written by the load task on its background thread; later read on the UI thread to build the
     * adapter and the detail intent.
     */
    private OnAppProfile.OnAppUser mUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because the load starts here, every return to this fragment fetches the list again.
        startLoadBalancersLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mLoadBalancersLoadTask != null) {
            // Passing true asks for the running background call to be interrupted; nulling the
            // field stops later callbacks from treating this task as current.
            mLoadBalancersLoadTask.cancel(true);
            mLoadBalancersLoadTask = null;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mHeaderLayout = inflater.inflate(R.layout.list_heading, null);

        View v = inflater.inflate(R.layout.progress_list_view, null);
        mListView = (ListView) v.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) v.findViewById(R.id.progress_view);
        mFailedView = v.findViewById(R.id.progress_failed_view);

        Context c = getSherlockActivity();

        final TextView header = (TextView) mHeaderLayout.findViewById(R.id.list_header);
        header.setText(getResources().getString(R.string.load_balancers_list_title));

        // The header is added as not selectable and takes list position 0, so item click positions
        // are shifted by one.
        mListView.addHeaderView(mHeaderLayout, null, false);

        int topOffset = c.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // The list's top padding is reduced by the header padding dimension; for example, a top
        // padding of 16 px and an offset of 10 px leaves 6 px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - topOffset, mListView.getPaddingRight(),
                mListView.getPaddingBottom());

        Button retryButton = (Button) v.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadBalancersLoadTask();
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no adapter (before the first load or during a reload) no items are added;
        // invalidateOptionsMenu in showLoading and onLoadBalancersTaskFinished makes this run
        // again once data arrives.
        if (mLBAdapter != null) {
            searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
            searchView.setQueryHint(getSherlockActivity().getBaseContext().getResources().getString(R.string.load_balancers_search));
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

            // The ActionBarSherlock search text field is looked up by its id so its hint and text
            // can be set to white.
            AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
            searchText.setHintTextColor(getResources().getColor(android.R.color.white));
            searchText.setTextColor(getResources().getColor(android.R.color.white));

            MenuItem item = menu.add(getSherlockActivity().getBaseContext().getResources().getString(R.string.load_balancers_search));
            item.setIcon(R.drawable.ic_action_search);

            item.setActionView(searchView);
            // Collapsing the action view restores the plain icon; the collapse listener below
            // clears the filter so the whole list shows again.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mLBAdapter.getFilter().filter("");
                    return true;
                }
            });

            MenuItem refresh = menu.add(getSherlockActivity().getResources().getString(R.string.reload));
            refresh.setIcon(R.drawable.ic_action_refresh);
            refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startLoadBalancersLoadTask();

                    // Returning false does not mark the click as consumed; the reload has already
                    // started by then.
                    return false;
                }
            });
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager mgr = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        // Filtering already happens on each text change, so submitting only hides the soft
        // keyboard.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the adapter on every keystroke; an empty string shows all rows.
        mLBAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        mLBAdapter.getFilter().filter("");
        return true;
    }

    @Override
    public void onActionCompleted() {
        // Redraws the rows after an action finishes, so state changes show up without a reload;
        // while a reload runs there are no rows, and the reload shows the new state.
        if (mLBAdapter != null) {
            mLBAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        // The action is given this fragment as its notifier, so it can call onActionCompleted when
        // it ends.
        mActiveAction = new RebootLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    @Override
    public void shutdownLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        mActiveAction = new ShutdownLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    @Override
    public void startupLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        mActiveAction = new StartupLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    /**
     * With true, only the failure view is visible; with false, the failure view is hidden and the
     * progress bar and list are shown again, and showLoading then picks which of the two stays.
     */
    private void showFailed(final boolean show) {
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(final boolean show) {
        // Rebuilding the menu here lets onCreateOptionsMenu see whether the adapter is currently
        // null.
        getSherlockActivity().invalidateOptionsMenu();
        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    private void startLoadBalancersLoadTask() {
        // The adapter is cleared before showLoading, so the menu rebuilt there has no search or
        // reload items while the load runs.
        mLBAdapter = null;
        showFailed(false);
        showLoading(true);

        mLoadBalancersLoadTask = new OnAppLoadBalancersLoadTask();
        mLoadBalancersLoadTask.execute();
    }

    private void onLoadBalancersTaskFinished(final List<OnAppLoadBalancers> loadBalancers) {
        // The adapter gets the user fetched by the task and this fragment as the listener for row
        // actions.
        mLBAdapter = new LoadBalancersAdapter(getSherlockActivity(), mUser, R.id.progress_list_view, loadBalancers, this);
        mListView.setAdapter(mLBAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position 1 is the first load balancer, which is adapter index 0.
                position = position - 1;// Subtracting the header view

                // Clicks are ignored when the result list is null or empty.
                if (loadBalancers != null && loadBalancers.size() > 0) {
                    Activity activity = getSherlockActivity();
                    Intent intent = new Intent(activity, LoadBalancersDetailActivity.class);
                    // CLEAR_TOP stops repeated clicks from stacking copies of the detail activity
                    // above an existing one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The clicked item and the current user are passed as extras under the keys
                    // LOAD_BALANCER and USER.
                    intent.putExtra("LOAD_BALANCER", mLBAdapter.getItem(position));
                    intent.putExtra("USER", mUser);
                    startActivity(intent);
                }
            }

        });

        // This rebuilds the menu with search and reload now that the adapter exists; showLoading
        // then swaps the progress bar for the list.
        getSherlockActivity().invalidateOptionsMenu();
        showLoading(false);
    }

    /**
     * @param e Exception which ruined the method.
     */
    private void onTaskFailed(final Exception e) {
        // The unwrapped cause is used only for the stack trace; the auth check and the error
        // message both receive the original exception.
        Throwable cause = e.getCause() != null ? e.getCause() : e;

        cause.printStackTrace();
        // Check the authentication errors
        if (OnAppLoginUtil.isAuthError(e)) {
            // On an auth error no failure view is shown; the application handles the failed
            // authentication.
            final OnApp app = (OnApp) getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            // Show error message
            final TextView failedText = ((TextView) mFailedView.findViewById(R.id.progress_failed_text));
            failedText.setText(OnAppLoginUtil.getErrorMessage(getSherlockActivity(), e));
            // The failure view replaces both the progress bar and the list until retry starts a
            // new load.
            showFailed(true);
        }
    }

    /**
     * Runs call() off the UI thread; onSuccess, onException and onFinally then report the outcome
     * back to the fragment.
     */
    private class OnAppLoadBalancersLoadTask extends SafeAsyncTask<List<OnAppLoadBalancers>> {

        @Override
        public List<OnAppLoadBalancers> call() throws Exception {
            Context c = getSherlockActivity();

            // Get active account and user
            SharedPreferences prefs = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // When no account ID has been saved, -1 is passed on to the account manager.
            int accountID = prefs.getInt("activeAccountID", -1);
            OnAppAccountManager manager = OnAppAccountManager.getInstance(c);
            OnAppAccount account = manager.getSetActiveAccount(accountID);
            // This is to get the latest account info
            mUser = OnAppUserManager.getInstance(c).getUser(true, account);

            // setUser is posted to the UI thread because call() runs in the background; the cast
            // requires the host activity to be a DrawerActivity.
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((DrawerActivity) getSherlockActivity()).setUser(mUser);
                }
            });

            OnAppService service = OnAppRequester.provideService(c, account);

            // The request uses the same account that was used to refresh the user above.
            return service.getLoadBalancers();
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // An exception thrown while reporting the failure is dropped here, so it never escapes
            // the task's callback.
            try {
                onTaskFailed(e);
            } catch (final Exception e1) {
                // Not supposed to happen
            }
        }

        @Override
        public void onSuccess(final List<OnAppLoadBalancers> loadBalancers) {
            // An exception while building the adapter or the list is reported the same way as a
            // failed download.
            try {
                onLoadBalancersTaskFinished(loadBalancers);
            } catch (final Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success or failure, so a later onStop does not cancel a task that is
            // already finished.
            // A cancelled task finishing after a new one started leaves the new one in place.
            if (mLoadBalancersLoadTask == this) {
                mLoadBalancersLoadTask = null;
            }
        }
    }

}
