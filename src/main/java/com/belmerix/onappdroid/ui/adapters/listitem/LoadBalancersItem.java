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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

/**
 * An ArrayList item that deals with building the interface for multiple list items inside an ArrayList<br /><br />
 *
 */
public class LoadBalancersItem implements ListItem {

    private OnAppLoadBalancers balancer;
    private LoadBalancersAdapter.LoadBalancersListener listener;
    private Context context;
    private LayoutInflater inflater;
    private OnAppProfile.OnAppUser user;
    private boolean enabled;

    public LoadBalancersItem(Context c, OnAppProfile.OnAppUser user, OnAppLoadBalancers balancer) {
        context = c;
        this.user = user;
        inflater = LayoutInflater.from(c);
        this.balancer = balancer;
        enabled = true;
    }

    public void setListener(LoadBalancersAdapter.LoadBalancersListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public View getView(View convertView) {
        // Reuses the virtual machine row layout, which is also why getViewType matches
        // VirtualMachinesItem.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.virtual_machines_list_item, null);
        }

        // Set up all of the views
        final OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();
        ImageView sideImg = (ImageView) convertView.findViewById(R.id.virtual_machine_status);
        TextView nameItem = (TextView) convertView.findViewById(R.id.virtual_machine_title);
        TextView hostItem = (TextView) convertView.findViewById(R.id.virtual_machine_hostname);
        Button moreItem = (Button) convertView.findViewById(R.id.virtual_machine_more);

        // A new listener replaces the old one on every bind, so a recycled button never acts on a
        // previous row's balancer.
        moreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user clicked the load balancer for more functions,
                // first check the status
                // states of the load balancer before interrupting the user
                // with a dialog window
                if (cluster.getLoadBalancer().isLocked()) {
                    String title = cluster.getName();
                    GenericDialog.showDialog(context, title, context.getResources().getString(R.string.locked_lb), context
                            .getResources().getString(R.string.okay));
                } else if (!cluster.getLoadBalancer().isBuilt()) {
                    String title = cluster.getName();
                    GenericDialog.showDialog(context, title, context.getResources().getString(R.string.not_built_lb), context
                            .getResources().getString(R.string.okay));
                } else {
                    AlertDialog dialog = buildAlertDialog();
                    dialog.show();
                }
            }
        });

        // Assign the data to the views
        sideImg.setImageDrawable(LoadBalancersAdapter.getBalancerImage(context, cluster));
        nameItem.setText(cluster.getName());
        hostItem.setText(cluster.getClusterType());
        return convertView;
    }

    /**
     * Power actions need POWER_VIRTUAL_MACHINES; a booted balancer offers reboot and shutdown, any
     * other state only startup. Without the permission the list is empty, yet a dialog is still
     * built with no items.
     */
    public AlertDialog buildAlertDialog() {
        // Request a list of actions inside of a completely separate class
        final DialogActionList list = new DialogActionList();
        final OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();

        // Check to also see if the user is allowed to perform these tasks
        if (cluster.getLoadBalancer().isBooted() && user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
            // Load balancer supports reboot and shutdown actions

            list.addAction(new DialogAction(context.getResources().getString(R.string.reboot_lb), new DialogActionListener() {
                @Override
                public void onClick() {
                    // The listener may still be unset when the dialog is shown, so actions are
                    // silently ignored then.
                    if (listener != null) {
                        listener.rebootLoadBalancer(cluster);
                    }
                }
            }));
            list.addAction(new DialogAction(context.getResources().getString(R.string.shutdown_lb), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.shutdownLoadBalancer(cluster);
                    }
                }
            }));
        } else if (user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
            // Load balancer only supports startup action

            list.addAction(new DialogAction(context.getResources().getString(R.string.startup_lb), new DialogActionListener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.startupLoadBalancer(cluster);
                    }
                }
            }));
        }

        // Now build the dialog with the actions from the list
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(cluster.getName());
        // The index from the dialog matches the order actions were added to the list.
        builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                list.onClick(which);
            }
        });

        return builder.create();
    }

    @Override
    public int getViewType() {
        // Shared with VirtualMachinesItem, so its views may be recycled into this one.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        // Defaults to true from the constructor until setEnabled changes it.
        return enabled;
    }
}
