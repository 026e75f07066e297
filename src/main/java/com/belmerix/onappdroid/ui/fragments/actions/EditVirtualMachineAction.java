/*
 * Sends an edit of a virtual machine's settings after the user confirms it. The confirmation
 * dialog's positive button calls doEdit, which shows the loading dialog and runs a SafeAsyncTask.
 * That task resolves the active account, sets the cold-resize and migration flags to 1 on the edit
 * model, and sends the model for the machine. Success marks the machine locked locally and
 * notifies the fragment as an ActionNotifier. Failure either reports an auth error to the
 * application or shows a dialog. That dialog's text is, in order of preference, the first API
 * error from the response body, a message from OnAppLoginUtil, or the generic edit-failure text.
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
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class EditVirtualMachineAction extends BaseAction {
    private SherlockFragment mFragment;
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
    /**
     * The request body. The task changes two flags on it before sending, so the caller's object is
     * modified.
     */
    private OnAppVMEdit mEditModel;

    private SafeAsyncTask<Void> mEditTask;

    public EditVirtualMachineAction(SherlockFragment vmFragment, OnAppVirtualMachines.OnAppVirtualMachine machine, OnAppVMEdit editModel) {
        super(vmFragment);

        mFragment = vmFragment;
        mMachine = machine;
        mEditModel = editModel;
    }

    @Override
    public void executeAction() {
        confirmAction();
    }

    public void confirmAction() {
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.edit_vm);
        alert.setMessage(c.getResources().getString(R.string.edit_vm_confirm, mMachine.getLabel()));

        alert.setPositiveButton(R.string.edit_vm_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                doEdit();
            }
        });

        alert.setNegativeButton(R.string.edit_vm_no, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void doEdit() {
        showLoadingDialog();

        mEditTask = new OnAppVirtualMachineEditTask();
        mEditTask.execute();
    }

    public void onEditCompleted() {
        hideLoadingDialog();

        // Marks the machine locked locally as soon as the edit is accepted, before the fragment is
        // told the action completed.
        mMachine.setLocked(true);

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        Throwable t = e.getCause() != null ? e.getCause() : e;
        t.printStackTrace();

        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();

            String title = c.getResources().getString(R.string.edit_vm_failed);
            String genericMessage = c.getResources().getString(R.string.edit_vm_generic_failure);

            // Starting message, kept when the error body below cannot be read or holds no errors.
            String exceptionError = OnAppLoginUtil.getErrorMessageWithGeneric(c, e, genericMessage);

            if (OnAppLoginUtil.isTypeOfException(e, OnAppHTTPError.OnAppRetrofitErrorException.class)) {
                // The exception is used directly when it is of the Retrofit error type; otherwise
                // its cause is cast. A cause of another type throws here, and the catch keeps the
                // earlier text.
                try {
                    // check for API errors
                    OnAppHTTPError.OnAppRetrofitErrorException onAppRetrofitException = (OnAppHTTPError.OnAppRetrofitErrorException) (e instanceof OnAppHTTPError.OnAppRetrofitErrorException ? e : e.getCause());
                    // A body that does not parse as an error list throws, and the catch keeps the
                    // generic text.
                    OnAppErrors errors = (OnAppErrors) onAppRetrofitException.getError().getBodyAs(OnAppErrors.class);

                    // Only the first error in the list is formatted into the message; for example,
                    // with three errors the other two are not shown. An empty list throws on
                    // get(0), and exceptionError stays unchanged.
                    if (errors != null) {
                        exceptionError = String.format(c.getResources().getString(R.string.edit_vm_generic_failure_return),
                                errors.getErrors().get(0));
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }

            GenericDialog.showDialog(c, title, exceptionError, c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineEditTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();

            SharedPreferences settings = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            int accountID = settings.getInt("activeAccountID", -1);

            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            // Runs with the resolved account before the service is built; the user it returns is
            // not kept.
            OnAppUserManager.getInstance(c).getUser(true, account);

            // Both flags are set to 1 on every attempt, replacing whatever the model held, before
            // the request is sent.
            mEditModel.getVirtualMachine().setAllowColdResize(1);
            mEditModel.getVirtualMachine().setAllowMigration(1);

            OnAppService service = OnAppRequester.provideService(c, account);
            service.editVirtualMachine(mMachine.getIdentifier(), mEditModel);

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Exceptions thrown while reporting the failure are dropped here, so none leave the
            // handler.
            try {
                onActionFailed(e);
            } catch (Exception ex) {
                // none
            }
        }

        @Override
        public void onSuccess(Void response) {
            // A throw from onEditCompleted, such as a failed ActionNotifier cast, is reported as
            // an edit failure.
            try {
                onEditCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
        }

        /**
         * Clears the task reference once the task has ended, whether it succeeded or failed.
         */
        @Override
        protected void onFinally() throws RuntimeException {
            mEditTask = null;
        }
    }
}
