/*
 * Contract for one row in a mixed list: its view, layout type and clickability.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.View;

public interface ListItem {

    View getView(View convertView);

    int getViewType();

    boolean isEnabled();
}
