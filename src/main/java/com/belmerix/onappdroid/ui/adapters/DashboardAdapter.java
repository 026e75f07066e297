/*
 * Shows the dashboard as a fixed seven-row list: a header, the signed-in user's profile, a second
 * header, then CPU, memory and storage usage rows and one disk I/O row. Each row is a ListItem
 * that inflates its own layout, binds its data and reports its view type. The adapter forwards
 * count, view, type and enabled state to the row at each position. The rows are built once in the
 * constructor from the stats, user and account passed in, so new figures need a new adapter. The
 * profile, stat and I/O rows all report themselves disabled, so they cannot be selected.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.views.StatDonutView;
import com.belmerix.onappdroid.util.MD5Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DashboardAdapter extends BaseAdapter implements ListAdapter {

    private Context mContext;
    private OnAppProfile.OnAppUser user;
    private OnAppAccount account;
    private ArrayList<ListItem> items;

    /**
     * Profile row: avatar, server, full name and email of the signed-in user, bound on every
     * getView call.
     */
    private class DashboardProfileItem implements ListItem {
        private String statName;
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppProfile.OnAppUser user;
        private OnAppAccount account;

        public DashboardProfileItem(Context c, LayoutInflater inflater, OnAppAccount account, OnAppProfile.OnAppUser user) {
            mContext = c;
            this.inflater = inflater;
            this.user = user;
            this.account = account;
        }

        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dashboard_profile_list_item, null);
            }

            ImageView avatarItem = (ImageView) convertView.findViewById(R.id.profile_avatar);
            TextView serverItem = (TextView) convertView.findViewById(R.id.profile_server);
            TextView nameItem = (TextView) convertView.findViewById(R.id.profile_name);
            TextView detailsItem = (TextView) convertView.findViewById(R.id.profile_details);

            String gravURL = "http://www.gravatar.com/avatar/%s.jpg?s=100&d=identicon";
            // Every bind shares the one Picasso instance, with its HTTP cache kept in the app cache
            // directory.
            Picasso p = Picasso.with(mContext);
            // The avatar comes from Gravatar, keyed by the MD5 hex of the user's email. s=100 asks
            // for a 100-pixel image and d=identicon for a generated pattern when the email has no
            // avatar, and the placeholder shows while loading and on failure.
            p.load(String.format(gravURL, MD5Util.md5Hex(user.getEmail())))
                    .placeholder(R.drawable.user_placeholder)
                    .error(R.drawable.user_placeholder)
                    .into(avatarItem);

            serverItem.setText(account.getServerAddress());
            // Custom builds label the server by its configured name; others show its address.
            if (OnAppConfig.isCustom()) {
                serverItem.setText(account.getServerDetails().getName());
            } else {
                serverItem.setText(account.getServerAddress());
            }
            // Joined with a single space. A null part prints as "null", by Java string
            // concatenation.
            nameItem.setText(user.getFirstName() + " " + user.getLastName());
            detailsItem.setText(user.getEmail());

            return convertView;
        }

        public int getViewType() {
            return 1;
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * One usage row for CPU, memory or storage: a donut with its percentage, the stat name and a
     * used/total line.
     */
    private class DashboardStatsItem implements ListItem {
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppDashboardStats.OnAppStat stat;
        private String statName;

        public DashboardStatsItem(Context c, LayoutInflater inflater, OnAppDashboardStats.OnAppStat stat, String name) {
            mContext = c;
            this.inflater = inflater;
            this.stat = stat;
            statName = name;
        }

        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dashboard_stat_list_item, null);
            }

            StatDonutView donutItem = (StatDonutView) convertView.findViewById(R.id.dash_stat_donut);
            TextView nameItem = (TextView) convertView.findViewById(R.id.dash_item_title);
            TextView statItem = (TextView) convertView.findViewById(R.id.dash_item_stat);

            // The fill comes from getPercentageUsed, and the label from getDisplayPercentage with
            // a percent sign appended.
            donutItem.setPercentage(stat.getPercentageUsed());
            donutItem.setPercentageText(stat.getDisplayPercentage() + "%");
            // At 100% usage or more the donut is drawn in the limit colour; below that in the usual
            // colour, also when the view was recycled from a row at its limit.
            if (stat.getPercentageUsed() >= 100) {
                donutItem.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_redlimit));
            } else {
                donutItem.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_active));
            }
            nameItem.setText(statName);

            // Example: usage "2" and total "4" render as a bold 2, the used label, a comma, a bold
            // 4 and the total label. The values go in as strings, so their formatting comes from
            // the stat object.
            Spanned htmlStr = Html.fromHtml(String.format("<b>%s</b> %s,"+
                            " <b>%s</b> %s",
                    stat.getUsage(),
                    mContext.getResources().getString(R.string.dashboard_used),
                    stat.getTotal(),
                    mContext.getResources().getString(R.string.dashboard_total)));
            statItem.setText(htmlStr);

            return convertView;
        }

        public int getViewType() {
            return 2;
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * Disk I/O row. It uses the same layout as the stat rows but its own view type 3, so ListView
     * recycles its views only among I/O rows.
     */
    private class DashboardStatsIOItem implements ListItem {
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppDashboardStats.OnAppIOStat stat;
        private String statName;

        public DashboardStatsIOItem(Context c, LayoutInflater inflater, OnAppDashboardStats.OnAppIOStat stat, String name) {
            mContext = c;
            this.inflater = inflater;
            this.stat = stat;
            statName = name;
        }

        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dashboard_stat_list_item, null);
            }

            StatDonutView donutItem = (StatDonutView) convertView.findViewById(R.id.dash_stat_donut);
            TextView nameItem = (TextView) convertView.findViewById(R.id.dash_item_title);
            TextView statItem = (TextView) convertView.findViewById(R.id.dash_item_stat);

            donutItem.setPercentage(stat.getPercentageUsed());
            donutItem.setPercentageText(stat.getDisplayPercentage() + "%");
            if (stat.getPercentageUsed() >= 100) {
                donutItem.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_redlimit));
            }
            nameItem.setText(statName);

            // The donut ends up as a read/write split, with the read colour active and the write
            // colour inactive, and its percentage label is blanked. Only the drawn proportion
            // remains.
            donutItem.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_iops_read));
            donutItem.setInactiveColor(mContext.getResources().getColor(R.color.dash_pie_iops_write));
            donutItem.setPercentageText("");


            // Written is shown beside the in label and read beside the out label, both bold as in
            // the stat rows.
            Spanned htmlStr = Html.fromHtml(String.format("<b>%s</b> %s," +
                            " <b>%s</b> %s",
                    stat.getWritten(),
                    mContext.getResources().getString(R.string.dashboard_io_in),
                    stat.getRead(),
                    mContext.getResources().getString(R.string.dashboard_io_out)));
            statItem.setText(htmlStr);

            return convertView;
        }

        public int getViewType() {
            return 3;
        }

        public boolean isEnabled() {
            return false;
        }
    }


    /**
     * stats must hold at least four entries, in the order CPU, memory, storage, I/O. Fewer throw
     * ArrayIndexOutOfBoundsException, and a fourth entry that is not an OnAppIOStat throws
     * ClassCastException.
     */
    public DashboardAdapter(Context c, OnAppDashboardStats.OnAppStat[] stats, OnAppProfile.OnAppUser user, OnAppAccount account) {
        mContext = c;
        this.user = user;
        this.account = account;

        items = new ArrayList<ListItem>();
        // The order of these adds fixes the row positions: headers at 0 and 2, profile at 1, stats
        // at 3 to 5 and I/O at 6.
        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.dashboard_logged_in)));
        items.add(new DashboardProfileItem(mContext, LayoutInflater.from(c), account, user));
        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.dashboard_list_title)));
        items.add(new DashboardStatsItem(mContext, LayoutInflater.from(c), stats[0], mContext.getResources().getString(R.string.dashboard_cpu)));
        items.add(new DashboardStatsItem(mContext, LayoutInflater.from(c), stats[1], mContext.getResources().getString(R.string.dashboard_memory)));
        items.add(new DashboardStatsItem(mContext, LayoutInflater.from(c), stats[2], mContext.getResources().getString(R.string.dashboard_storage)));
        items.add(new DashboardStatsIOItem(
                mContext,
                LayoutInflater.from(c),
                (OnAppDashboardStats.OnAppIOStat)stats[3],
                mContext.getResources().getString(R.string.dashboard_io)
                ));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the ListItem row itself, not a model object.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public int getViewTypeCount() {
        // Covers profile (1), stat (2) and I/O (3) rows plus the headers; any type a row returns
        // must stay below this count.
        return 4;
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

    @Override
    public boolean isEnabled(int position) {
        ListItem item = items.get(position);
        return item.isEnabled();
    }
}
