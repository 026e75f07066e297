package com.belmerix.onappdroid.ui.fragments;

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
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LogsDetailActivity;
import com.belmerix.onappdroid.ui.adapters.LogsAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.TitleProvider;
import com.belmerix.onappdroid.util.ViewUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment which shows a searchable list of transactions to the user; selecting a transaction opens its log details.
 */
public class LogsFragment extends SherlockFragment implements TitleProvider, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	// failed view reference
	private View mFailedView;
	// Progress bar reference
	private ProgressBar mProgressView;
	// List view reference
	private ListView mListView;
	// List header view
	private View mHeaderLayout;

	// Transactions loading AsyncTask
	private SafeAsyncTask<List<OnAppTransactions>> mTransactionsLoadTask;

	// Transactions Adapter
	private LogsAdapter mLogsAdapter;
	// Search view
	private SearchView searchView;
	// Virtual machine whose transactions are shown, or null for all transactions
	private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if (args != null) {
			// The "VIRTUAL_MACHINE" argument is optional. Without arguments, or with no such key,
			// every transaction is loaded instead of one machine's.
			mVirtualMachine = (OnAppVirtualMachines.OnAppVirtualMachine) args.getSerializable("VIRTUAL_MACHINE");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		startTransactionsLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stopping cancels the in-flight load so its callbacks cannot touch views that are gone.
		// onStart starts a new load each time.
		if (mTransactionsLoadTask != null) {
			mTransactionsLoadTask.cancel(true);
			mTransactionsLoadTask = null;
		}

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mHeaderLayout = inflater.inflate(R.layout.list_heading, null);

		final View v = inflater.inflate(R.layout.progress_list_view, null);
		mListView = (ListView) v.findViewById(R.id.progress_list_view);
		mProgressView = (ProgressBar) v.findViewById(R.id.progress_view);
		mFailedView = v.findViewById(R.id.progress_failed_view);

		final Context c = getSherlockActivity();

		final TextView header = (TextView) mHeaderLayout.findViewById(R.id.list_header);
		header.setText(c.getResources().getString(R.string.logs_list_title));

		mListView.addHeaderView(mHeaderLayout, null, false);

		final int topOffset = c.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
		// Moves the list up by the header padding dimension. The resulting top padding can be
		// negative.
		mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - topOffset, mListView.getPaddingRight(),
				mListView.getPaddingBottom());

		final Button retryButton = (Button) v.findViewById(R.id.progress_failed_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startTransactionsLoadTask();
			}
		});

		return v;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (mLogsAdapter != null) {
			searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
			searchView.setQueryHint(getSherlockActivity().getBaseContext().getResources().getString(R.string.logs_search));
			searchView.setIconified(true);
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);

			final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
			searchText.setHintTextColor(getResources().getColor(android.R.color.white));
			searchText.setTextColor(getResources().getColor(android.R.color.white));

			final MenuItem item = menu.add(getSherlockActivity().getBaseContext().getResources().getString(R.string.logs_search));
			item.setIcon(R.drawable.ic_action_search);

			item.setActionView(searchView);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(final MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(final MenuItem item) {
					// Collapsing the search clears the filter and restores the whole list.
					mLogsAdapter.getFilter().filter("");
					return true;
				}
			});

			final MenuItem refresh = menu.add(getSherlockActivity().getResources().getString(R.string.reload));
			refresh.setIcon(R.drawable.ic_action_refresh);
			refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					startTransactionsLoadTask();
					// Returning false leaves the menu's default handling in place after the reload
					// starts.
					return false;
				}
			});
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		final InputMethodManager mgr = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only dismisses the keyboard, since filtering already runs on every text change.
		mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		return false;
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		// Reachable only after the adapter exists, because the search view is created only once
		// loading has finished.
		mLogsAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onClose() {
		mLogsAdapter.getFilter().filter("");
		return true;
	}

	/**
	 * Show or hide the failed view indicating that an exception occurred. The failed view replaces the progress view and the list
	 * view.
	 * 
	 * @param show If {@code true}, show the failed view instead of the progress view and list view
	 */
	private void showFailed(final boolean show) {
		ViewUtils.setGone(mFailedView, !show);
		ViewUtils.setGone(mProgressView, show);
		ViewUtils.setGone(mListView, show);
	}

	/**
	 * Switch between the progress view and the list view. The failed view is always hidden.
	 * 
	 * @param show If {@code true}, show the progress view and hide the list view
	 */
	private void showLoading(final boolean show) {
		getSherlockActivity().invalidateOptionsMenu();
		ViewUtils.setGone(mProgressView, !show);
		ViewUtils.setGone(mListView, show);
		ViewUtils.setGone(mFailedView, true);
	}

	/**
	 * Kicks off a background task to refresh the transactions list. Called on start, from the reload menu item and from the retry
	 * button.
	 */
	private void startTransactionsLoadTask() {
		// A null adapter makes onCreateOptionsMenu leave out search and reload while the load
		// runs.
		mLogsAdapter = null;
		showFailed(false);
		showLoading(true);

		mTransactionsLoadTask = new OnAppTransactionsLoadTask();
		mTransactionsLoadTask.execute();
	}

	/**
	 * Called when transactions list have been downloaded. This will setup the LogsAdapter with the new transactions.
	 * 
	 * @param transactions The {@link List} of transactions which have been downloaded
	 */
	private void onTransactionsTaskFinished(final List<OnAppTransactions> transactions) {

		final Context c = getSherlockActivity();

		mLogsAdapter = new LogsAdapter(c, transactions);
		mListView.setAdapter(mLogsAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> a, final View v, int position, final long id) {

				// Position 0 is the unselectable header, so the list index is one less than the
				// position.
				position = position - 1;// Subtracting the header view

				// Null or empty data ignores the click. Any index out of range would still throw
				// from get.
				if (transactions != null && transactions.size() > 0) {

					final Intent intent = new Intent(getSherlockActivity(), LogsDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("serialized_log", (Serializable) mLogsAdapter.getItem(position));
					startActivity(intent);
				}
			}

		});

		// Rebuilds the menu so the search and reload items appear now that an adapter exists.
		getSherlockActivity().invalidateOptionsMenu();
		showLoading(false);
	}

	/**
	 * @param e Exception which ruined the method.
	 */
	private void onTaskFailed(final Exception e) {
		// Only the printed trace uses the unwrapped cause; the auth check and the message use e
		// itself.
		final Throwable cause = e.getCause() != null ? e.getCause() : e;

		cause.printStackTrace();
		// Check the authentication errors
		if (OnAppLoginUtil.isAuthError(e)) {
			final OnApp app = (OnApp) getSherlockActivity().getApplication();
			app.failedAuthentication();
		} else {
			// Show error message
			final TextView failedText = ((TextView) mFailedView.findViewById(R.id.progress_failed_text));
			failedText.setText(OnAppLoginUtil.getErrorMessage(getSherlockActivity(), e));
			showFailed(true);
		}
	}

	@Override
	public String getTitle(final Context c) {
		return c.getResources().getString(R.string.vm_detailed_title_logs);
	}

	private class OnAppTransactionsLoadTask extends SafeAsyncTask<List<OnAppTransactions>> {

		/**
		 * The user is kept inside the task, so the fragment never stores it.
		 */
		private OnAppProfile.OnAppUser user;

		@Override
		public List<OnAppTransactions> call() throws Exception {

			final Context c = getSherlockActivity();

			// Get active account and user
			final SharedPreferences prefs = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			// -1 is the default when no active account ID has been saved.
			int accountID = prefs.getInt("activeAccountID", -1);
			final OnAppAccountManager manager = OnAppAccountManager.getInstance(c);
			final OnAppAccount account = manager.getSetActiveAccount(accountID);
			// true asks for freshly fetched user data for this account.
			user = OnAppUserManager.getInstance(c).getUser(true, account);

			// This fragment may be hosted by an activity other than DrawerActivity, so the user is
			// only pushed to the drawer when the host is one. The update is posted to the UI
			// thread because call() runs in the background.
			if (getSherlockActivity() instanceof DrawerActivity) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((DrawerActivity) getSherlockActivity()).setUser(user);
					}
				});
			}
			
			final OnAppService service = OnAppRequester.provideService(c, account);

			List<OnAppTransactions> transactions;
			// No machine means the account-wide transaction list; otherwise only that machine's
			// transactions are requested, by its identifier.
			if (mVirtualMachine == null) {
				transactions = service.getTransactions();	
			} else {
				final String vmID = mVirtualMachine.getIdentifier();
				transactions = service.getVirtualMachineTransactions(vmID);
			}
			return transactions;
		}

		@Override
		protected void onException(final Exception e) throws RuntimeException {
			// Errors from the failure handler are dropped, for example when there is no longer an
			// activity to show them in.
			try {
				onTaskFailed(e);
			} catch (final Exception e1) {
				// Not supposed to happen
			}
		}

		@Override
		public void onSuccess(final List<OnAppTransactions> transactions) {
			try {
				onTransactionsTaskFinished(transactions);
			} catch (final Exception e) {
				// Errors while building the list are shown through the same failure path as load
				// errors.
				onTaskFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Runs after any outcome, so onStop never cancels a task that has already finished.
			// A cancelled task finishing after a new one started leaves the new one in place.
			if (mTransactionsLoadTask == this) {
				mTransactionsLoadTask = null;
			}
		}
	}
}
