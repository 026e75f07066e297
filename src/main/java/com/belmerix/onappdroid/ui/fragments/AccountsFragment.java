/*
 * Lists the stored accounts and lets the user pick, add or delete one. On start it loads the
 * custom server settings when the build is custom, then OnAppAccountsLoadTask fetches the accounts
 * through OnAppAccountManager, and its onSuccess fills an AccountsAdapter whose callbacks come
 * back to this fragment. Selecting an account makes it active, clears the cache, saves its ID to
 * the "OnAppLogin" preferences and moves to DrawerActivity. Adding an account moves to
 * LoginActivity, and deleting one runs DeleteAccountAction, whose completion reloads the list. A
 * load still running is cancelled in onStop.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;
import com.belmerix.onappdroid.ui.adapters.AccountsAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.DeleteAccountAction;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * A fragment listing the stored accounts, from which an account can be
 * selected, added or deleted.
 */
public class AccountsFragment extends SherlockFragment implements
		AccountsAdapter.AccountsCallback, BaseAction.ActionNotifier {
    /**
     * Represents an accounts load task
     */
    private SafeAsyncTask<List<OnAppAccount>> mAccountsLoadTask;

    private ProgressBar mProgressView;

    private ListView mListView;

    private AccountsAdapter mAdapter;

	/**
	 * Set only when OnAppConfig.isCustom(); the load task hands it to the account manager.
	 */
	private OnAppServers mCustomServers;

	/**
	 * Holds the latest delete action; starting another delete replaces it.
	 */
	private BaseAction mActiveAction;

	public AccountsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Cached data is cleared whenever the account list is created, so nothing cached for the
		// previously active account carries over.
		CacheManager man = CacheManager.getInstance(getSherlockActivity());
		man.invalidateCache();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The servers must be loaded before loadAccounts, because the load task reads
		// mCustomServers.
		if (OnAppConfig.isCustom()) {
			mCustomServers = MainActivity.loadServers(getSherlockActivity());
		}
		loadAccounts();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A load still running when the fragment stops is cancelled here; onFinally clears the
		// field when a load ends on its own.
		if (mAccountsLoadTask != null) {
			mAccountsLoadTask.cancel(true);
			mAccountsLoadTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.progress_list_view, null);
		mListView = (ListView) view.findViewById(R.id.progress_list_view);
		mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);

		// Pulls the list up by the header top padding, e.g. a top padding of 16px with an 8px
		// dimension leaves 8px.
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.list_header_top_padding);
		mListView.setPadding(mListView.getPaddingLeft(),
				mListView.getPaddingTop() - padding,
				mListView.getPaddingRight(),
				mListView.getPaddingBottom());

		// The list stays hidden behind the progress bar until the load task's onSuccess calls
		// showLoading(false).
		showLoading(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(getSherlockActivity().getBaseContext().getResources().getString(R.string.accounts_add));
		item.setIcon(R.drawable.ic_action_new);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem clickedItem) {
				onWantAddAccount();
				return false;
			}
		});
		item.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * Public so it can be run again, as onActionCompleted does after a delete; each call starts a
	 * fresh task and overwrites the field.
	 */
	public void loadAccounts() {
		showLoading(true);

		mAccountsLoadTask = new OnAppAccountsLoadTask();
		mAccountsLoadTask.execute();
	}

	/**
	 * True shows only the progress bar, false shows only the list.
	 */
	private void showLoading(boolean loading) {
		ViewUtils.setGone(mProgressView, !loading);
		ViewUtils.setGone(mListView, loading);
	}

	private class OnAppAccountsLoadTask extends
			SafeAsyncTask<List<OnAppAccount>> {

		@Override
		public List<OnAppAccount> call() throws Exception {
			Context c = getSherlockActivity();
			OnAppAccountManager mgr = OnAppAccountManager.getInstance(c);
			// Custom builds point the manager at the servers loaded in onStart.
			if (OnAppConfig.isCustom()) {
				mgr.setServers(mCustomServers);
			}

			return mgr.getAccounts();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
		}

		@Override
		public void onSuccess(List<OnAppAccount> accounts) {
			Context c = getSherlockActivity();
			// Each load builds a new adapter, so a reload after a delete replaces the whole list.
			mAdapter = new AccountsAdapter(c, R.id.progress_list_view,
					accounts);
			mAdapter.setCallback(AccountsFragment.this);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View item,
						int position, long id) {
					// Row clicks are forwarded to the adapter with the row's position and view.
					mAdapter.onClick(position, item);
				}
			});

			showLoading(false);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			mAccountsLoadTask = null;
		}
	}

	@Override
	public void onWantAddAccount() {
		Intent intent = new Intent(getSherlockActivity(),
				LoginActivity.class);
		startActivity(intent);
		// Finishing the hosting activity takes the account list off the back stack.
		getSherlockActivity().finish();
	}

	@Override
	public void onSelectAccount(OnAppAccount account) {
		// set active account ID
		OnAppAccountManager.getInstance(getSherlockActivity()).setActiveAccount(account);
		// Cleared so cached data from the previous account is not shown for the new one.
		CacheManager cache = CacheManager.getInstance(getSherlockActivity());
		cache.invalidateCache();

		//store prefs
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("activeAccountID", account.getAccountID()).commit();

		Intent intent = new Intent(getSherlockActivity(),
				DrawerActivity.class);
		startActivity(intent);
		getSherlockActivity().finish();
	}

	@Override
	public void onDeleteAccount(OnAppAccount account) {
		// The action reports back through onActionCompleted, which reloads the accounts.
		mActiveAction = new DeleteAccountAction(this, account);
		mActiveAction.executeAction();
	}

	@Override
	public void onActionCompleted() {
		loadAccounts();
	}
}
