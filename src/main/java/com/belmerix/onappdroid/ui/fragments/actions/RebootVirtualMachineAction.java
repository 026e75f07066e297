/*
 * Reboots a virtual machine after the user confirms it in a dialog showing the machine's label.
 * The positive button calls doReboot, which shows the loading dialog and runs a SafeAsyncTask. The
 * task reads the active account id from the "OnAppLogin" preferences, resolves the account, calls
 * getUser, and sends the reboot request with the machine identifier. Success hides the loading
 * dialog, marks the machine locked, shows a "reboot scheduled" dialog and notifies the fragment as
 * an ActionNotifier. Failure goes either to the application's failedAuthentication or to an error
 * dialog.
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
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class RebootVirtualMachineAction extends BaseAction {
    private SherlockFragment mFragment;
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

    /**
     * Reference to the running reboot task; it is null before doReboot and after onFinally.
     */
    private SafeAsyncTask<Void> mRebootTask;

    public RebootVirtualMachineAction(SherlockFragment vmFragment, OnAppVirtualMachines.OnAppVirtualMachine machine) {
        super(vmFragment);

        mFragment = vmFragment;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        confirmAction();
    }

    public void confirmAction() {
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.reboot_vm);
        // The label is filled in by getString and shown as it stands.
        alert.setMessage(c.getResources().getString(R.string.reboot_confirm, mMachine.getLabel()));

        alert.setPositiveButton(R.string.reboot_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                doReboot();
            }
        });

        // Cancel has no listener, so it closes the dialog without calling doReboot.
        alert.setNegativeButton(R.string.reboot_no, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void doReboot() {
        showLoadingDialog();

        mRebootTask = new OnAppVirtualMachineRebootTask();
        mRebootTask.execute();
    }

    /**
     * The fragment is notified last, after the dialog. A fragment that is not an ActionNotifier
     * makes the cast throw, and onSuccess reports that through onActionFailed.
     */
    public void onRebootCompleted() {
        hideLoadingDialog();

        // The machine is marked locked on the local object only after the server has accepted the
        // request.
        mMachine.setLocked(true);

        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.reboot_scheduled);

        GenericDialog.showDialog(c,
                title, c.getResources().getString(R.string.reboot_completed_detailed),
                c.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prints the cause if one exists, otherwise e; for example, a wrapped I/O error prints the
        // I/O error's trace.
        Throwable t = e.getCause() != null ? e.getCause() : e;
        t.printStackTrace();

        // Auth errors skip the dialog and leave handling to the application object.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.reboot_failed);

            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e),
                    c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineRebootTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();

            SharedPreferences settings = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // -1 is read when no id was saved, and it is passed to getSetActiveAccount unchanged.
            int accountID = settings.getInt("activeAccountID", -1);

            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            // Runs before the service is built; the user it returns is not kept.
            OnAppUserManager.getInstance(c).getUser(true, account);

            OnAppService service = OnAppRequester.provideService(c, account);
            service.rebootVirtualMachine(mMachine.getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Errors thrown while reporting the failure are caught and dropped here.
            try {
                onActionFailed(e);
            } catch (Exception ex) {
                // none
            }
        }

        @Override
        public void onSuccess(Void response) {
            try {
                onRebootCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            mRebootTask = null;
        }
    }
}
