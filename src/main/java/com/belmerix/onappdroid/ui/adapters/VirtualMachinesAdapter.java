/*
 * Lists virtual machines and supports searching them. The full list is kept in machines.
 * setupListView rebuilds the rows from whatever list it is given and records that list as the one
 * shown. getFilter returns a filter that keeps the machines whose label or hostname contains the
 * query, ignoring case, then rebuilds the rows from the result and refreshes the view. getVMImage
 * picks a status icon from a machine's built, locked and booted flags.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachinesItem;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachinesAdapter extends ArrayAdapter<OnAppVirtualMachines> {
    private ArrayList<ListItem> items;
    private OnAppProfile.OnAppUser user;
    private VirtualMachinesFilter filter;

    /**
     * machines always holds the full list from the constructor. shown holds the subset last passed
     * to setupListView, and its entries line up one-to-one with items whenever it is non-empty.
     */
    private List<OnAppVirtualMachines> machines;
    private List<OnAppVirtualMachines> shown;
    private VirtualMachineListener listener;

    public VirtualMachinesAdapter(Context c, OnAppProfile.OnAppUser user, int res, List<OnAppVirtualMachines> virtualMachines, VirtualMachineListener listener) {
        super(c, res, virtualMachines);
        this.user = user;
        this.filter = new VirtualMachinesFilter();
        this.machines = virtualMachines;
        this.listener = listener;

        setupListView(machines);
    }

    /**
     * Replaces both the rows and shown. An empty list yields a single empty-list row, so getCount
     * returns 1 even though shown is empty.
     */
    public void setupListView(List<OnAppVirtualMachines> data) {
        items = new ArrayList<ListItem>();
        shown = data;

        if (data.size() == 0)
            items.add(new NoObjectsItem(LayoutInflater.from(getContext()), getContext().getResources().getString(R.string.vm_none)));

        for (OnAppVirtualMachines vm : data) {
            VirtualMachinesItem item = new VirtualMachinesItem(getContext(), user, vm.getVirtualMachine());
            item.setListener(listener);
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The machine shown at this row, from the filtered rows when a search is active.
     */
    @Override
    public OnAppVirtualMachines getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Each row's getViewType must return a value below 3.
        return 3;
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
    public Filter getFilter() {
        return filter;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    public static Drawable getVMImage(Context c, OnAppVirtualMachines.OnAppVirtualMachine vm) {
        // The checks run in order: not built, then locked, then booted, otherwise off. For
        // example, a built machine that is both locked and booted shows the locked icon.
        return !vm.isBuilt() ? c.getResources().getDrawable(R.drawable.virtual_machine_building) :
                vm.isLocked() ? c.getResources().getDrawable(R.drawable.virtual_machine_locked) :
                        vm.isBooted() ? c.getResources().getDrawable(R.drawable.virtual_machine_on) :
                                c.getResources().getDrawable(R.drawable.virtual_machine_off);
    }

    public interface VirtualMachineListener {
        void startupVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        void shutdownVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        void rebootVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        void rebuildVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        void editVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);
    }

    /**
     * Android runs performFiltering off the main thread and then publishResults on the main
     * thread, so the rows are only rebuilt on the main thread.
     */
    private class VirtualMachinesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns the full list, which clears any earlier search.
            if (TextUtils.isEmpty(charSequence)) {
                filterResults.values = machines;
            } else {
                List<OnAppVirtualMachines> filtered = new ArrayList<OnAppVirtualMachines>();
                // The query, label and hostname are all lowercased, so "web" matches a label
                // "Web-01". A match in either field keeps the machine.
                String search = charSequence.toString().toLowerCase();
                for (OnAppVirtualMachines vm : machines) {
                    OnAppVirtualMachines.OnAppVirtualMachine machine = vm.getVirtualMachine();
                    if (machine.getLabel().toLowerCase().contains(search) || machine.getHostname().toLowerCase().contains(search)) {
                        filtered.add(vm);
                    }
                }
                filterResults.values = filtered;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            List<OnAppVirtualMachines> data = (List<OnAppVirtualMachines>) filterResults.values;
            // The rows are rebuilt first and notifyDataSetChanged runs afterwards, so the list
            // view re-reads the new count and rows.
            setupListView(data);
            notifyDataSetChanged();
        }
    }
}
