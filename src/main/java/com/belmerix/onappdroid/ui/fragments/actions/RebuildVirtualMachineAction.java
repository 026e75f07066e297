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
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppVMRebuild;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

/**
 * Action that asks for confirmation, then sends a rebuild request for one virtual machine using
 * the chosen template, reporting back to the fragment.
 */
public class RebuildVirtualMachineAction extends BaseAction
{
    /**
     * The connection to the activity(or fragment) that
     * is going to receive the callbacks and display accordingly.
     */
    private SherlockFragment mFragment;

    /**
     * The virtual machine on which we want to perform
     * the action
     */
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

    /**
     * The template specified by the user for the rebuild
     */
    private OnAppTemplates.OnAppTemplate mTemplate;

    /**
     * Instance of task responsible for performing the rebuild action
     */
    private SafeAsyncTask<Void> mRebuildTask;

    /**
     * The fragment must implement ActionNotifier, because onRebuildCompleted casts it to that type
     * to report success.
     */
    public RebuildVirtualMachineAction(SherlockFragment vmFragment, OnAppVirtualMachines.OnAppVirtualMachine machine, OnAppTemplates.OnAppTemplate template)
    {
        super(vmFragment);

        //Quietly obtain a reference to the
        //caller connection and save it.
        mFragment = vmFragment;

        //Get a reference of the VM on which the
        //action must be executed
        mMachine = machine;

        // The template supplies only its id, which is read when the background task runs, not at
        // construction.
        mTemplate = template;
    }

    @Override
    public void executeAction()
    {
        // Rebuild always goes through the confirmation dialog first; nothing is sent until the
        // user presses the positive button.
        confirmAction();
    }

    public void confirmAction()
    {
        //Create the dialog builder
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        //Configure the dialog with the according texts
        builder.setTitle(R.string.rebuild_vm);
        // The machine label is inserted into the confirmation text so the user sees which machine
        // will be rebuilt.
        builder.setMessage(c.getResources().getString(R.string.rebuild_vm_confirm, mMachine.getLabel()));
        builder.setPositiveButton(R.string.rebuild_vm_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                doRebuild();
            }
        });
        // A null listener means the negative button just dismisses the dialog and no request is
        // made.
        builder.setNegativeButton(R.string.rebuild_vm_no, null);

        //Create and display the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doRebuild()
    {
        // The loading dialog is shown before the task starts, and onRebuildCompleted or
        // onActionFailed hides it again.
        showLoadingDialog();

        //Setup the async task responsible for performing
        //the rebuild action and schedule its execution
        mRebuildTask = new OnAppVirtualMachineRebuildTask();
        mRebuildTask.execute();
    }

    /**
     * Runs on success; unlike the shutdown and startup actions it shows no confirmation dialog and
     * only notifies the fragment.
     */
    public void onRebuildCompleted()
    {
        //Stop the displaying of the loading
        //indicator since the action completed
        hideLoadingDialog();

        //Lock the virtual machine
        mMachine.setLocked(true);

        //Notify the fragment/activity that it can
        //re-arrange based on the result of the action
        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e)
    {
        hideLoadingDialog();

        //Print the underlying cause of the failure
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();

        // Auth failures go to the application instead of showing a dialog, so the user only sees
        // the failed-authentication handling.
        if (OnAppLoginUtil.isAuthError(e))
        {
            //An authorization error occurred
            OnApp app = ((OnApp) mFragment.getSherlockActivity().getApplication());

            //Notify the application of the failed authentication
            app.failedAuthentication();
        }
        else
        {
            //Get the context to display the dialog and create one
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.rebuild_vm_failed);
            String generic = c.getResources().getString(R.string.rebuild_vm_generic_failure);
            // The generic rebuild text is the fallback whenever the server error cannot be parsed.
            String error = OnAppLoginUtil.getErrorMessageWithGeneric(c, e, generic);

            //Check if the error is an error from
            //the JSON return
            if(OnAppLoginUtil.isTypeOfException(e, OnAppHTTPError.OnAppRetrofitErrorException.class))
            {
                // Any failure here (no body, a body that is not an error list, an empty
                // error list) keeps the generic message.
                try
                {
                    // The retrofit exception is e itself or wrapped inside it.
                    OnAppHTTPError.OnAppRetrofitErrorException retrofitException = ((OnAppHTTPError.OnAppRetrofitErrorException) (e instanceof OnAppHTTPError.OnAppRetrofitErrorException ? e : e.getCause()));
                    OnAppErrors errors = (OnAppErrors) retrofitException.getError().getBodyAs(OnAppErrors.class);
                    if(errors != null)
                    {
                        // Only the first server error is shown; an empty list throws and is caught
                        // below, leaving the generic message.
                        error = String.format(c.getResources().getString(R.string.rebuild_vm_generic_failure_return), errors.getErrors().get(0));
                        System.out.println(error);
                    }
                }
                catch (Exception ignored)
                {
                    //If anything happens just disregard the exception
                    //Therefore the generic error will stay
                }
            }

            //Display the error dialog
            GenericDialog.showDialog(c, title, error, c.getResources().getString(R.string.okay));
        }
    }

    /**
     * Background task: resolves the active account, loads its user, then posts the rebuild
     * request.
     */
    private class OnAppVirtualMachineRebuildTask extends SafeAsyncTask<Void>
    {
        @Override
        public Void call() throws Exception
        {
            //Obtain the current context
            Context c = mFragment.getSherlockActivity();

            //Get the active account
            SharedPreferences preferences = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            OnAppAccountManager accountManager = OnAppAccountManager.getInstance(c);
            // -1 is the default when no active account id has been stored.
            int accountID = preferences.getInt("activeAccountID", -1);
            OnAppAccount currentAccount = accountManager.getSetActiveAccount(accountID);

            //Load the user for the active account
            OnAppUserManager userManager = OnAppUserManager.getInstance(c);
            // Passing true asks the user manager to load the user for this account before the
            // service call is made.
            userManager.getUser(true, currentAccount);

            OnAppVMRebuild rebuildData = new OnAppVMRebuild();
            rebuildData.getVirtualMachine().setTemplateId(mTemplate.getId());
            // Sets required startup to 1 in the rebuild request.
            rebuildData.getVirtualMachine().setRequiredStartup(1);

            //Get the rebuild service and instruct to
            //rebuild the current virtual machine
            OnAppService service = OnAppRequester.provideService(c, currentAccount);
            // A normal return means the request was accepted; any exception goes to onException.
            service.rebuildVirtualMachine(mMachine.getIdentifier(), rebuildData);

            //The task does not need to send any result,
            //the execution without failures means that the
            //rebuild request was accepted
            return null;
        }

        /**
         * Errors raised while reporting the failure are only logged, so they cannot escape the
         * callback.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException
        {
            try
            {
                onActionFailed(e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * If the success handling throws, the same failure path is used so the loading dialog is
         * still hidden.
         */
        @Override
        public void onSuccess(Void aVoid)
        {
            try
            {
                //The task finished without exception
                //so the action succeeded
                onRebuildCompleted();
            }
            catch (Exception e)
            {
                onActionFailed(e);
            }
        }

        /**
         * Clears the task reference after success or failure so the finished task is not kept.
         */
        @Override
        protected void onFinally() throws RuntimeException
        {
            //Clear out the reference to the task
            //since the execution has finished
            mRebuildTask = null;
        }
    }
}
