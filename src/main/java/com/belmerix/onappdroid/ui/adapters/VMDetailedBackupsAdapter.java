/*
 * Lists a virtual machine's backups under a header, or shows a placeholder row when there are
 * none, and opens actions when a backup row is tapped. Tapping a backup that is not built yet
 * shows a dialog with a locked message. Tapping a built backup opens a dialog offering restore,
 * convert and delete, each only when the user holds that permission. A chosen action is passed to
 * the VMDetailedBackupsListener, if one is set. The adapter keeps its own items list, so the
 * count, view types and views come from those rows rather than from the ArrayAdapter's data.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class VMDetailedBackupsAdapter extends ArrayAdapter<OnAppVMBackups> {

    private OnAppProfile.OnAppUser user;
    /**
     * The header always sits at index 0, followed by either the placeholder or one row per backup.
     */
    private ArrayList<ListItem> items;
    private VMDetailedBackupsListener listener;

    public VMDetailedBackupsAdapter(Context c, OnAppProfile.OnAppUser user, int res, List<OnAppVMBackups> objects) {
        super(c, res, objects);
        this.user = user;

        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_backups)));

        if (objects.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(c), c.getResources().getString(R.string.vm_detailed_backups_none)));
        }

        for(OnAppVMBackups backup : objects) {
            items.add(new VirtualMachineBackupItem(LayoutInflater.from(c), backup));
        }
    }

    public void setListener(VMDetailedBackupsListener listener) {
        this.listener = listener;
    }

    /**
     * Counts rows, including the header and any placeholder, so it is never below 2: no backups
     * gives header plus placeholder, and n backups give 1 + n.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        return item.getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        // Each row decides for itself whether it takes taps; backup rows always do.
        return items.get(position).isEnabled();
    }

    public interface VMDetailedBackupsListener {
        public void onBackupRestore(OnAppVMBackups.OnAppVMBackup backup);
        public void onBackupConvert(OnAppVMBackups.OnAppVMBackup backup);
        public void onBackupDelete(OnAppVMBackups.OnAppVMBackup backup);
    }

    /**
     * Casts the row to a backup row, so callers must pass the position of a backup row, never the
     * header at 0 or the placeholder.
     */
    public void onClick(int position) {
        ((VirtualMachineBackupItem)items.get(position)).onClick();
    }

    private class VirtualMachineBackupItem implements ListItem {
        private OnAppVMBackups backups;
        private OnAppVMBackups.OnAppVMBackup backup;
        private LayoutInflater inflater;

        public VirtualMachineBackupItem(LayoutInflater inflater, OnAppVMBackups backups) {
            this.inflater = inflater;
            // Unwraps the inner backup once; drawing the row and every action use it.
            this.backup = backups.getBackup();
            this.backups = backups;
        }

        public View getView(View convertView) {

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_backups_item, null);
            }

            DateFormat df = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
            String formatDate = df.format(backup.getCreatedAt());

            // A built backup shows the built label and any other backup shows the pending label.
            String buildState = backup.isBuilt()? getContext().getResources().getString(R.string.vm_detailed_backups_built) : getContext().getResources().getString(R.string.vm_detailed_backups_pending);

            TextView labelView = ((TextView)convertView.findViewById(R.id.vm_backups_label));
            TextView descView = ((TextView)convertView.findViewById(R.id.vm_backups_desc));

            // The int cast drops the fraction, so a size of 1536.7 MB shows as "1536 MB".
            labelView.setText(formatDate + " (" + (int)backup.getMBBackupSize() + " MB)");

            // The bold build state comes first, then the type label and the backup type, separated
            // by a bar.
            Spanned htmlStr = Html.fromHtml(String.format("<b>%s</b> | %s: %s", buildState, getContext().getResources().getString(R.string.vm_detailed_backups_type), backup.getBackupType()));
            descView.setText(htmlStr);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        public void onClick() {
            // A backup that is not built offers no actions; the user only sees a message titled
            // with its creation time.
            if (!backup.isBuilt()) {
                Context c = getContext();

                DateFormat df = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
                String title = df.format(backup.getCreatedAt());

                GenericDialog.showDialog(c,
                        title,
                        c.getResources().getString(R.string.locked_vm),
                        c.getResources().getString(R.string.okay));
            } else {
                // Null when the user holds none of the three permissions, in which case the tap
                // does nothing.
                final AlertDialog dialog = buildDialog();

                if (dialog != null) {
                    dialog.show();
                }
            }
        }

        /**
         * Restore, convert and delete are added in that fixed order, each gated by its own
         * permission, so the dialog's item positions depend on the user's permissions: with only
         * convert and delete allowed, item 0 is convert.
         */
        public AlertDialog buildDialog() {
            DialogActionList list = new DialogActionList();

            if (user.hasPermission(OnAppPermissionRequest.BACKUP_RESTORE)) {
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_restore), new DialogActionListener() {
                    public void onClick() {
                        // The listener is read when the action is chosen, not when the dialog is
                        // built, so a listener set in between still receives the call.
                        if (listener != null) {
                            listener.onBackupRestore(backup);
                        }
                    }
                }));
            }

            if (user.hasPermission(OnAppPermissionRequest.BACKUP_CONVERT)) {
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_convert), new DialogActionListener() {
                    public void onClick() {
                        if (listener != null) {
                            listener.onBackupConvert(backup);
                        }
                    }
                }));
            }

            if (user.hasPermission(OnAppPermissionRequest.BACKUP_DELETE)) {
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_delete), new DialogActionListener() {
                    public void onClick() {
                        if (listener != null) {
                            listener.onBackupDelete(backup);
                        }
                    }
                }));
            }

            AlertDialog dialog = null;

            // No dialog is built when no action was added.
            if (list.size() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
                builder.setTitle(df.format(backup.getCreatedAt()));
                builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes the tapped item's index back to the same action list whose titles
                        // the dialog shows.
                        list.onClick(i);
                    }
                });
                dialog = builder.create();
            }

            return dialog;
        }
    }

};
