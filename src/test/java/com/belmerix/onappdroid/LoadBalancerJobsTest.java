/*
 * Drives the load balancer screens through Robolectric. Before each test the setup signs in, opens
 * the load balancer entry from the navigation drawer and waits for the list to fill. The helpers
 * open a row's more dialog, pick and confirm an action, wait for the scheduled acknowledgement,
 * and reload the list through its menu. The helpers share the drawer, fragment, list and account
 * fields that the setup fills. Server state is checked by calling the service directly with the
 * signed-in account, so each screen assertion can be matched against what the server holds.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.widget.SearchView;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoadBalancersDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Job 13: the load balancer list, its search, the detail screen and the power actions. */
public class LoadBalancerJobsTest extends AppTestBase {

    /**
     * Filled by openLoadBalancers before each test; the helpers read list and fragment, and
     * bootedOnServer reads account.
     */
    private DrawerActivity drawer;
    private SherlockFragment fragment;
    private ListView list;
    private OnAppAccount account;

    @Before
    public void openLoadBalancers() throws Exception {
        account = signIn();
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView items = (ListView) drawer.findViewById(R.id.left_drawer);
        clickRow(items, rowWith(items, context().getString(R.string.load_balancers_list_title)));
        settle();
        fragment = (SherlockFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        list = (ListView) drawer.findViewById(R.id.progress_list_view);
        // Three rows: the list's title row, as the first test asserts, followed by the two
        // balancers the server holds.
        waitFor("the load balancers", () -> rows(list).size() == 3);
    }

    /** The dialog the row's more button opens: the actions, or a message while the balancer is locked. */
    private AlertDialog more(String name) {
        // getView builds a fresh row for that position instead of finding an on-screen child, so
        // the more button can be clicked whether or not the row has been laid out.
        list.getAdapter().getView(rowWith(list, name), null, list).findViewById(R.id.virtual_machine_more).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> offered(AlertDialog actions) {
        return rows(actions.getListView());
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Picks the action, confirms it when asked (the confirmation bears its name), and waits for the scheduled message. */
    private void run(String name, int action, int scheduled) throws Exception {
        String label = context().getString(action);
        AlertDialog actions = more(name);
        // The action is found by its shown label, so the test does not depend on the order in
        // which actions are offered.
        shadowOf(actions).clickOnItem(offered(actions).indexOf(label));
        // Only some actions ask first; a confirmation is recognised by its title equalling the
        // action's label, and otherwise the latest dialog is left alone.
        if (title(ShadowAlertDialog.getLatestAlertDialog()).equals(label)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        String done = context().getString(scheduled);
        // The request is answered off the main thread, so the test polls until the acknowledgement
        // is the newest dialog.
        waitFor(done, () -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(done));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, such as the dismissal, before the caller inspects the
        // list again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void reload() throws Exception {
        // The current adapter is remembered because a reload is detected by a new adapter object
        // being set, not by changed row text, which may stay the same.
        Object shown = list.getAdapter();
        menuItem(fragment, R.string.reload).invoke();
        waitFor("the reloaded list", () -> list.getAdapter() != shown);
    }

    private boolean bootedOnServer(String name) {
        for (OnAppLoadBalancers lb : OnAppRequester.provideService(context(), account).getLoadBalancers()) {
            if (lb.getLoadBalancingCluster().getName().equals(name)) {
                return lb.getLoadBalancingCluster().getLoadBalancer().isBooted();
            }
        }
        // Reached only when no balancer's cluster carries that name, so a missing balancer fails
        // with its name rather than passing.
        throw new AssertionError("no load balancer " + name);
    }

    @Test
    public void searchThenTapOpensTheShownBalancersDetail() throws Exception {
        // Each balancer row joins its name, type and the More button text with " | ", as rows
        // renders them.
        assertEquals(Arrays.asList(context().getString(R.string.load_balancers_list_title),
                "Web frontends | cluster | More", "API autoscale | autoscale | More"), rows(list));

        // The search item is found by its own title (it once bore the VM search's).
        SearchView search = (SearchView) menuItem(fragment, R.string.load_balancers_search).getActionView();
        search.setQuery("autoscale", false);
        // Two rows remain, the title and the one balancer whose text contains the query.
        waitFor("the filtered list", () -> rows(list).size() == 2);
        assertEquals("API autoscale | autoscale | More", rows(list).get(1));
        // Index 1 is the first balancer after the title row, here the filtered one.
        clickRow(list, 1);

        // followStarted starts the activity the drawer launched, so the detail is the screen a
        // real tap would open.
        Activity detail = followStarted(drawer);
        assertEquals(LoadBalancersDetailActivity.class, detail.getClass());
        ListView shown = (ListView) detail.findViewById(R.id.progress_list_view);
        List<String> rows = rows(shown);
        // The detail repeats the balancer's row, followed by rows for its resources and its
        // network.
        assertEquals("API autoscale | autoscale | More", rows.get(1));
        assertTrue(rows.toString(), rows.contains("512 MB | " + context().getString(R.string.vm_detailed_info_ram)
                + " | 5 GB | " + context().getString(R.string.vm_detailed_info_disk)));
        assertTrue(rows.toString(), rows.contains("198.51.100.14 | "
                + context().getString(R.string.vm_detailed_address_gateway) + ": 198.51.100.1"));
    }

    @Test
    public void detailSurvivesARestoreAndRecyclesRowsOfItsOwnKind() throws Exception {
        clickRow(list, rowWith(list, "Web frontends"));
        Activity detail = followStarted(drawer);
        List<String> rows = rows((ListView) detail.findViewById(R.id.progress_list_view));
        // The detail is recreated from its saved state, and its rows must match the ones shown
        // before.
        ListView restored = (ListView) restored(detail).findViewById(R.id.progress_list_view);
        assertEquals(rows, rows(restored));
        assertRowsRecycle(restored);
    }

    @Test
    public void rebootEndingDuringAReloadIsReportedScheduled() throws Exception {
        AlertDialog actions = more("Web frontends");
        shadowOf(actions).clickOnItem(offered(actions).indexOf(context().getString(R.string.reboot_lb)));
        // The stand-in holds the reboot's answer until the confirmation has been handled.
        synchronized (server) {
            // Holding the server's monitor keeps the reboot's answer back while the click and the
            // main looper's queued tasks run.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the reboot's outcome waits on the main thread, the list reloads before it is handled.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        // The reload starts while that answer is still queued; the assertion checks that the
        // scheduled dialog still ends up on top.
        reload();
        assertEquals(context().getString(R.string.reboot_lb_scheduled), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void powerActionsFollowTheBalancersState() throws Exception {
        String web = "Web frontends";
        // A booted balancer offers reboot and shutdown, in that order.
        assertEquals(Arrays.asList(context().getString(R.string.reboot_lb), context().getString(R.string.shutdown_lb)),
                offered(more(web)));
        run(web, R.string.shutdown_lb, R.string.shutdown_lb_scheduled);
        // Before any reload the row is locked, so its more button shows a message instead of
        // actions.
        assertEquals(context().getString(R.string.locked_lb), shadowOf(more(web)).getMessage().toString());
        // The server already reports the balancer as shut down.
        assertTrue(!bootedOnServer(web));

        reload();
        // After the reload, a balancer that is not booted offers start-up alone.
        assertEquals(Arrays.asList(context().getString(R.string.startup_lb)), offered(more(web)));
        run(web, R.string.startup_lb, R.string.startup_lb_scheduled);
        assertTrue(bootedOnServer(web));

        reload();
        run(web, R.string.reboot_lb, R.string.reboot_lb_scheduled);
        reload();
        // A reboot leaves the balancer booted, so both power actions are offered again.
        assertEquals(2, offered(more(web)).size());
        assertTrue(bootedOnServer(web));
    }
}
