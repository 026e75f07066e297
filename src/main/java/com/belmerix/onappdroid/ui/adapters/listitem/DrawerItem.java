package com.belmerix.onappdroid.ui.adapters.listitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

/**
 * An item that acts as a button in the drawer list
 *
 */
public class DrawerItem implements ListItem {

    public Context mContext;
    public String mItemName;
    public Drawable mItemIcon;
    public OnDrawerItemClickListener listener;

    public DrawerItem(Context context, String itemName, Drawable itemIcon, OnDrawerItemClickListener listener) {
        mContext = context;
        mItemName = itemName;
        mItemIcon = itemIcon;
        this.listener = listener;
    }

    @Override
    public View getView(View convertView) {
        // A recycled view is rebound rather than reinflated; every field shown must be set on each
        // call so no stale data from another row remains.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.drawer_list_item, null);
        }

        ImageView drawerIcon = (ImageView) convertView.findViewById(R.id.drawer_icon);
        TextView drawerLabel = (TextView) convertView.findViewById(R.id.drawer_label);

        drawerIcon.setImageDrawable(mItemIcon);
        drawerLabel.setText(mItemName);

        return convertView;
    }

    @Override
    public int getViewType() {
        // Not HeaderItem's type 0, as the layouts differ, so a recycled header view never reaches
        // this method.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void onClick() {
        // Throws if the item was built with a null listener; there is no null check here.
        listener.onClick();
    }

    public String getItemName() {
        return mItemName;
    }

    public Drawable getItemIcon() {
        return mItemIcon;
    }

    /**
     * A listener object to tell when a particular drawer item has been clicked
     */
    public interface OnDrawerItemClickListener {
        void onClick();
    }
}
