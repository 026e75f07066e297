/*
 * Lists the IP addresses of the machine taken from the base fragment's arguments. There is no
 * loading step, so the progress overlay is hidden as soon as the view is built. Tapping a row only
 * marks that row view clickable, and taps are ignored when there are no addresses.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;
import com.belmerix.onappdroid.ui.adapters.VMDetailedNetworkAdapter;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * Shows information about a virtual machine's network on a screen.
 * 
 */
public class VMDetailedNetworksFragment extends VMDetailedFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance survives configuration changes, but the list and its adapter are
		// rebuilt in every onCreateView.
		setRetainInstance(true);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getSherlockActivity();
		
		// inflate root view of fragment
		View v = inflater.inflate(R.layout.progress_list_view, container, false);
		
		// default state of progress overlay
		View progressView = v.findViewById(R.id.progress_view);
		ViewUtils.setGone(progressView, true);
		
		// This requires the VIRTUAL_MACHINE argument; the address list is read once each time the
		// view is built.
		List<OnAppVMIPAddresses> addresses = getVirtualMachine().getIpAddresses();
		ListView list = (ListView) v.findViewById(R.id.progress_list_view);
		list.setAdapter(new VMDetailedNetworkAdapter(context, R.id.progress_list_view, addresses));
		
		// offset the list header top padding.
		int topOffset =
				context.getResources().getDimensionPixelOffset(
						R.dimen.list_header_top_padding);
		// Subtracts the header offset from the top padding; for example, 12 px of padding with a 4
		// px offset leaves 8 px.
		list.setPadding(list.getPaddingLeft(),
				list.getPaddingTop() - topOffset, list.getPaddingRight(),
				list.getPaddingBottom());

		ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_view);
		ViewUtils.setGone(progress, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// An empty address list leaves the tapped view unchanged.
				if (addresses.size() == 0) {
					return;
				}

				view.setClickable(true);
			}
		});
		return v;
	}
	
	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.vm_detailed_title_network);
	}
}
