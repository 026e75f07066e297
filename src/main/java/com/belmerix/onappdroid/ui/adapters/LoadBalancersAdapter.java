/*
 * Lists load balancers with a text filter on cluster name. The full list passed in stays in
 * balancers. setupListView rebuilds both the row list and the shown list from the current subset,
 * and adds a single placeholder row when that subset is empty. The filter searches the full list
 * and publishResults swaps in the matches and refreshes the view. getItem reads from shown, while
 * count, type, view and enabled state read from the row list.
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.LoadBalancersItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;

import java.util.ArrayList;
import java.util.List;

public class LoadBalancersAdapter extends ArrayAdapter<OnAppLoadBalancers> {

    /**
     * Full list. Every search starts from it, so clearing the query brings back every balancer.
     */
    private List<OnAppLoadBalancers> balancers;
    /**
     * The subset behind the current rows, used by getItem.
     */
    private List<OnAppLoadBalancers> shown;
    private OnAppProfile.OnAppUser user;
    private ArrayList<ListItem> items;
    private LoadBalancersFilter filter;
    private LoadBalancersListener listener;

    public LoadBalancersAdapter(Context c, OnAppProfile.OnAppUser user, int res, List<OnAppLoadBalancers> loadBalancers, LoadBalancersListener listener) {
        super(c, res, loadBalancers);

        this.user = user;
        filter = new LoadBalancersFilter();
        this.balancers = loadBalancers;
        this.listener = listener;

        setupListView(balancers);
    }

    /**
     * Called by the constructor and by publishResults, and it replaces items instead of editing
     * them. Every row gets the same listener. Example: three balancers give three rows, and none
     * gives one NoObjectsItem row.
     */
    public void setupListView(List<OnAppLoadBalancers> data) {
        items = new ArrayList<>();
        shown = data;

        if (data.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(getContext()), getContext().getResources().getString(R.string.load_balancers_none)));
        }
        for (OnAppLoadBalancers balancer : data) {
            LoadBalancersItem item = new LoadBalancersItem(getContext(), user, balancer);
            item.setListener(listener);
            items.add(item);
        }
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The balancer shown at this row, from the filtered rows when a search is active.
     */
    @Override
    public OnAppLoadBalancers getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Each row's getViewType must stay below this count.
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

    /**
     * Checks in priority order. An unbuilt machine shows the building icon even if locked or
     * booted, then locked, then booted (on), else off. Example: built, unlocked, not booted gives
     * the off icon.
     */
    public static Drawable getBalancerImage(Context c, OnAppLoadBalancers.OnAppLoadBalancer cluster) {
        OnAppVirtualMachines.OnAppVirtualMachine balancer = cluster.getLoadBalancer();
        return !balancer.isBuilt() ? c.getResources().getDrawable(R.drawable.virtual_machine_building) :
                balancer.isLocked() ? c.getResources().getDrawable(R.drawable.virtual_machine_locked) :
                        balancer.isBooted() ? c.getResources().getDrawable(R.drawable.virtual_machine_on) :
                                c.getResources().getDrawable(R.drawable.virtual_machine_off);
    }

    public interface LoadBalancersListener {
        void shutdownLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
        void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
        void startupLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
    }

    private class LoadBalancersFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();

            // An empty or null query yields the full list itself, not a copy.
            if (TextUtils.isEmpty(charSequence)) {
                filterResults.values = balancers;
            } else {
                List<OnAppLoadBalancers> filtered = new ArrayList<>();

                // Case-insensitive substring match: "web" matches the cluster "Web-01".
                // Lowercasing uses the default locale.
                String search = charSequence.toString().toLowerCase();
                for (OnAppLoadBalancers balancer : balancers) {
                    OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();
                    if (cluster.getName().toLowerCase().contains(search)) {
                        filtered.add(balancer);
                    }
                }

                filterResults.values = filtered;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread, so the rows are rebuilt before notifyDataSetChanged asks the
            // list to redraw with the new count.
            List<OnAppLoadBalancers> data = (List<OnAppLoadBalancers>)filterResults.values;
            setupListView(data);
            notifyDataSetChanged();
        }
    }
}
