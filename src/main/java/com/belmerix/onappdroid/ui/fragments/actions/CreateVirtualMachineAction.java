/*
 * Sends a prepared create-virtual-machine model to the server with no confirmation step.
 * executeAction shows the shared loading dialog and starts a task that resolves the active
 * account, builds the service and calls createVirtualMachine. Success only hides the loader and
 * notifies the fragment. Failure picks the most specific message it can get, preferring the first
 * entry of an error body returned by the server.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
import android.content.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class CreateVirtualMachineAction extends BaseAction {
    private SherlockFragment mFragment;
    private SafeAsyncTask<Void> mCreateTask;
    /**
     * The model is supplied by the caller and sent as given; this class does not check it.
     */
    private OnAppVMCreate mCreateModel;

    public CreateVirtualMachineAction(SherlockFragment vmFragment, OnAppVMCreate createModel) {
        super(vmFragment);
        mFragment = vmFragment;
        mCreateModel = createModel;
    }

    @Override
    public void executeAction() {
        showLoadingDialog();
        mCreateTask = new OnAppVirtualMachineCreateTask();
        mCreateTask.execute();
    }

    /**
     * Unlike the backup actions, this shows no message dialog; the fragment's ActionNotifier
     * callback handles what follows.
     */
    public void onCreateCompleted() {
        hideLoadingDialog();
        ((ActionNotifier) mFragment).onActionCompleted();
    }

    public void onActionFailed(Exception e) {
        hideLoadingDialog();
        Throwable cause;
        if(e.getCause() != null) {
            cause = e.getCause();
        } else {
            cause = e;
        }
        // The cause is only printed; the auth check and the message lookup take the original
        // exception.
        cause.printStackTrace();
        if(OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp)mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.create_vm_failed);
            String generic = c.getResources().getString(R.string.create_vm_generic_failure); 
            // error starts as the message from getErrorMessageWithGeneric and stays that way
            // unless the branch below replaces it.
            String error = OnAppLoginUtil.getErrorMessageWithGeneric(c, e, generic);
            if(OnAppLoginUtil.isTypeOfException(e, OnAppHTTPError.OnAppRetrofitErrorException.class)) {
                try {
                    // The retrofit error is e itself or its cause; any parse failure is caught
                    // below and leaves the generic message.
                    OnAppHTTPError.OnAppRetrofitErrorException ex = (OnAppHTTPError.OnAppRetrofitErrorException)(e instanceof OnAppHTTPError.OnAppRetrofitErrorException ? e : e.getCause());
                    OnAppErrors errors = (OnAppErrors) ex.getError().getBodyAs(OnAppErrors.class);
                    if(errors != null) {
                        // Only the first listed error is shown. An empty list makes get(0) throw,
                        // which the catch turns into keeping the earlier message.
                        error = String.format(c.getResources().getString(R.string.create_vm_generic_failure_return), errors.getErrors().get(0));
                    }
                } catch(Exception e2) {

                }
            }
            GenericDialog.showDialog(c, title, error, c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineCreateTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();
            SharedPreferences credentials = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // -1 is passed when no active account id is stored.
            int accountID = credentials.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(c).getUser(true, account);
            OnAppService service = OnAppRequester.provideService(c, account);
            service.createVirtualMachine(mCreateModel);
            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Exceptions raised while reporting are dropped so they stay inside the callback.
            try {
                onActionFailed(e);
            } catch(Exception e2) {}
        }

        @Override
        public void onSuccess(Void result) {
           // If onCreateCompleted throws, for example on the ActionNotifier cast, the failure
           // dialog is shown although the create request succeeded.
           try {
               onCreateCompleted();
           } catch(Exception e) {
            onActionFailed(e);
           }
        }
        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after either outcome, leaving mCreateTask null.
            mCreateTask = null;
        }
    }
}
