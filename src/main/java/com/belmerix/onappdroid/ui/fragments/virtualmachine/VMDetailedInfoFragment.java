/*
 * Shows one virtual machine as a single-row list and carries out the operations that the row's
 * adapter requests. The adapter gets this fragment as its listener. Reboot, shutdown and startup
 * each build a matching action that reports back through onActionCompleted, which redraws the
 * list. Edit and rebuild open their own activities, passing the machine as a Serializable extra.
 * The machine and user come from the base fragment's arguments, so the base onCreate must run
 * before onCreateView.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.activities.VMEditActivity;
import com.belmerix.onappdroid.ui.activities.VMRebuildActivity;
import com.belmerix.onappdroid.ui.adapters.VMDetailedInfoAdapter;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupVirtualMachineAction;
import com.belmerix.onappdroid.util.ViewUtils;

/**
 * Shows information about a particular virtual machine on a screen and provides
 * the ability to execute certain operations with it.
 * 
 */
public class VMDetailedInfoFragment extends VMDetailedFragment implements VirtualMachinesAdapter.VirtualMachineListener, BaseAction.ActionNotifier {
	/** The adapter showing the virtual machine. */
    private VMDetailedInfoAdapter adapter;
	
	/** The active action. */
	private BaseAction mActiveAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the active action across configuration changes, but
		// onCreateView still builds a new adapter each time the view is recreated.
		setRetainInstance(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getSherlockActivity();
		
		// inflate root view of fragment
		View v = inflater.inflate(R.layout.progress_list_view, container, false);
		
		// default state of progress overlay
		View progressView = v.findViewById(R.id.progress_view);
		// The progress overlay is hidden at once, because the machine already comes from the
		// arguments and nothing is loaded here.
		ViewUtils.setGone(progressView, true);
		
		// The adapter takes an array, so the single machine is wrapped in an array of length one.
		OnAppVirtualMachines.OnAppVirtualMachine[] vms = {getVirtualMachine()};
		ListView list = (ListView) v.findViewById(R.id.progress_list_view);
		adapter = new VMDetailedInfoAdapter(context, getUser(), R.id.progress_list_view, vms, this);
		list.setAdapter(adapter);
		
		// offset the list header top padding.
		int topOffset =
				context.getResources().getDimensionPixelOffset(
						R.dimen.list_header_top_padding);
		// Subtracts the header offset from the list's own top padding; for example, 16 px of
		// padding with an 8 px offset leaves 8 px.
		list.setPadding(list.getPaddingLeft(),
				list.getPaddingTop() - topOffset, list.getPaddingRight(),
				list.getPaddingBottom());

		return v;
	}

	@Override
	public void rebootVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
		// Storing the action in mActiveAction keeps a reference to it while it runs; each new
		// request replaces the previous one.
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
		// pop up the appropriate activity.
		Intent intent = new Intent(getSherlockActivity(), VMEditActivity.class);
		// The machine travels as a Serializable extra under this key, and rebuildVirtualMachine
		// uses the same key.
		intent.putExtra("serialized_virtual_machine_machine", vm);
		startActivity(intent);
	}

	@Override
	public void rebuildVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm) {
		Intent intent = new Intent(getSherlockActivity(), VMRebuildActivity.class);
		intent.putExtra("serialized_virtual_machine_machine", vm);
		startActivity(intent);
	}

	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.vm_detailed_title_info);
	}

	@Override
	public void onActionCompleted() {
		// Redraws the row so a changed machine state shows up. This requires onCreateView to have
		// run, since that is where adapter is set.
		adapter.notifyDataSetChanged();
	}
}
