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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

/**
 * Action that asks for confirmation, then shuts down one load balancer and reports the result to
 * the fragment.
 */
public class ShutdownLoadBalancerAction extends BaseAction
{
    /**
     * The connection to the activity(or fragment) that
     * is going to receive the callbacks and display accordingly.
     */
    private SherlockFragment mFragment;

    /**
     * The load balancer on which we want to perform
     * the action
     */
    private OnAppLoadBalancers.OnAppLoadBalancer mBalancer;

    /**
     * Instance of task responsible for performing the shutdown action
     */
    private SafeAsyncTask<Void> mShutdownTask;

    /**
     * The fragment must implement ActionNotifier, because onShutdownCompleted casts it to that
     * type.
     */
    public ShutdownLoadBalancerAction(SherlockFragment fragment, OnAppLoadBalancers.OnAppLoadBalancer balancer)
    {
        super(fragment);

        //Quietly obtain a reference to the
        //caller connection and save it.
        mFragment = fragment;

        //Get a reference of the load balancer on which the
        //action must be executed
        mBalancer = balancer;
    }

    @Override
    public void executeAction()
    {
        // Shutdown always needs confirmation; the request starts only from the positive button.
        confirmAction();
    }

    public void confirmAction()
    {
        //Create the dialog builder
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        //Configure the dialog with the according texts
        builder.setTitle(R.string.shutdown_lb);
        builder.setMessage(c.getResources().getString(R.string.shutdown_lb_confirm, mBalancer.getName()));
        builder.setPositiveButton(R.string.shutdown_lb_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                doShutdown();
            }
        });
        // A null listener means cancelling only dismisses the dialog.
        builder.setNegativeButton(R.string.shutdown_lb_no, null);

        //Create and display the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doShutdown()
    {
        // The loading dialog stays up until onShutdownCompleted or onActionFailed hides it.
        showLoadingDialog();

        //Setup the async task responsible for performing
        //the shutdown action and schedule its execution
        mShutdownTask = new OnAppLoadBalancerShutdownTask();
        mShutdownTask.execute();
    }

    /**
     * Runs on success; it locks the load balancer locally and then tells the user the shutdown has
     * been scheduled.
     */
    public void onShutdownCompleted()
    {
        //Stop the displaying of the loading
        //indicator since the action completed
        hideLoadingDialog();

        //Lock the load balancer
        mBalancer.getLoadBalancer().setLocked(true);

        //Show a dialog to notify the user that
        //the action performed was successful
        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.shutdown_lb_scheduled);

        //Display a dialog to notify completion
        GenericDialog.showDialog(c, title, c.getResources().getString(R.string.shutdown_lb_completed_detailed), c.getResources().getString(R.string.okay));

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

        // Auth errors are passed to the application and no failure dialog is shown.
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
            String title = c.getResources().getString(R.string.shutdown_lb_failed);

            //Display the error dialog
            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e), c.getResources().getString(R.string.okay));
        }
    }

    /**
     * Background task: resolves the active account, loads its user, then sends the shutdown
     * request.
     */
    private class OnAppLoadBalancerShutdownTask extends SafeAsyncTask<Void>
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
            userManager.getUser(true, currentAccount);

            //Get the shutdown service and instruct to
            //shutdown the current load balancer
            OnAppService service = OnAppRequester.provideService(c, currentAccount);
            // The identifier comes from the nested load balancer object, not the wrapper.
            service.shutdownLoadBalancer(mBalancer.getLoadBalancer().getIdentifier());

            //The task does not need to send any result,
            //the execution without failures means that the
            //shutdown request was accepted
            return null;
        }

        /**
         * Failures inside the failure handler are swallowed, so at worst no error dialog appears.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException
        {
            try
            {
                onActionFailed(e);
            }
            catch (Exception ignored)
            {
                //If something happens here the only thing that
                //will happen is that no other dialogs will be
                //shown
            }
        }

        /**
         * If success handling throws, it is reported as a failure so the loading dialog is still
         * hidden.
         */
        @Override
        public void onSuccess(Void aVoid)
        {
            try
            {
                //The task finished without exception
                //so the action succeeded
                onShutdownCompleted();
            }
            catch (Exception e)
            {
                onActionFailed(e);
            }
        }

        /**
         * Clears the task reference once the task ends, whatever the outcome.
         */
        @Override
        protected void onFinally() throws RuntimeException
        {
            //Clear out the reference to the task
            //since the execution has finished
            mShutdownTask = null;
        }
    }
}
