package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.models.OnAppTemplates;

import java.util.List;

/**
 * Spinner adapter over the templates, showing each by its label; getItem returns the template.
 */
public class TemplateSpinnerAdapter extends ArrayAdapter<OnAppTemplates> {

    public TemplateSpinnerAdapter(Context context, List<OnAppTemplates> templates) {
        // The closed spinner uses simple_spinner_item and the open list uses
        // simple_spinner_dropdown_item; showLabel relies on both being a single TextView.
        super(context, android.R.layout.simple_spinner_item, templates);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views come from ArrayAdapter, which reuses convertView, so the label must be set on
        // every bind, never only when a view is first made.
        return showLabel(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showLabel(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The framework layouts are a single TextView, which ArrayAdapter fills with toString; the
     * label replaces that.
     */
    private View showLabel(View view, int position) {
        ((TextView) view).setText(getItem(position).getImageTemplate().getLabel());
        return view;
    }
}
