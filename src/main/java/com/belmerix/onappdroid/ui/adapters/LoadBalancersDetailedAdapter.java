/*
 * Shows one load balancer's detail page as a fixed list. A name header comes with the balancer's
 * own row, an info header with RAM and disk, and an IP-address header with one row per address, or
 * a placeholder when there are none. The rows are built once in the constructor. The adapter
 * forwards count, view type, view and enabled state to the row at each position.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.LoadBalancersItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.TwoInfoDetailItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachineIPAddressItem;

import java.util.ArrayList;
import java.util.List;

public class LoadBalancersDetailedAdapter extends BaseAdapter implements ListAdapter {

    private Context context;
    private OnAppProfile.OnAppUser user;
    private OnAppLoadBalancers balancer;

    private ArrayList<ListItem> items;

    public LoadBalancersDetailedAdapter(Context c, OnAppProfile.OnAppUser user, OnAppLoadBalancers balancer, LoadBalancersAdapter.LoadBalancersListener listener) {
        context = c;
        this.user = user;
        this.balancer = balancer;
        OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();

        items = new ArrayList<>();

        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.load_balancers_detailed_name)));
        LoadBalancersItem lbItem = new LoadBalancersItem(getContext(), user, balancer);
        lbItem.setListener(listener);
        // Disabled, so tapping the summary row does not select it; the listener passed in stays
        // attached to it.
        lbItem.setEnabled(false);
        items.add(lbItem);
        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_info)));
        // Memory is shown with MB appended and disk size with GB, e.g. 512 MB and 20 GB.
        items.add(
                new TwoInfoDetailItem(LayoutInflater.from(getContext()),
                        getString(R.string.vm_detailed_info_ram), cluster.getLoadBalancer().getMemory() + " MB",
                        getString(R.string.vm_detailed_info_disk), cluster.getLoadBalancer().getTotalDiskSize() + " GB")
        );

        List<OnAppVMIPAddresses> addresses = cluster.getLoadBalancer().getIpAddresses();

        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.load_balancers_ip_addresses)));
        if (addresses.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(c),
                    c.getResources().getString(R.string.vm_detailed_addresses_none)));
        }

        for (OnAppVMIPAddresses address : addresses) {
            OnAppVMIPAddresses.OnAppVMIPAddress ip = address.getIpAddress();
            VirtualMachineIPAddressItem item = new VirtualMachineIPAddressItem(getContext(), null,
                    ip.getAddress(), String.format("%s: %s",
                    c.getResources().getString(R.string.vm_detailed_address_gateway),
                    ip.getGateway()), address);
            // Address rows are disabled, so they cannot be selected.
            item.setEnabled(false);
            items.add(item);

        }
    }

    /**
     * Shorthand for a string resource from the stored context.
     */
    private String getString(int resource) {
        return getContext().getResources().getString(resource);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's view type, so rows of the same kind share an id.
        return items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Every type a row returns must stay below this count.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    private Context getContext() {
        return context;
    }
}
