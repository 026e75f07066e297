/*
 * Shows one load balancer group in detail and runs reboot, shutdown and startup on its balancers.
 * The group and user arrive through the constructor and are also stored as arguments; onCreate
 * reads them back from the arguments, so a fresh and a restored fragment take the same path.
 * onCreateView builds a LoadBalancersDetailedAdapter with this fragment as listener, so the
 * adapter's row actions reach the three action methods. Each action reports back through
 * onActionCompleted, which redraws the list.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersDetailedAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupLoadBalancerAction;
import com.belmerix.onappdroid.util.ViewUtils;

public class LoadBalancersDetailFragment extends SherlockFragment implements LoadBalancersAdapter.LoadBalancersListener, BaseAction.ActionNotifier {

	private ProgressBar mProgressView;

	private ListView mListView;
	private OnAppProfile.OnAppUser user;
	private OnAppLoadBalancers mBalancer;
	private LoadBalancersDetailedAdapter adapter;
	/**
	 * Holds the latest action; starting another replaces it.
	 */
	private BaseAction mActiveAction;

	/**
	 * Used by the system to restore the fragment; the balancer and user come from the arguments.
	 */
	public LoadBalancersDetailFragment() {
	}

	/**
	 * The balancer and user are also kept as arguments, so the fragment can be restored after the
	 * process was killed; setRetainInstance below keeps them through configuration changes.
	 */
	public LoadBalancersDetailFragment(OnAppLoadBalancers balancer,
			OnAppProfile.OnAppUser user) {
		this.mBalancer = balancer;
		this.user = user;
		Bundle args = new Bundle();
		args.putSerializable("LOAD_BALANCER", balancer);
		args.putSerializable("USER", user);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = getArguments();
		// Read from the arguments even right after the two-argument constructor set the fields, so
		// both creation paths end with the same values.
		mBalancer = (OnAppLoadBalancers) args.getSerializable("LOAD_BALANCER");
		user = (OnAppProfile.OnAppUser) args.getSerializable("USER");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated against the container without attaching; the fragment manager attaches the
		// returned view.
		View view = inflater.inflate(R.layout.progress_list_view, container,
				false);
		mListView = (ListView) view.findViewById(R.id.progress_list_view);
		mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
		// Nothing is loaded here, since the data is already at hand, so the progress bar is hidden
		// from the start.
		ViewUtils.setGone(view.findViewById(R.id.progress_view), true);

		int padding = getResources().getDimensionPixelOffset(
				R.dimen.list_header_top_padding);
		mListView.setPadding(mListView.getPaddingLeft(),
				mListView.getPaddingTop() - padding,
				mListView.getPaddingRight(),
				mListView.getPaddingBottom());

		// The adapter receives this fragment as its listener, so its row actions call
		// rebootLoadBalancer, shutdownLoadBalancer and startupLoadBalancer.
		adapter = new LoadBalancersDetailedAdapter(getSherlockActivity(), user,
				mBalancer, this);
		mListView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onActionCompleted() {
		// Only redraws from the data the adapter already holds; nothing is fetched again.
		adapter.notifyDataSetChanged();		
	}

	@Override
	public void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
		// The action is given this fragment so it can call onActionCompleted when it ends.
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
}
