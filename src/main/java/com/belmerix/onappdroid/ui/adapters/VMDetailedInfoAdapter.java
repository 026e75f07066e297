/*
 * Shows the details of one virtual machine, the first element of the array passed in. The
 * constructor builds a fixed sequence of rows: a name header, the machine's own row wired to the
 * caller's listener, an info header, two two-column rows (RAM and disk, CPUs and CPU shares), then
 * label and value rows for the template and the initial root password. The list view's calls are
 * answered by the row at each position. View types are counted from the ListItemType enum.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.TwoInfoDetailItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachinesItem;

import java.util.ArrayList;

public class VMDetailedInfoAdapter extends ArrayAdapter<OnAppVirtualMachines.OnAppVirtualMachine> {
    private ArrayList<ListItem> items;
    private OnAppVirtualMachines.OnAppVirtualMachine vm;
    private OnAppProfile.OnAppUser user;

    public VMDetailedInfoAdapter(Context c, OnAppProfile.OnAppUser user, int res, OnAppVirtualMachines.OnAppVirtualMachine[] objects, VirtualMachinesAdapter.VirtualMachineListener listener) {
        super(c, res, objects);
        // Only the first element is used, and an empty array throws ArrayIndexOutOfBoundsException
        // here.
        vm = objects[0];
        this.user = user;

        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_name)));

        VirtualMachinesItem item = new VirtualMachinesItem(getContext(), user, vm);
        item.setListener(listener);
        item.setEnabled(false);
        items.add(item);

        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_info)));

        // Units are appended to the raw numbers, e.g. a memory of 1024 shows as "1024 MB" and a
        // total disk size of 20 shows as "20 GB".
        items.add(new TwoInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_ram), vm.getMemory() + " MB", getString(R.string.vm_detailed_info_disk), vm.getTotalDiskSize() + " GB"));
        // Appending "" turns the CPU count into text. Shares get a percent sign, e.g. 50 becomes
        // "50%".
        items.add(new TwoInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_cpu), vm.getCpus() + "", getString(R.string.vm_detailed_info_shares), vm.getCpuShares() + "%"));

        // String concatenation turns a null template label into the text "null" rather than
        // failing.
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_template), vm.getTemplateLabel() + "", false));
        // Only this row passes true, which makes the password value selectable on devices that
        // support it.
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_rootpw), vm.getInitialRootPassword() + "", true));

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // There are four types, so each row's getViewType must return one of the ordinals 0 to 3.
        return ListItemType.values().length;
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

    private String getString(int resource) {
        return getContext().getResources().getString(resource);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    /**
     * The ordinals come from declaration order, so VIRTUAL_MACHINE_DETAIL_ROW is 2. Reordering the
     * constants changes the view types that rows report.
     */
    private enum ListItemType {
        HEADING_ROW,
        VIRTUAL_MACHINE_ROW,
        VIRTUAL_MACHINE_DETAIL_ROW,
        VIRTUAL_MACHINE_DETAIL_TWO_ROW
    }

    public class VirtualMachineInfoDetailItem implements ListItem {
        private LayoutInflater inflater;

        private String leftInfo;
        private String rightValue;
        private boolean rightSelectable;

        public VirtualMachineInfoDetailItem(LayoutInflater inflater, String leftInfo, String rightValue, boolean rightSelectable) {
            this.inflater = inflater;
            this.leftInfo = leftInfo;
            this.rightValue = rightValue;
            this.rightSelectable = rightSelectable;
        }

        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_list_item, null);
            }

            TextView leftInfoView = (TextView) convertView.findViewById(R.id.vm_info_left);
            TextView rightValueView = (TextView) convertView.findViewById(R.id.vm_value_right);

            leftInfoView.setText(leftInfo);
            rightValueView.setText(rightValue);
            // setTextIsSelectable exists only from API level 11. On older devices the value stays
            // unselectable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // This is set on every bind because a recycled view may come from a row with the
                // opposite setting.
                rightValueView.setTextIsSelectable(rightSelectable);
            }

            return convertView;
        }

        @Override
        public int getViewType() {
            return ListItemType.VIRTUAL_MACHINE_DETAIL_ROW.ordinal();
        }

        @Override
        public boolean isEnabled() {
            // Detail rows are never enabled, so they do not react to taps.
            return false;
        }
    }
}
