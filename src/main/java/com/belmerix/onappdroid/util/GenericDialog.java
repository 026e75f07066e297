package com.belmerix.onappdroid.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows simple message dialogs.
 */
public class GenericDialog {

    /**
     * Shows an alert with a title, a message and one button that closes it.
     */
    public static void showDialog(Context context, String title, String message, String button) {
        // The context must be one that can show a window, such as an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A button with no listener still dismisses the dialog when pressed.
        builder.setPositiveButton(button, null);
        builder.create().show();
    }
}
