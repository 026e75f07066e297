package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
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
 * Action that starts one load balancer straight away, with no confirmation, and reports the result
 * to the fragment.
 */
public class StartupLoadBalancerAction extends BaseAction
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
     * Instance of task responsible for performing the startup action
     */
    private SafeAsyncTask<Void> mStartupTask;

    /**
     * The fragment must implement ActionNotifier, because onStartupCompleted casts it to that
     * type.
     */
    public StartupLoadBalancerAction(SherlockFragment fragment, OnAppLoadBalancers.OnAppLoadBalancer balancer)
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
        // Unlike shutdown, startup needs no confirmation and begins at once.
        doStartup();
    }

    public void doStartup()
    {
        // The loading dialog stays up until one of the completion paths hides it.
        showLoadingDialog();

        //Setup the async task responsible for performing
        //the startup action and schedule its execution
        mStartupTask = new OnAppLoadBalancerStartupTask();
        mStartupTask.execute();
    }

    /**
     * Runs on success; it locks the load balancer locally and then tells the user the startup has
     * been scheduled.
     */
    public void onStartupCompleted()
    {
        //Stop the displaying of the loading
        //indicator since the action completed
        hideLoadingDialog();

        //Lock the load balancer
        mBalancer.getLoadBalancer().setLocked(true);

        //Show a dialog to notify the user that
        //the action performed was successful
        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.startup_lb_scheduled);

        //Display a dialog to notify completion
        GenericDialog.showDialog(c, title, c.getResources().getString(R.string.startup_lb_completed_detailed), c.getResources().getString(R.string.okay));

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
            String title = c.getResources().getString(R.string.startup_lb_failed);

            //Display the error dialog
            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e), c.getResources().getString(R.string.okay));
        }
    }

    /**
     * Background task: resolves the active account, loads its user, then sends the startup
     * request.
     */
    private class OnAppLoadBalancerStartupTask extends SafeAsyncTask<Void>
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

            //Get the startup service and instruct to
            //start up the current load balancer
            OnAppService service = OnAppRequester.provideService(c, currentAccount);
            // The identifier comes from the nested load balancer object.
            service.startupLoadBalancer(mBalancer.getLoadBalancer().getIdentifier());

            //The task does not need to send any result,
            //the execution without failures means that the
            //startup request was accepted
            return null;
        }

        /**
         * Failures inside the failure handler are swallowed, so at worst no dialog appears.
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
         * If success handling throws, it is reported as a failure so the loading dialog is hidden.
         */
        @Override
        public void onSuccess(Void aVoid)
        {
            try
            {
                //The task finished without exception
                //so the action succeeded
                onStartupCompleted();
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
            mStartupTask = null;
        }
    }
}
