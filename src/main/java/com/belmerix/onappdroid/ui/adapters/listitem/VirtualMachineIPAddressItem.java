package com.belmerix.onappdroid.ui.adapters.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;

/**
 * An ArrayList item that deals with building the interface for multiple list items inside an ArrayList<br /><br />
 *
 */
public class VirtualMachineIPAddressItem implements ListItem {

    private String label;
    private String sublabel;
    private OnAppVMIPAddresses ip;
    /**
     * Stored along with ip and context but not read by any code in this class.
     */
    private ArrayAdapter adapter;
    private Context context;
    private boolean isEnabled;

    private LayoutInflater inflater;

    private int mOriginalBottomMargin;
    private boolean mToolbarMarginStored;

    public VirtualMachineIPAddressItem(Context c, ArrayAdapter adapter, String label, String sublabel, OnAppVMIPAddresses ip) {
        context = c;
        inflater = LayoutInflater.from(c);
        this.adapter = adapter;
        this.label = label;
        this.sublabel = sublabel;
        this.ip = ip;
        // Starts disabled, unlike the machine and balancer items, until setEnabled(true).
        isEnabled = false;
    }

    @Override
    public View getView(View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vm_detailed_ip_item, null);
        }

        // Set up all of the views
        TextView labelView = (TextView) convertView.findViewById(R.id.vm_ip_label);
        TextView descView = (TextView) convertView.findViewById(R.id.vm_ip_desc);

        // Assign the data to the views
        labelView.setText(label);
        descView.setText(sublabel);
        return convertView;
    }

    @Override
    public int getViewType() {
        // Not the machine and balancer rows' type 1, as the layouts differ, so adapters mixing them
        // never hand a recycled row without vm_ip_label here.
        return 4;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }
}
