/*
 * Renders one virtual machine as a list row with its status image, label and hostname, plus a more
 * button. The button handler either shows a plain notice for a locked machine or builds a menu of
 * power, edit and rebuild actions. Which entries appear depends on the machine's built and booted
 * state and on the user's permissions. Each entry forwards to the listener set through
 * setListener, read only when the entry is clicked, and a row with no allowed action opens no
 * dialog.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

public class VirtualMachinesItem implements ListItem {

    /**
     * May stay null; menu entries are still offered, but choosing one then does nothing.
     */
    private VirtualMachinesAdapter.VirtualMachineListener listener;
    private Context context;
    private LayoutInflater inflater;
    private OnAppVirtualMachines.OnAppVirtualMachine machine;
    private OnAppProfile.OnAppUser user;
    /**
     * Starts true in the constructor; isEnabled reports it, and setEnabled lets callers turn the
     * row off.
     */
    private boolean enabled;

    public VirtualMachinesItem(Context c, OnAppProfile.OnAppUser user, OnAppVirtualMachines.OnAppVirtualMachine machine) {
        context = c;
        this.user = user;
        inflater = LayoutInflater.from(c);
        this.machine = machine;
        enabled = true;
    }

    private Context getContext() {
        return context;
    }

    public void setListener(VirtualMachinesAdapter.VirtualMachineListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public View getView(View convertView) {
        // Inflated only when no view is handed in; a recycled row keeps its old child views, which
        // is why every one below is rewritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.virtual_machines_list_item, null);
        }

        // Set up all of the views
        ImageView sideImg = (ImageView) convertView.findViewById(R.id.virtual_machine_status);
        TextView nameItem = (TextView) convertView.findViewById(R.id.virtual_machine_title);
        TextView hostItem = (TextView) convertView.findViewById(R.id.virtual_machine_hostname);
        Button moreItem = (Button) convertView.findViewById(R.id.virtual_machine_more);

        // The handler is replaced on every bind, so a recycled button acts on this item's machine
        // rather than the one the row last showed.
        moreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user clicked the virtual machine for more functions,
                // first check the status
                // states of the virtual machine before interrupting the user
                // with a dialog window
                if (machine.isLocked()) {
                    // A locked machine gets only a notice titled with its label, so no action can
                    // be started while it is locked.
                    Context c = getContext();
                    String title = machine.getLabel();
                    GenericDialog.showDialog(c, title, c.getResources().getString(R.string.locked_vm), c.getResources()
                            .getString(R.string.okay));
                } else {
                    AlertDialog dialog = buildAlertDialog();
                    // buildAlertDialog returns null when the user may do nothing with this
                    // machine, and the press then has no visible effect.
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });

        // Assign the data to the views
        sideImg.setImageDrawable(VirtualMachinesAdapter.getVMImage(getContext(), machine));
        nameItem.setText(machine.getLabel());
        hostItem.setText(machine.getHostname());
        return convertView;
    }

    /**
     * Collects actions in a fixed order: reboot and shutdown for a built, booted machine, or
     * startup for a built, stopped one, both needing power permission; then edit for a built
     * machine; then rebuild. For example, a built, stopped machine whose user has power and
     * rebuild permission but not edit gets two entries, startup then rebuild.
     */
    public AlertDialog buildAlertDialog() {
        // Request a list of actions inside of a completely separate class
        final DialogActionList list = new DialogActionList();

        // Check to also see if the user is allowed to perform these tasks
        if (machine.isBuilt() && machine.isBooted() && user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
            // Virtual Machine supports reboot and shutdown actions

            list.addAction(new DialogAction(getContext().getResources().getString(R.string.reboot_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    // The listener field is read when the entry is clicked, so a listener set
                    // after the dialog was built still gets the request.
                    if (listener != null) {
                        listener.rebootVirtualMachine(machine);
                    }
                }
            }));
            list.addAction(new DialogAction(getContext().getResources().getString(R.string.shutdown_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.shutdownVirtualMachine(machine);
                    }
                }
            }));
        } else if (machine.isBuilt() && !machine.isBooted() && user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
            // Virtual Machine only supports startup action

            list.addAction(new DialogAction(getContext().getResources().getString(R.string.startup_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.startupVirtualMachine(machine);
                    }
                }
            }));
        }

        // Edit needs a built machine but not any particular power state.
        if (machine.isBuilt() && user.hasPermissions(OnAppPermissionRequest.EDIT_VIRTUAL_MACHINES)) {
            list.addAction(new DialogAction(getContext().getResources().getString(R.string.edit_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.editVirtualMachine(machine);
                    }
                }
            }));
        }

        // Rebuild is the only action offered without checking the build state, so even an unbuilt
        // machine can show a menu.
        if (user.hasPermissions(OnAppPermissionRequest.REBUILD_VIRTUAL_MACHINES)) {
            list.addAction(new DialogAction(getContext().getResources().getString(R.string.rebuild_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.rebuildVirtualMachine(machine);
                    }
                }
            }));
        }

        // Now build the dialog with the actions from the list
        if(list.size() == 0) {
            // An empty menu gives no dialog; the caller in getView checks for this null.
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(machine.getLabel());
            // which is the tapped position among getActionTitles and is passed straight to
            // list.onClick.
            builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    list.onClick(which);
                }
            });

            return builder.create();
        }
    }

    @Override
    public int getViewType() {
        // Same type as LoadBalancersItem, which inflates the same virtual_machines_list_item
        // layout, so views recycled between the two carry the ids looked up here.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
