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
        // Shares type 1 with the machine and balancer rows but uses a different layout, so mixing
        // them in one adapter lets a recycled row lack vm_ip_label.
        return 1;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }
}
