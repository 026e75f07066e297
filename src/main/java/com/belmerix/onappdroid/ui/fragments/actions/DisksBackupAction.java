/*
 * Starts a backup of one virtual machine disk without asking for confirmation. executeAction shows
 * the loading dialog and runs a SafeAsyncTask. The task reads the active account id from the
 * "OnAppLogin" preferences, resolves the account, calls getUser, builds an OnAppService and
 * requests the backup for the machine and disk. Success hides the loading dialog and shows a
 * completion dialog. Failure goes through onActionFailed, which either reports an auth failure to
 * the application or shows an error dialog. Unlike the reboot actions, this one does not notify
 * the fragment of completion.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
import android.content.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class DisksBackupAction extends BaseAction {
    private SherlockFragment mFragment;
    private OnAppVMDisks.OnAppVMDisk mDisk;
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

    private SafeAsyncTask<Void> mBackupTask;

    public DisksBackupAction(SherlockFragment vmFragment, OnAppVMDisks.OnAppVMDisk disk, OnAppVirtualMachines.OnAppVirtualMachine machine) {
        super(vmFragment);

        mFragment = vmFragment;
        mDisk = disk;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        showLoadingDialog();

        mBackupTask = new OnAppVMDiskBackupTask();
        mBackupTask.execute();
    }

    public void onBackupCompleted() {
        hideLoadingDialog();

        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.vm_detailed_disk_backup);

        GenericDialog.showDialog(c,
                title, c.getResources().getString(R.string.vm_detailed_disk_backup_completed_detailed),
                c.getResources().getString(R.string.okay));
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // The cause, when present, is the one printed; for example, a wrapper around a network
        // exception prints the network exception's trace. The auth check below still receives the
        // outer exception.
        Throwable t = e.getCause() != null ? e.getCause() : e;
        t.printStackTrace();

        // On an auth error the application handles it and no error dialog is shown.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.vm_detailed_disk_backup_failed);

            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e),
                    c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVMDiskBackupTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();

            SharedPreferences settings = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // -1 is read when no active account id has been stored, and it is passed on as it is.
            int accountID = settings.getInt("activeAccountID", -1);

            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            // Called with the account before the service is built; its return value is not used.
            OnAppUserManager.getInstance(c).getUser(true, account);

            OnAppService service = OnAppRequester.provideService(c, account);
            // The disk id is sent as decimal text, so an id of 42 becomes "42", while the machine
            // identifier is passed unchanged.
            service.backupDisk(mMachine.getIdentifier(), String.format("%d", mDisk.getId()));

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Anything thrown while reporting the failure is swallowed, so it does not escape the
            // task's exception handler.
            try {
                onActionFailed(e);
            } catch (Exception ex) {
                // none
            }
        }

        @Override
        public void onSuccess(Void response) {
            // If showing the completion dialog throws, that exception is reported through
            // onActionFailed like a request failure.
            try {
                onBackupCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            mBackupTask = null;
        }
    }
}
