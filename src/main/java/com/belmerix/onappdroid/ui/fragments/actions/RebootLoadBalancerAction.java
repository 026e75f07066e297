/*
 * Reboots a load balancer after the user confirms it. confirmAction builds the dialog, and its
 * positive button calls doReboot. doReboot shows the loading dialog and starts a SafeAsyncTask.
 * The task resolves the active account from the "OnAppLogin" preferences, calls getUser, and asks
 * OnAppService to reboot the balancer using its inner load balancer's identifier. On success the
 * balancer is marked locked, a "reboot scheduled" dialog is shown and the fragment is notified as
 * an ActionNotifier. On failure an auth error is passed to the application; any other error is
 * shown in a dialog.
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class RebootLoadBalancerAction extends BaseAction {
    private SherlockFragment mFragment;
    private OnAppLoadBalancers.OnAppLoadBalancer mBalancer;

    /**
     * Set by doReboot and cleared in the task's onFinally.
     */
    private SafeAsyncTask<Void> mRebootTask;

    public RebootLoadBalancerAction(SherlockFragment fragment, OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        super(fragment);

        mFragment = fragment;
        mBalancer = balancer;
    }

    @Override
    public void executeAction() {
        confirmAction();
    }

    public void confirmAction() {
        Context c = mFragment.getSherlockActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.reboot_lb);
        // The balancer name is filled in by getString and shown as it stands.
        alert.setMessage(c.getResources().getString(R.string.reboot_lb_confirm, mBalancer.getName()));

        alert.setPositiveButton(R.string.reboot_lb_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                doReboot();
            }
        });

        // With a null listener the negative button just closes the dialog, and no request is made.
        alert.setNegativeButton(R.string.reboot_lb_no, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void doReboot() {
        showLoadingDialog();

        mRebootTask = new OnAppLoadBalancerRebootTask();
        mRebootTask.execute();
    }

    /**
     * Steps run in this order: hide the loading dialog, mark the balancer locked, show the dialog,
     * then notify the fragment. If the ActionNotifier cast throws, onSuccess hands that to
     * onActionFailed after the dialog has already appeared.
     */
    public void onRebootCompleted() {
        hideLoadingDialog();

        // The lock is set on the nested load balancer object, the same one whose identifier the
        // request used.
        mBalancer.getLoadBalancer().setLocked(true);

        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.reboot_lb_scheduled);

        GenericDialog.showDialog(c,
                title, c.getResources().getString(R.string.reboot_lb_completed_detailed),
                c.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prints the cause when there is one, else the exception itself; the checks below still
        // use the outer exception.
        Throwable t = e.getCause() != null ? e.getCause() : e;
        t.printStackTrace();

        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.reboot_lb_failed);

            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e),
                    c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppLoadBalancerRebootTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();

            SharedPreferences settings = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // Reads -1 when no active account id has been saved, and hands that value to
            // getSetActiveAccount unchanged.
            int accountID = settings.getInt("activeAccountID", -1);

            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(c).getUser(true, account);

            OnAppService service = OnAppRequester.provideService(c, account);
            // Any exception here, including one from the account lookup above, skips onSuccess and
            // goes to onException.
            service.rebootLoadBalancer(mBalancer.getLoadBalancer().getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Swallows anything thrown while reporting, so the failure handler itself cannot throw
            // out of the task.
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
