/*
 * Drives the drawer screens against the control panel server that AppTestBase starts for each
 * test. open builds a DrawerActivity, clicks a drawer row by its text, and returns the list shown
 * in the opened screen. The tests check the dashboard rows, deleting, adding and switching
 * accounts, the About dialog with its credits, and the drawer filtering its items by the user's
 * permissions. Activities that the drawer starts are checked through followStarted.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Jobs 3, 4 and 15: accounts, the dashboard and About, all reached from the drawer. */
public class DrawerJobsTest extends AppTestBase {

    /**
     * Set by open, so that tests can read the activities it started and look up its account
     * manager.
     */
    private DrawerActivity drawer;

    /**
     * settle after the click lets the chosen screen load before its progress_list_view is looked
     * up. That list belongs to the screen just opened, not to the drawer.
     */
    private ListView open(String item) throws Exception {
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView items = (ListView) drawer.findViewById(R.id.left_drawer);
        int position = rowWith(items, item);
        assertTrue(item + " is in the drawer", position >= 0);
        clickRow(items, position);
        settle();
        return (ListView) drawer.findViewById(R.id.progress_list_view);
    }

    @Test
    public void dashboardShowsProfileAndUsageDonuts() throws Exception {
        signIn();
        final ListView list = (ListView) Robolectric.buildActivity(DrawerActivity.class).setup().get()
                .findViewById(R.id.progress_list_view);
        // Seven rows means the profile and usage requests have both come back: a heading, the
        // profile, a second heading and four usage rows.
        waitFor("the dashboard", () -> rows(list).size() == 7);
        assertEquals(Arrays.asList(context().getString(R.string.dashboard_logged_in),
                "Ada Admin | admin@example.com | Local OnApp cloud",
                context().getString(R.string.dashboard_list_title),
                context().getString(R.string.dashboard_cpu) + " | 7 cores used, 16 cores total",
                context().getString(R.string.dashboard_memory) + " | 6.5 GB used, 32 GB total",
                context().getString(R.string.dashboard_storage) + " | 136 GB used, 500 GB total",
                context().getString(R.string.dashboard_io) + " | 11.0k written, 16.1k read"), rows(list));

        // The profile row loads its avatar through the one image loader, binding after binding.
        int loaders = threadsNamed("Picasso-Dispatcher");
        // Binding every row again must not start another Picasso dispatcher thread, which shows
        // that the avatar reuses one image loader rather than building a new one per binding.
        rows(list);
        assertEquals(loaders, threadsNamed("Picasso-Dispatcher"));
    }

    private static int threadsNamed(String name) {
        int count = 0;
        // getAllStackTraces returns one key for each live thread, so this counts the running
        // threads that carry that name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals(name) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void accountsAreListedDeletedAddedAndSwitched() throws Exception {
        // Stores two accounts on the same server, with admin stored last so that signIn's account
        // is the one returned for the later switch.
        OnAppAccount other = storeAccount("operator", "pw");
        OnAppAccount admin = signIn();
        final ListView list = open(context().getString(R.string.accounts_title));
        // Requiring positions above 0 waits until both accounts appear as rows after the first row
        // of the list.
        waitFor("the accounts", () -> rowWith(list, "operator") > 0 && rowWith(list, "admin") > 0);

        // Delete "operator" through its more button, the action list and the confirmation.
        list.getAdapter().getView(rowWith(list, "operator"), null, list).findViewById(R.id.accounts_more).performClick();
        // The first entry of the action list is the one that asks for deletion; it opens the
        // confirmation dialog read on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.accounts_delete_confirm, "operator", other.getServerAddress()),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> rowWith(list, "operator") < 0 && rowWith(list, "admin") > 0);
        // After confirming, the manager holds only admin, not just a list that has dropped a row.
        assertEquals(1, OnAppAccountManager.getInstance(drawer).getAccounts().size());

        // The last row adds an account: the sign-in screen opens.
        clickRow(list, list.getAdapter().getCount() - 1);
        // The last row is the add entry, and it must start LoginActivity.
        assertEquals(LoginActivity.class, followStarted(drawer).getClass());

        // Tapping an account makes it the active one and opens its drawer.
        clickRow(list, rowWith(list, "admin"));
        assertEquals(DrawerActivity.class, followStarted(drawer).getClass());
        // Switching must show up in both places that hold the active account: the manager and the
        // "OnAppLogin" preferences that a new activity reads, with -1 as the default if nothing
        // was saved.
        assertEquals(admin.getAccountID(), OnAppAccountManager.getInstance(drawer).getActiveAccount().getAccountID());
        assertEquals(admin.getAccountID(), drawer.getSharedPreferences("OnAppLogin", 0).getInt("activeAccountID", -1));
    }

    @Test
    public void aboutShowsVersionAndCredits() throws Exception {
        signIn();
        open(context().getString(R.string.settings_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = about.getListView();
        // The About dialog is a list, and its second row shows the version label followed by 1.0.
        assertEquals(context().getString(R.string.settings_version) + ": 1.0", rows(rows).get(1));

        // Clicking the third row must open a separate credits dialog rather than changing the
        // About dialog in place.
        shadowOf(about).clickOnItem(2);
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(about == credits);
        assertEquals(context().getString(R.string.settings_credits_text), shadowOf(credits).getMessage().toString());
    }

    @Test
    public void drawerHidesWhatTheUserMayNotSeeAndKeepsTheScreen() throws Exception {
        signIn();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The user parsed here has a single permission, "transactions", so any drawer item that
        // needs another permission must disappear.
        drawer.setUser(OnAppRequester.getGSONInstance().fromJson("{\"user\":{\"id\":3,\"roles\":[{\"role\":"
                + "{\"permissions\":[{\"permission\":{\"identifier\":\"transactions\"}}]}}]}}", OnAppProfile.class).getUser());
        // Only the dashboard, logs, accounts and About entries remain for this user.
        assertEquals(Arrays.asList(context().getString(R.string.dashboard_list_title), context().getString(R.string.logs_list_title),
                context().getString(R.string.accounts_title), context().getString(R.string.settings_about)),
                rows((ListView) drawer.findViewById(R.id.left_drawer)));
        // The same fragment instance must stay in the content frame, so updating the user rebuilds
        // the drawer without replacing the screen being shown.
        assertSame(shown, drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}
