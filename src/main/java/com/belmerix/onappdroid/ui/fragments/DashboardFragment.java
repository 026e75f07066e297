/*
 * Shows dashboard statistics for the active account. Every start, retry tap and refresh tap runs
 * startDashboardLoadTask, which clears the adapter, shows the progress bar and starts
 * OnAppDashboardLoadTask. The task reads the active account ID saved in the "OnAppLogin"
 * preferences, resolves the account and its user, passes the user to DrawerActivity and requests
 * the statistics, which onDashboardTaskFinished turns into a DashboardAdapter. Failures go to
 * onTaskFailed, which either reports an authentication failure to the application or shows the
 * error text with a retry button. The refresh menu item exists only while mDashboardAdapter is
 * set.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.adapters.DashboardAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

public class DashboardFragment extends SherlockFragment {

    private SafeAsyncTask<OnAppDashboardStats> mDashboardLoadTask;

    private ProgressBar mProgressView;

    private ListView mListView;

    private View mFailedView;

    /**
     * Null while loading or after a failure; onCreateOptionsMenu uses it to decide whether to
     * offer refresh.
     */
    private DashboardAdapter mDashboardAdapter;

	public DashboardFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		startDashboardLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A load still running when the fragment stops is cancelled; onFinally clears the field
		// when a load ends on its own.
		if (mDashboardLoadTask != null) {
			mDashboardLoadTask.cancel(true);
			mDashboardLoadTask = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_list_view, null);
		mListView = (ListView) view.findViewById(R.id.progress_list_view);
		mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
		mFailedView = view.findViewById(R.id.progress_failed_view);

		Context c = getSherlockActivity();
		int paddingTop = c.getResources().getDimensionPixelOffset(
				R.dimen.list_header_top_padding);

		// Pulls the list up by the header top padding dimension, the same adjustment the accounts
		// list makes.
		mListView.setPadding(mListView.getPaddingLeft(), mListView
				.getPaddingTop()
				- paddingTop, mListView.getPaddingRight(), mListView
				.getPaddingBottom());

		Button failedButton = (Button) view
				.findViewById(R.id.progress_failed_retry);
		// Retry restarts the whole load, which also hides the failed view again.
		failedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDashboardLoadTask();
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh is offered only once stats have loaded; during a load or after a failure no item
		// is added.
		if (mDashboardAdapter != null) {
			MenuItem refresh = menu.add(getSherlockActivity().getResources()
					.getString(R.string.reload));
			refresh.setIcon(R.drawable.ic_action_refresh);
			refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					startDashboardLoadTask();
					return false;
				}
			});

			refresh.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * True shows only the failure view; false hides it and leaves the progress bar and list as
	 * they were.
	 */
	private void showFailed(boolean show) {
		ViewUtils.setGone(mFailedView, !show);
		ViewUtils.setGone(mProgressView, show);
		ViewUtils.setGone(mListView, show);
	}

	private void showLoading(boolean loading) {
		// Rebuilds the menu so the refresh item follows whether mDashboardAdapter is set.
		getSherlockActivity().invalidateOptionsMenu();

		ViewUtils.setGone(mProgressView, !loading);
		ViewUtils.setGone(mListView, loading);
		// The failure view is hidden whatever the loading flag.
		ViewUtils.setGone(mFailedView, true);
	}

	private void startDashboardLoadTask() {
		// Nulled before showLoading rebuilds the menu, so the refresh item is removed while
		// loading; swapping these steps would leave it shown.
		mDashboardAdapter = null;
		showFailed(false);
		showLoading(true);

		mDashboardLoadTask = new OnAppDashboardLoadTask();
		mDashboardLoadTask.execute();
	}

	private class OnAppDashboardLoadTask extends
			SafeAsyncTask<OnAppDashboardStats> {
		/**
		 * Filled in call() and handed to onDashboardTaskFinished together with the stats.
		 */
		private OnAppAccount account;
		private OnAppProfile.OnAppUser user;

		@Override
		public OnAppDashboardStats call() throws Exception {
			Context c = getSherlockActivity();
			
			SharedPreferences settings = c.getSharedPreferences(
				      "OnAppLogin", Context.MODE_PRIVATE);
			// -1 when no account has been stored; the value is passed to getSetActiveAccount as it
			// is.
			int id = settings.getInt("activeAccountID", -1);
			
			
			OnAppAccountManager mgr = OnAppAccountManager.getInstance(c);
			if (OnAppConfig.isCustom()) {
				mgr.setServers(MainActivity.loadServers(c));
			}	
			account = mgr.getSetActiveAccount(id);
			user = OnAppUserManager.getInstance(c).getUser(true, account);
			
			// call() runs off the UI thread, so the drawer's user is set by posting to the UI
			// thread; the cast requires the host to be a DrawerActivity.
			getSherlockActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					((DrawerActivity)getSherlockActivity()).setUser(user);					
				}
			});

			OnAppService service = OnAppRequester.provideService(c,
					account);
			return service.getDashboardStatistics();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// An exception raised while reporting the failure is dropped so it does not escape the
			// task.
			try {
				onTaskFailed(e);
			} catch (Exception e1) {
			}
		}

		@Override
		public void onSuccess(OnAppDashboardStats stats) {
			// An exception while building the list, such as from the stats getters, is shown as a
			// failure too.
			try {
				onDashboardTaskFinished(stats, account, user);
			} catch (Exception e) {
				onTaskFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// A cancelled task finishing after a new one started leaves the new one in place.
			if (mDashboardLoadTask == this) {
				mDashboardLoadTask = null;
			}
		}
	}

	private void onDashboardTaskFinished(OnAppDashboardStats stats, OnAppAccount account, OnAppProfile.OnAppUser user) {
		// Four rows in a fixed order: CPU, memory, storage, IO.
		OnAppDashboardStats.OnAppStat[] objects = new OnAppDashboardStats.OnAppStat[] { stats.getCpu(),
				stats.getMemory(), stats.getStorage(), stats.getIo() };
		Context c = getSherlockActivity();
		mDashboardAdapter = new DashboardAdapter(c, objects, user, account);
		mListView.setAdapter(mDashboardAdapter);

		// The menu is rebuilt after the adapter is set, so refresh reappears.
		getSherlockActivity().invalidateOptionsMenu();
		showLoading(false);

	}

	private void onTaskFailed(Exception e) {
		// The stack trace printed is the cause's when there is one, while the auth check and the
		// message still use the original exception.
		Throwable cause = (e.getCause() != null) ? e.getCause() : e;
		cause.printStackTrace();
		// Authentication errors leave the failed view hidden and are handed to the application
		// instead.
		if (OnAppLoginUtil.isAuthError(e)) {
			OnApp app = ((OnApp) getSherlockActivity().getApplication());
			app.failedAuthentication();
		} else {
			TextView failedText = (TextView) mFailedView
					.findViewById(R.id.progress_failed_text);
			failedText
					.setText(OnAppLoginUtil.getErrorMessage(
							getSherlockActivity(), e));
			showFailed(true);
		}
	}
}
