/*
 * Shows a list of transaction log entries and lets the user filter them by text. The full list
 * stays in mTransactions. setupListView rebuilds the drawn rows (items) and the backing list
 * (shown) from whichever list is current. It makes one row per transaction, or a single
 * placeholder row when that list is empty. LogsFilter matches the search text against each
 * transaction's action and status, and publishResults feeds the matches back through setupListView
 * before asking the list view to redraw. Each row is a ListItem that supplies its own view, view
 * type and enabled state.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class LogsAdapter extends BaseAdapter implements ListAdapter {

    private Context mContext; //required for sub views
    /**
     * The unfiltered list; every filter pass starts from it, so clearing the search brings back
     * every transaction.
     */
    private List<OnAppTransactions> mTransactions; //a list of objects of transactions

    /**
     * Rows the list view actually draws; getCount, getItemViewType and getView all index into this
     * list.
     */
    private ArrayList<ListItem> items;
    /**
     * The transactions behind the current rows, which is the full or filtered list last passed to
     * setupListView.
     */
    private List<OnAppTransactions> shown;
    private LogsFilter mFilter;

    public LogsAdapter(Context c, List<OnAppTransactions> transactions) {
        mContext = c;
        mTransactions = transactions;
        mFilter = new LogsFilter();
        setupListView(transactions);
    }

    /**
     * Replaces both items and shown, so when the adapter is already attached it must be followed
     * by notifyDataSetChanged, as publishResults does. An empty list yields one placeholder row,
     * so getCount then returns 1 rather than 0.
     */
    public void setupListView(List<OnAppTransactions> data) {
        items = new ArrayList<ListItem>();
        shown = data;

        if (data.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(mContext), mContext.getResources().getString(R.string.logs_none)));
        }

        for(OnAppTransactions transaction : data) {
            LogsItem item = new LogsItem(transaction);
            items.add(item);
        }

    }

    @Override
    public int getCount () {
        return items.size();
    }

    @Override
    public Object getItem (int i) {
        // Returns the transaction itself rather than its row wrapper, looked up by the same
        // position in shown.
        return shown.get(i);
    }

    @Override
    public long getItemId (int i) {
        // The position doubles as the id, so ids shift whenever filtering changes which rows are
        // shown.
        return(i);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public Filter getFilter() {
        return mFilter;
    }
    private class LogsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // Null or empty text returns the complete list as it is.
            if(TextUtils.isEmpty(charSequence)) {
                filterResults.values = mTransactions;
            } else {
                List<OnAppTransactions> filtered = new ArrayList<OnAppTransactions>();
                // Both the search text and the compared fields are lower-cased, so matching
                // ignores case; "FAIL" matches a status containing "failed".
                String search = charSequence.toString().toLowerCase();

                for(OnAppTransactions transaction : mTransactions) {
                    OnAppTransactions.OnAppTransaction details = transaction.getTransaction();
                    // A transaction is kept when either its action or its status contains the text
                    // anywhere, not only at the start.
                    if(details.getAction().toLowerCase().contains(search) ||
                            details.getStatus().toLowerCase().contains(search)) {
                        filtered.add(transaction);
                    }
                }
                filterResults.values = filtered;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The unchecked cast holds because performFiltering only ever stores a
            // List<OnAppTransactions> in values.
            List<OnAppTransactions> data = (List<OnAppTransactions>)filterResults.values;
            setupListView(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        return items.get(position).getView(convertView);
    }

    /**
     * One transaction row, drawn with the logs_list_item layout.
     */
    private class LogsItem implements ListItem {
        private OnAppTransactions transaction;

        public LogsItem(OnAppTransactions transaction) {
            this.transaction = transaction;
        }

        public View getView(View convertView) {

            // The list view hands back recycled views of the same view type, so only a null view
            // needs inflating; every field below is set again either way.
            if(convertView == null) {
                convertView = View.inflate(mContext, R.layout.logs_list_item, null);
            }

            View colourView = convertView.findViewById(R.id.logs_colour);
            TextView nameItem = (TextView)convertView.findViewById(R.id.logs_title);
            TextView statusItem = (TextView)convertView.findViewById(R.id.logs_date);

            // The title is the readable action followed by the id, so an action "Startup" with id
            // 42 reads "Startup(#42)".
            nameItem.setText(transaction.getTransaction().getNiceAction() + "(#" + transaction.getTransaction().getId() + ")");

            // The quoted parts are literal text, so the date (day/month/year) and the 24-hour time
            // each come out wrapped in bold tags that Html.fromHtml renders below.
            DateFormat df = new SimpleDateFormat("'<b>'dd/MM/yyyy'</b> at <b>'HH:mm'</b>'");

            // One colour resource serves both the side bar tint and, through its string form, the
            // colour of the status text.
            int colorResource = getColorForLogStatusCode(transaction.getTransaction().getStatusCode());

            colourView.setBackgroundColor(mContext.getResources().getColor(colorResource));
            // substring(3) drops the hash and the two alpha digits of the colour string, which
            // keeps only the last six hex digits when the resource reads as #AARRGGBB; for example
            // "#ff00aa00" becomes "#00aa00" for the font tag.
            Spanned htmlStr = Html.fromHtml(String.format("<font color=\"%s\"><b>%s</b></font> | %s", "#" + mContext.getResources().getString(colorResource).substring(3), transaction.getTransaction().getNiceStatus(), df.format(transaction.getTransaction().getCreatedAt())));
            statusItem.setText(htmlStr);

            return convertView;

        }

        public int getViewType() {
            return 1;
        }

        public boolean isEnabled() {
            return true;
        }
    };

    /**
     * Maps a transaction status code to a colour resource; complete, failed, pending and running
     * have their own colour, and unknown and every other code share the unknown colour.
     */
    public static int getColorForLogStatusCode(int code) {
        switch (code) {
            case OnAppTransactions.TRANSACTION_COMPLETE:
                return R.color.logs_status_complete;
            case OnAppTransactions.TRANSACTION_FAILED:
                return R.color.logs_status_failed;
            case OnAppTransactions.TRANSACTION_PENDING:
                return R.color.logs_status_pending;
            case OnAppTransactions.TRANSACTION_RUNNING:
                return R.color.logs_status_running;
            default:
                return R.color.logs_status_unknown;
        }
    }
}
