package com.belmerix.onappdroid.util;

import android.view.View;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /**
     * Makes the view GONE when gone is true, VISIBLE otherwise; a null view is ignored.
     */
    public static void setGone(View view, boolean gone) {
        if (view == null) {
            return;
        }
        // GONE frees the view's layout space, unlike INVISIBLE.
        view.setVisibility(gone ? View.GONE : View.VISIBLE);
    }
}
