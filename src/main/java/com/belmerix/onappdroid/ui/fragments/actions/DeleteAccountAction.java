/*
 * Deletes a stored account after the user confirms it in a dialog. executeAction opens the
 * confirmation dialog, and its positive button calls doDelete. doDelete shows the loading dialog
 * and starts a SafeAsyncTask whose call removes the account through OnAppAccountManager and then
 * invalidates the CacheManager cache. On success the loading dialog is hidden and the fragment,
 * which must implement BaseAction.ActionNotifier, is told the action completed. The task reference
 * is cleared when the task finishes.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class DeleteAccountAction extends BaseAction {
    private SherlockFragment mFragment;
    private OnAppAccount mAccount;
    /**
     * Holds the running delete task; doDelete sets it and the task's onFinally resets it to null.
     */
    private SafeAsyncTask<OnAppAccount> mAccountDeleteTask;

    public DeleteAccountAction(SherlockFragment fragment, OnAppAccount account) {
        super(fragment);
        mFragment = fragment;
        mAccount = account;
    }

    @Override
    public void executeAction() {
        confirmAction();
    }

    /**
     * Empty in this class, so failures passed here from the task produce no message and no dialog
     * change.
     */
    @Override
    public void onActionFailed(Exception e) {
        // none used
    }

    public void confirmAction() {
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.accounts_delete);
        // The username and server address are filled into the resource string by getString itself.
        alert.setMessage(c.getResources().getString(R.string.accounts_delete_confirm, mAccount.getUsername(), mAccount.getServerAddress()));

        alert.setPositiveButton(R.string.accounts_delete_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                doDelete();
            }
        });

        // A null listener means the negative button only closes the dialog, so nothing is deleted.
        alert.setNegativeButton(R.string.accounts_delete_no, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void doDelete() {
        showLoadingDialog();

        mAccountDeleteTask = new OnAppAccountDeleteTask();
        mAccountDeleteTask.execute();
    }

    /**
     * Called from the task's onSuccess. The cast throws if the fragment does not implement
     * ActionNotifier, and onSuccess then passes that exception to onActionFailed.
     */
    public void onAccountDeleted() {
        hideLoadingDialog();
        ((BaseAction.ActionNotifier) mFragment).onActionCompleted();
    }

    private class OnAppAccountDeleteTask extends SafeAsyncTask<OnAppAccount> {

        @Override
        public OnAppAccount call() throws Exception {
            Context context = mFragment.getSherlockActivity();

            // use the account manager to delete the account
            OnAppAccountManager manager = OnAppAccountManager.getInstance(context);
            // The cache is invalidated only after the account is removed. If deleteAccount throws,
            // the cache is left untouched and the exception goes to onException.
            manager.deleteAccount(mAccount);
            CacheManager.getInstance(context).invalidateCache();

            return mAccount;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            onActionFailed(e);
        }

        @Override
        public void onSuccess(OnAppAccount account) {
            try {
                onAccountDeleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            mAccountDeleteTask = null;
        }
    }

}
