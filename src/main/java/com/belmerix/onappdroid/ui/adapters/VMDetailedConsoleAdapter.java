/*
 * Shows the remote console connection details for a virtual machine as a header followed by
 * address, port and password rows. The constructor reads the details once from the console's
 * remote access session and stores them as label and value rows. The ArrayAdapter's own data stays
 * empty, so the count, view types and views all come from the items list. On Honeycomb and later
 * the value text can be selected for copying, but no row takes taps.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class VMDetailedConsoleAdapter extends ArrayAdapter<OnAppVMConsole> {

    private ArrayList<ListItem> items;

    public VMDetailedConsoleAdapter(Context c, int res, OnAppVMConsole console) {
        // No objects are passed, so the underlying array stays empty and getCount is overridden to
        // count items instead.
        super(c, res);

        OnAppVMConsole.OnAppVMRemoteSession session = console.getRemoteAccessSession();

        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_console)));

        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_ip), session.getAddress(), true));
        // The port is turned into text by joining it to an empty string.
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_port), ""+session.getPort(), true));
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_pass), session.getPassword(), true));
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // The header and the detail rows; detail rows report type 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        return item.getView(convertView);
    }

    /**
     * Reads a string resource through the adapter's own context.
     */
    private String getString(int resource) {
        return getContext().getResources().getString(resource);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    private class VirtualMachineInfoDetailItem implements ListItem {
        private String leftInfo, rightValue;
        private LayoutInflater inflater;
        private boolean rightSelectable;

        public VirtualMachineInfoDetailItem(LayoutInflater inflater, String left, String right, boolean rightSelectable) {
            this.inflater = inflater;
            this.leftInfo = left;
            this.rightValue = right;
            this.rightSelectable = rightSelectable;
        }

        public View getView(View convertView) {

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_list_item, null);
            }

            TextView leftInfoView = ((TextView)convertView.findViewById(R.id.vm_info_left));
            TextView rightValueView = ((TextView)convertView.findViewById(R.id.vm_value_right));

            leftInfoView.setText(leftInfo);
            rightValueView.setText(rightValue);

            // setTextIsSelectable exists only from Honeycomb onward; older devices skip it and
            // show the value as plain text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                rightValueView.setTextIsSelectable(rightSelectable);
            }

            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            // Detail rows never take taps, so selecting the value text is the only way to interact
            // with them.
            return false;
        }
    }

}
