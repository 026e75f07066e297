/*
 * Shows a fixed two-row usage list: a header, then one disabled row with a CPU usage label and a
 * description. Both rows are built from resource strings alone. The usage list passed in goes only
 * to the superclass and is not read by the rows. The list view's calls are answered by the row at
 * each position, so getCount is always 2.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMCPUUsages;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedUsageAdapter extends ArrayAdapter<OnAppVMCPUUsages> {
    private ArrayList<ListItem> items;

    public VMDetailedUsageAdapter(Context c, int res, List<OnAppVMCPUUsages> objects) {
        super(c, res, objects);

        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_usages)));
        // The second row's label and description are resource strings, not values taken from the
        // usage list.
        items.add(new VirtualMachineUsageItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_cpu_usage), c.getResources().getString(R.string.vm_detailed_cpu_usage_desc)));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // The usage row reports type 1. The header's type must also stay below 2 so the list view
        // accepts it.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        return item.getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    /**
     * A label and description row that reuses the IP address item layout and its two text fields.
     */
    private class VirtualMachineUsageItem implements ListItem {
        private LayoutInflater inflater;

        private String label;
        private String sublabel;

        public VirtualMachineUsageItem(LayoutInflater inflater, String label, String sublabel) {
            this.inflater = inflater;
            this.label = label;
            this.sublabel = sublabel;
        }

        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                // The view is inflated with no parent. Recycled views of the same type skip this
                // and are only re-filled below.
                convertView = inflater.inflate(R.layout.vm_detailed_ip_item, null);
            }

            TextView labelView = (TextView) convertView.findViewById(R.id.vm_ip_label);
            TextView descView = (TextView) convertView.findViewById(R.id.vm_ip_desc);

            labelView.setText(label);
            descView.setText(sublabel);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            // The row is never enabled, so tapping it does nothing.
            return false;
        }
    }
}
