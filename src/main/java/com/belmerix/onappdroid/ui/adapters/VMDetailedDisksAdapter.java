/*
 * Builds the rows for a virtual machine's disk list: a header, an empty-list row when there are no
 * disks, then one row per disk. The list view's calls for count, view type, view and enabled state
 * are all answered from this row list, not from the disk list held by the superclass. Swap disk
 * rows are disabled. Other disk rows, when the owner passes a tapped position to onClick, open a
 * dialog of the actions the user is permitted. A chosen backup is reported to the listener given
 * through setListener.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedDisksAdapter extends ArrayAdapter<OnAppVMDisks> {
    /**
     * Rows in display order, and the positions the list view uses index this list. The header
     * shifts every disk down by one: two disks give three rows, the header at 0 and the disks at 1
     * and 2.
     */
    private ArrayList<ListItem> items;
    private OnAppProfile.OnAppUser user;
    private VMDetailedDisksListener listener;

    public VMDetailedDisksAdapter(Context c, OnAppProfile.OnAppUser user, int res, List<OnAppVMDisks> objects) {
        super(c, res, objects);
        this.user = user;
        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_disks)));

        // With zero disks the list holds only the header and the empty-list row, so getCount
        // returns 2.
        if (objects.size() == 0)
            items.add(new NoObjectsItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_disks_none)));

        for (OnAppVMDisks disk : objects) {
            // Swap disks get disabled rows, so isEnabled(position) is false for them and onClick
            // ignores them.
            if (disk.getDisk().isSwap())
                items.add(new VirtualMachineDiskItem(LayoutInflater.from(c), disk, false));
            else
                items.add(new VirtualMachineDiskItem(LayoutInflater.from(c), disk, true));
        }
    }

    public void setListener(VMDetailedDisksListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // The list view requires every getItemViewType result to lie from 0 up to this count minus
        // one. The disk row reports 1.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        // The list view recycles a view only into a position with the same view type, so the row
        // receives a convertView that was inflated from its own layout, or null.
        return item.getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    /**
     * Called by the owner with a list position. The cast to a disk row relies on disk rows being
     * the only enabled rows.
     */
    public void onClick(int position) {
        if (isEnabled(position))
            ((VirtualMachineDiskItem) items.get(position)).onClick();
    }

    private class VirtualMachineDiskItem implements ListItem {
        private LayoutInflater inflater;
        private OnAppVMDisks.OnAppVMDisk disk;
        private boolean enabled;

        public VirtualMachineDiskItem(LayoutInflater inflater, OnAppVMDisks disks, boolean isEnabled) {
            this.inflater = inflater;
            this.disk = disks.getDisk();
            this.enabled = isEnabled;
        }

        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_disks_item, null);
            }
            TextView sizeView = (TextView) convertView.findViewById(R.id.vm_disk_size);
            TextView infoView = (TextView) convertView.findViewById(R.id.vm_disk_info);
            // The size is shown with a unit appended, e.g. a size of 20 is shown as "20 GB".
            sizeView.setText(disk.getDiskSize() + " GB");

            // Primary is checked before swap, so a disk flagged as both is labelled primary.
            if (disk.isPrimary())
                infoView.setText(R.string.vm_detailed_disks_primary);
            else if (disk.isSwap())
                infoView.setText(R.string.vm_detailed_disks_swap);
            else
                infoView.setText(R.string.vm_detailed_disks_additional);
            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Each action is added only if the user holds its permission. Without DISKS_BACKUP the
         * list stays empty and no dialog opens.
         */
        public void onClick() {
            final DialogActionList list = new DialogActionList();
            if (user.hasPermission(OnAppPermissionRequest.DISKS_BACKUP))
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_disk_backup), new DialogActionListener() {
                    @Override
                    public void onClick() {
                        // If setListener was never called, choosing backup does nothing.
                        if (listener != null)
                            listener.onDiskBackup(VirtualMachineDiskItem.this.disk);
                    }
                }));

            if (list.size() == 0)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(disk.getDiskSize() + " GB");
            // Dialog item i has the title of the i-th action added, so list.onClick(i) runs the
            // matching action.
            builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    list.onClick(i);
                }
            });

            builder.create().show();
        }
    }

    public interface VMDetailedDisksListener {
        void onDiskBackup(OnAppVMDisks.OnAppVMDisk disk);
    }
}
