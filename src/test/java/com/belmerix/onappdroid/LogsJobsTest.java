/*
 * Tests the logs screens. One test signs in, opens the logs from the drawer, filters with the
 * search view, taps the remaining log and checks the HTML that the detail screen loads into its
 * web view. The other test builds transactions from JSON with the app's own Gson setup and feeds
 * them to LogsAdapter. It then checks that each status colours both the row's side bar and its
 * text.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.widget.SearchView;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LogsDetailActivity;
import com.belmerix.onappdroid.ui.adapters.LogsAdapter;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Job 14: the logs list, its search and a log's detail; and the status colours of the rows. */
public class LogsJobsTest extends AppTestBase {

    @Test
    public void searchThenTapOpensTheShownLog() throws Exception {
        signIn();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView items = (ListView) drawer.findViewById(R.id.left_drawer);
        clickRow(items, rowWith(items, context().getString(R.string.logs_list_title)));
        settle();
        final ListView list = (ListView) drawer.findViewById(R.id.progress_list_view);
        // Eleven rows: the title row and ten logs.
        waitFor("the logs", () -> rows(list).size() == 11);
        assertTrue(rows(list).get(1), rows(list).get(1).startsWith("Build Load Balancer (#10) | Complete | "));

        SherlockFragment logs = (SherlockFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SearchView) menuItem(logs, R.string.logs_search).getActionView()).setQuery("FAIL", false);
        waitFor("the filtered logs", () -> rows(list).size() == 2);
        assertTrue(rows(list).get(1), rows(list).get(1).startsWith("Resize Virtual Machine (#8) | Failed | "));
        clickRow(list, 1);

        Activity detail = followStarted(drawer);
        assertEquals(LogsDetailActivity.class, detail.getClass());
        // The detail's content view holds a single web view, and the shadow records the HTML that
        // was last loaded into it.
        WebView page = (WebView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<strong>" + context().getString(R.string.logs_detailed_action)
                + ":</strong> Resize Virtual Machine (#8)"));
        assertTrue(html, html.contains("<strong>" + context().getString(R.string.logs_detailed_status)
                + ":</strong> <b>Failed</b>"));
        assertTrue(html, html.contains("Not enough free memory on the hypervisor"));
    }

    @Test
    public void eachStatusColoursItsBarAndText() {
        // Statuses and colours are paired by index; "cancelled" has no colour of its own and is
        // expected to get the unknown colour.
        String[] statuses = {"complete", "failed", "pending", "running", "cancelled"};
        int[] colours = {R.color.logs_status_complete, R.color.logs_status_failed, R.color.logs_status_pending,
                R.color.logs_status_running, R.color.logs_status_unknown};
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < statuses.length; i++) {
            // Builds a JSON array of five transactions with ids 1 to 5 that differ only in status,
            // with a comma before every element but the first.
            json.append(i == 0 ? "" : ",").append("{\"transaction\":{\"id\":\"").append(i + 1)
                    .append("\",\"action\":\"startup_virtual_machine\",\"status\":\"").append(statuses[i])
                    .append("\",\"created_at\":\"2026-01-02T03:04:05+0000\"}}");
        }
        // The app's own Gson instance is used so field and date parsing match the running app; the
        // anonymous TypeToken captures the generic list type.
        List<OnAppTransactions> transactions = OnAppRequester.getGSONInstance()
                .fromJson(json + "]", new TypeToken<List<OnAppTransactions>>() { }.getType());
        LogsAdapter adapter = new LogsAdapter(context(), transactions);

        for (int i = 0; i < statuses.length; i++) {
            int colour = context().getResources().getColor(colours[i]);
            // A null convertView makes the adapter build a fresh row for each status, so no colour
            // can carry over from a recycled row.
            View row = adapter.getView(i, null, null);
            assertEquals(statuses[i], colour, ((ColorDrawable) row.findViewById(R.id.logs_colour).getBackground()).getColor());
            Spanned status = (Spanned) ((TextView) row.findViewById(R.id.logs_date)).getText();
            ForegroundColorSpan[] spans = status.getSpans(0, status.length(), ForegroundColorSpan.class);
            // The status text must carry exactly one foreground span, and it must have the same
            // colour as the bar.
            assertEquals(statuses[i], 1, spans.length);
            assertEquals(statuses[i], colour, spans[0].getForegroundColor());
        }
    }
}
