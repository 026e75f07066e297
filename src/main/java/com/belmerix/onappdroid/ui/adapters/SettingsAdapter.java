/*
 * Builds a fixed settings list of three rows: an About header, the app's version name read from
 * the package manager, and a credits row. Only the credits row is enabled for taps. onClick
 * forwards a tap at its position to the SettingsCallback, if one has been set. Rows are ListItem
 * objects that give their own view, view type and enabled state.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ListItem> items;
    private SettingsCallback callback;

    public SettingsAdapter(Context c) {
        context = c;

        items = new ArrayList<ListItem>();

        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.settings_about)));

        // Stays "?" when the package lookup fails, so the version row still shows something.
        String version = "?";

        // Any exception from the lookup is swallowed and the placeholder above is kept.
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {}

        // Built with selectable false, so isEnabled turns this row off for taps and highlights.
        items.add(new SettingsInfoItem(LayoutInflater.from(c), String.format("%s: %s", c.getResources().getString(R.string.settings_version), version), false));
        // The only selectable row; it sits at index 2 after the header and version rows, which
        // onClick relies on.
        items.add(new SettingsInfoItem(LayoutInflater.from(c), c.getResources().getString(R.string.settings_credits), true));
    }

    public SettingsCallback getCallback() {
        return callback;
    }

    public void setCallback(SettingsCallback callback) {
        this.callback = callback;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds of rows, the header and the info rows; info rows report type 1.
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

    @Override
    public boolean isEnabled(int position) {
        // Lets the list view skip taps on the header and the version row.
        return items.get(position).isEnabled();
    }

    public void onClick(int position, View view) {
        // Position 2 is fixed to the credits row, so changing the row order in the constructor
        // means changing this check. With no callback set, the tap is ignored.
        if (position == 2 && callback != null) {
            callback.onSelectCredits();
        }
    }

    /**
     * A plain text row; its enabled state comes from the selectable flag given at construction.
     */
    private class SettingsInfoItem implements ListItem {
        private String title;
        private boolean selectable;
        private LayoutInflater inflater;

        public SettingsInfoItem(LayoutInflater inflater, String title, boolean selectable) {
            this.inflater = inflater;
            this.selectable = selectable;
            this.title = title;
        }

        @Override
        public View getView(View convertView) {
            // Recycled views are reused as they are and only a missing one is inflated; the title
            // is set again in both cases.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.settings_list_item, null);
            }

            TextView titleView = ((TextView)convertView.findViewById(R.id.settings_info_title));

            titleView.setText(title);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return selectable;
        }
    };

    public interface SettingsCallback {
        public void onSelectCredits();
    }

}
