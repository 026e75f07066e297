/*
 * Builds the account-picker list: a header row, one row per saved account, then an add-account
 * row, each a ListItem that inflates and binds its own view. The adapter keeps this row list apart
 * from the ArrayAdapter's own account list, and it answers count, view type, view and enabled
 * state from the row list. Clicks reach a row only through onClick(position, view), which the host
 * list must call. Each row then reports to the AccountsCallback given to setCallback. The rows are
 * built once in the constructor, so accounts added to the backing list later do not appear until a
 * new adapter is made.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

public class AccountsAdapter extends ArrayAdapter<OnAppAccount> {

    /**
     * Null until setCallback is called; every row checks it before use, so without it clicks and
     * deletes are silently dropped.
     */
    private AccountsCallback callback;
    private ArrayList<ListItem> items;

    /**
     * Rows that answer clicks. The header row does not implement this, which is why onClick skips
     * position 0.
     */
    private interface AccountsListItem extends ListItem {
        void onClick(View view);
    }

    private class AccountAddItem implements AccountsListItem {
        private LayoutInflater inflater;

        public AccountAddItem(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getView(View convertView) {
            // A recycled view is reused as is, since this row has no data to bind.
            return convertView == null ? inflater.inflate(R.layout.account_add_item, null) : convertView;
        }

        @Override
        public int getViewType() {
            // Type 2 keeps this row apart from account rows (type 1), so ListView never hands an
            // account layout to this row or the reverse.
            return 2;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        public void onClick(View view) {
            if (callback != null) {
                callback.onWantAddAccount();
            }
        }
    }

    private class AccountItem implements AccountsListItem {
        private LayoutInflater inflater;
        private OnAppAccount account;

        public AccountItem(LayoutInflater inflater, OnAppAccount account) {
            this.inflater = inflater;
            this.account = account;
        }

        /**
         * Sets a new listener on the more button on each bind, so a recycled view always acts on
         * this row's account and not the one it showed before.
         */
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_list_item, null);
            }

            TextView labelView = (TextView) convertView.findViewById(R.id.account_host);
            TextView descView = (TextView) convertView.findViewById(R.id.account_desc);
            final Button moreItem = (Button) convertView.findViewById(R.id.accounts_more);
            moreItem.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View view) {
            		// The dialog's items come from this list, so the index from the dialog click
            		// maps straight back to the matching action; only delete is offered.
            		final DialogActionList list = new DialogActionList();
            		list.addAction(new DialogAction(getContext().getResources().getString(R.string.accounts_delete), new DialogActionListener() {
						public void onClick() {
			                if (callback != null) {
			                    callback.onDeleteAccount(account);
			                }
			            }
            		}));
            		
            		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            		builder.setTitle(account.getUsername());
            		builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialogInterface, int i) {
            				list.onClick(i);
            			}
            		});
            		AlertDialog dialog = builder.create();
            		dialog.show();
            	}
            });
            
            labelView.setText(account.getUsername());
            // Custom builds show the server's configured name; others show the raw server address.
            if (OnAppConfig.isCustom()) {
                descView.setText(account.getServerDetails().getName());
            } else {
                descView.setText(account.getServerAddress());
            }

            return convertView;
        }

        public int getViewType() {
            return 1;
        }

        public boolean isEnabled() {
            return true;
        }

        public void onClick(View view) {
            if (callback != null) {
                callback.onSelectAccount(account);
            }
        }
    }

    /**
     * Example: two accounts give four rows, with the header at 0, the accounts at 1 and 2, and the
     * add row at 3. The res argument and objects go to ArrayAdapter, but the shown rows come from
     * items.
     */
    public AccountsAdapter(Context c, int res, List<OnAppAccount> objects) {
        super(c, res, objects);

        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(c), c.getResources().getString(R.string.accounts_title)));

        for (OnAppAccount acc : objects) {
            items.add(new AccountItem(LayoutInflater.from(c), acc));
        }

        items.add(new AccountAddItem(LayoutInflater.from(c)));
    }

    public void setCallback(AccountsCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Every type a row returns must stay below this count, as ListView requires.
        return 3;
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

    public void onClick(int position, View view) {
        // Position 0 is the header, which is not an AccountsListItem, so casting it would throw.
        // Example: with two accounts, position 3 calls onWantAddAccount.
        if (position > 0) {
            AccountsListItem item = (AccountsListItem) items.get(position);
            item.onClick(view);
        }
    }

    public interface AccountsCallback {
        public void onDeleteAccount(OnAppAccount account);
        public void onSelectAccount(OnAppAccount account);
        public void onWantAddAccount();
    }
}
