/*
 * Gives each action a shared loading dialog and the two methods every action must supply:
 * executeAction to start it and onActionFailed to report errors.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.ui.fragments.ProgressDialogFragment;

public abstract class BaseAction {
    private SherlockFragment fragment;
    private ProgressDialogFragment dialogFragment;

    public BaseAction(SherlockFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each call makes a new ProgressDialogFragment tagged "dialog" and keeps only the latest
     * reference.
     */
    public void showLoadingDialog() {
        FragmentManager fm = fragment.getSherlockActivity().getSupportFragmentManager();
        dialogFragment = new ProgressDialogFragment();
        dialogFragment.show(fm, "dialog");
    }

    public void hideLoadingDialog() {
        // The null check makes repeated hides harmless, and clearing the field after dismiss keeps
        // a second call from dismissing again.
        if(dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    public abstract void executeAction();
    public abstract void onActionFailed(Exception e);

    public static interface ActionNotifier {
        /**
         * Called once the action has completed successfully.
         */
        public void onActionCompleted();
    }
}
