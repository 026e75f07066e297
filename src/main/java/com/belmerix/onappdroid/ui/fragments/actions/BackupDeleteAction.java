/*
 * Asks the user to confirm deleting one backup and then sends the delete request. confirmAction
 * shows a dialog that names the backup's creation time, and only its positive button calls
 * doDeleteBackup, which shows the shared loading dialog and starts a task. The task resolves the
 * active account from saved preferences, builds the service and calls deleteBackup with the backup
 * id. It then hands off to onBackupDeleteCompleted or onActionFailed.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

import java.text.SimpleDateFormat;

public class BackupDeleteAction extends BaseAction {
    private SherlockFragment mFragment;
    private SafeAsyncTask<Void> mBackupDeleteTask;
    private OnAppVMBackups.OnAppVMBackup mBackup;

    public BackupDeleteAction(SherlockFragment vmFragment, OnAppVMBackups.OnAppVMBackup backup) {
        super(vmFragment);
        mFragment = vmFragment;
        mBackup = backup;
    }

    @Override
    public void executeAction() {
        confirmAction();
    }

    public void confirmAction() {
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.vm_detailed_backup_delete);
        // The pattern prints day/month/four-digit year, then the literal word " at ", then 24-hour
        // hours and minutes; the quotes keep "at" from being read as pattern letters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm"); 
        // The formatted time goes to getString as a format argument for the confirmation string
        // resource.
        builder.setMessage(String.format(c.getResources().getString(R.string.vm_detailed_backup_delete_confirm, dateFormat.format(mBackup.getCreatedAt()))));
        builder.setPositiveButton(R.string.vm_detailed_backup_delete_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                doDeleteBackup();
            }
        });
        // Choosing no only closes the dialog; nothing is sent.
        builder.setNegativeButton(R.string.vm_detailed_backup_delete_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doDeleteBackup() {
        showLoadingDialog();
        mBackupDeleteTask = new OnAppBackupDeleteTask();
        mBackupDeleteTask.execute();
    }

    /**
     * Runs after a successful delete: hides the loader, shows the scheduled
     * message and notifies the fragment, which must implement ActionNotifier.
     */
    public void onBackupDeleteCompleted() {
        hideLoadingDialog();
        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.vm_detailed_backup_delete_scheduled);
        GenericDialog.showDialog(c, title, c.getResources().getString(R.string.vm_detailed_backup_delete_completed_detailed), c.getResources().getString(R.string.okay));
        ((ActionNotifier) mFragment).onActionCompleted();
    }

    /**
     * The loading dialog is hidden first so it does not stay up over the result. The cause is used
     * only for the stack trace. Auth errors are judged on the original exception and go to
     * failedAuthentication instead of the delete failure dialog.
     */
    public void onActionFailed(Exception e) {
        hideLoadingDialog();
        Throwable cause;
        if(e.getCause() != null) {
            cause = e.getCause();
        } else {
            cause = e;
        }
        cause.printStackTrace();
        if(OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp)mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.vm_detailed_backup_delete_failed);
            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e), c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppBackupDeleteTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();
            SharedPreferences credentials = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // When no active account id is saved, -1 is passed on.
            int accountID = credentials.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(c).getUser(true, account);
            OnAppService service = OnAppRequester.provideService(c, account);
            // The id goes out as its decimal string; for example, 7 becomes "7".
            service.deleteBackup(String.format("%d", mBackup.getId()));
            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Exceptions thrown while the failure is reported are swallowed so none escapes the
            // callback.
            try {
                onActionFailed(e);
            } catch(Exception e2) {}
        }

        @Override
        public void onSuccess(Void result) {
           // A throw during completion, such as the ActionNotifier cast failing, is reported
           // through onActionFailed even though the delete request had already succeeded.
           try {
               onBackupDeleteCompleted();
           } catch(Exception e) {
            onActionFailed(e);
           }
        }
        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after either outcome and drops the task reference.
            mBackupDeleteTask = null;
        }
    }
}
