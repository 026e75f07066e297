package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

/**
 * An item that acts as a header for a list view.
 *
 */
public class HeaderItem implements ListItem {

    private String title;
    private LayoutInflater inflater;

    public HeaderItem(LayoutInflater inflater, String title) {
        this.inflater = inflater;
        this.title = title;
    }

    @Override
    public View getView(View convertView) {
        // Inflated with a null parent, so layout params from the XML root are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_heading, null);
        }

        TextView header = (TextView) convertView.findViewById(R.id.list_header);
        header.setText(title);

        return convertView;
    }

    @Override
    public int getViewType() {
        // Headers have view type 0 to themselves, so a recycled view always holds list_header.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // Headers are not clickable or selectable in the list.
        return false;
    }
}
