/*
 * Tests how the app starts and signs in. MainActivity routes to LoginActivity when no account is
 * stored and finishes itself, and to DrawerActivity once an account exists. Sign-in is driven
 * through the login form against the test server, and the tests wait for the request that runs off
 * the main thread. The last test changes the server's password under a stored account and expects
 * the drawer to send the user back to the login screen and clear the active account.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControlPanelServer;

/** Jobs 1, 2 and 16: start and route, sign in, and an expired login. */
public class SignInJobsTest extends AppTestBase {

    private LoginActivity launchToLogin() throws Exception {
        // With no account stored, the launcher starts the login screen and finishes itself.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity next = followStarted(main);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, next.getClass());
        return (LoginActivity) next;
    }

    private void type(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void launcherRoutesToSignInThenToTheStoredAccount() throws Exception {
        launchToLogin();

        // signIn stores an account, so a second launch goes straight to the drawer.
        signIn();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DrawerActivity.class, followStarted(main).getClass());
    }

    @Test
    public void signInWithTheCloudListReachesTheDashboard() throws Exception {
        final LoginActivity login = launchToLogin();
        // The login form is prefilled with the server address from the shipped cloud list.
        assertEquals("127.0.0.1:8089", ((EditText) login.findViewById(R.id.et_serveraddress)).getText().toString());
        type(login, ControlPanelServer.USERNAME, ControlPanelServer.PASSWORD);
        // performClick returns true only when a click listener ran.
        assertTrue(login.findViewById(R.id.b_signin).performClick());

        // The request runs off the main thread, so the test waits until the login screen has
        // started its next activity.
        waitFor("the drawer", () -> shadowOf(login).peekNextStartedActivity() != null);
        final DrawerActivity drawer = (DrawerActivity) followStarted(login);
        assertEquals(ControlPanelServer.USERNAME, OnAppAccountManager.getInstance(login).getActiveAccount().getUsername());
        final ListView list = (ListView) drawer.findViewById(R.id.progress_list_view);
        // The drawer's first screen lists the profile, which includes the user's email.
        waitFor("the profile", () -> rowWith(list, "admin@example.com") >= 0);
    }

    @Test
    public void wrongPasswordIsRefusedAndEmptyFieldsCannotSignIn() throws Exception {
        final LoginActivity login = launchToLogin();
        type(login, ControlPanelServer.USERNAME, "");
        // Sign-in stays disabled while the password is empty.
        assertFalse(login.findViewById(R.id.b_signin).isEnabled());

        type(login, ControlPanelServer.USERNAME, "wrong");
        assertTrue(login.findViewById(R.id.b_signin).isEnabled());
        login.findViewById(R.id.b_signin).performClick();
        waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.failed_login_wrong), shadowOf(dialog).getMessage().toString());
        // A refused sign-in stores no account.
        assertTrue(OnAppAccountManager.getInstance(login).getAccounts().isEmpty());
    }

    @Test
    public void expiredLoginSendsTheUserBackToSignIn() throws Exception {
        signIn();
        // Changing the password on the server makes the stored credentials fail on the drawer's
        // first request.
        server.setPassword("changed");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        waitFor("the sign-in screen", () -> {
            // The redirect is looked for on the application context, where the next started
            // activity is peeked.
            Intent next = shadowOf(context()).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(null, OnAppAccountManager.getInstance(drawer).getActiveAccount());
    }
}
