/*
 * Shows a single message row, such as an empty-list notice, in the nothing_list_item layout,
 * reusing a recycled view when one is passed in and only replacing its text.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

/**
 * A single list item designed to relay messages to the user
 *
 */
public class NoObjectsItem implements ListItem {

    private LayoutInflater inflater;
    private String message;

    public NoObjectsItem(LayoutInflater inflater, String message) {
        this.inflater = inflater;
        this.message = message;
    }

    @Override
    public View getView(View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nothing_list_item, null);
        }

        TextView messageView = (TextView) convertView.findViewById(R.id.nothing_message);
        messageView.setText(message);
        return convertView;
    }

    @Override
    public int getViewType() {
        // Type 2 belongs to this row alone among the items here, so a recycled view handed to
        // getView always holds nothing_message.
        return 2;
    }

    @Override
    public boolean isEnabled() {
        // Always false, so the message row is never treated as a clickable entry.
        return false;
    }
}
