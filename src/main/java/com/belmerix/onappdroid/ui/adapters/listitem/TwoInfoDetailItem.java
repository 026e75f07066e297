/*
 * Shows two labelled values side by side in one row of a detail list, each side holding an info
 * name and its value. The four strings are fixed at construction, and getView only writes them
 * into the vm_detailed_list_two_item layout, inflating it only when no recycled view is passed.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

/**
 * A list item containing four strings, two are info names on opposite sides
 * of the view and the other two are the data itself.
 *
 */
public class TwoInfoDetailItem implements ListItem {

    private LayoutInflater inflater;
    private String leftInfo;
    private String leftValue;
    private String rightInfo;
    private String rightValue;

    public TwoInfoDetailItem(LayoutInflater inflater, String leftInfo, String leftValue, String rightInfo, String rightValue) {
        this.inflater = inflater;
        this.leftInfo = leftInfo;
        this.leftValue = leftValue;
        this.rightInfo = rightInfo;
        this.rightValue = rightValue;
    }

    @Override
    public View getView(View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vm_detailed_list_two_item, null);
        }

        // All four lookups run on every bind, because a recycled row still shows the previous
        // item's text until it is overwritten below.
        TextView leftValueView = (TextView) convertView.findViewById(R.id.vm_two_value_left);
        TextView leftInfoView = (TextView) convertView.findViewById(R.id.vm_two_info_left);
        TextView rightValueView = (TextView) convertView.findViewById(R.id.vm_two_value_right);
        TextView rightInfoView = (TextView) convertView.findViewById(R.id.vm_two_info_right);

        leftValueView.setText(leftValue);
        leftInfoView.setText(leftInfo);
        rightValueView.setText(rightValue);
        rightInfoView.setText(rightInfo);
        return convertView;
    }

    @Override
    public int getViewType() {
        // Type 3 is used by no other item here, so a recycled view always has the four vm_two ids.
        return 3;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
