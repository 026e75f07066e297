/*
 * Builds the rows for a virtual machine's IP addresses: a header, an empty-list row when there are
 * none, then one address row per entry. Each address row shows the address and a gateway line. The
 * list view's calls for count, view type, view and enabled state are answered by the row at each
 * position.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachineIPAddressItem;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedNetworkAdapter extends ArrayAdapter<OnAppVMIPAddresses> {
    private ArrayList<ListItem> items;

    public VMDetailedNetworkAdapter(Context c, int res, List<OnAppVMIPAddresses> objects) {
        super(c, res, objects);

        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_addresses)));

        // With no addresses the list is the header plus the empty-list row, so getCount returns 2.
        if (objects.size() == 0)
            items.add(new NoObjectsItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_addresses_none)));

        for (OnAppVMIPAddresses address : objects) {
            OnAppVMIPAddresses.OnAppVMIPAddress ip = address.getIpAddress();
            items.add(new VirtualMachineIPAddressItem(getContext(), this, ip.getAddress(), String.format("%s: %s", c.getResources().getString(R.string.vm_detailed_address_gateway), ip.getGateway()), address));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Covers the header, empty and address row types; each getViewType must return below 5.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        // The row binds into convertView, which the list view supplies only from a row of the same
        // view type.
        return item.getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }
}
