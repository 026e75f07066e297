/*
 * Checks the rules the screen tests depend on, without driving any activity. Retrofit HTTP
 * failures are built by hand and passed to OnAppHTTPError to check which app exception each status
 * becomes, and OnAppLoginUtil is checked to give the expected message for each failure. Other
 * tests cover role permissions on a parsed user, the unit parsing and percentages of dashboard
 * figures and their donut colours, and the encrypted password store. The account tests reset the
 * account manager singleton so that each fresh manager reads stored accounts back from storage.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.auth.OnAppKeychain;
import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.adapters.DashboardAdapter;
import com.belmerix.onappdroid.ui.views.StatDonutView;
import com.belmerix.onappdroid.util.OnAppLoginUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

/** The rules the jobs rest on: error mapping and messages, permissions, usage figures, stored accounts. */
public class RulesTest extends AppTestBase {

    private final OnAppHTTPError handler = new OnAppHTTPError();

    /**
     * Wraps the body as a JSON response with an empty reason phrase; the Gson converter lets the
     * resulting error decode its body later with getBodyAs.
     */
    private Throwable handle(int status, String body) {
        Response response = new Response(status, "", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return handler.handleError(RetrofitError.httpError("http://127.0.0.1/x.json", response,
                new GsonConverter(OnAppRequester.getGSONInstance()), Object.class));
    }

    @Test
    public void httpFailuresMapToTheAppsExceptions() {
        // 401, 402 and the redirects 301 and 302 all count as an unauthorized sign-in.
        for (int status : new int[] {401, 402, 301, 302}) {
            assertTrue("status " + status, handle(status, "{}") instanceof OnAppHTTPError.OnAppUnauthorizedException);
        }
        assertTrue(handle(500, "{}") instanceof OnAppHTTPError.OnAppNotFoundException);

        // A 422 is wrapped with its RetrofitError kept, so the server's error list can still be
        // read from the body.
        Throwable rejected = handle(422, "{\"errors\":[\"Memory is over the limit\"]}");
        RetrofitError error = ((OnAppHTTPError.OnAppRetrofitErrorException) rejected).getError();
        assertEquals("Memory is over the limit", ((OnAppErrors) error.getBodyAs(OnAppErrors.class)).getErrors().get(0));

        // Without a response the error goes through unchanged, its cause telling what failed.
        RetrofitError unreachable = RetrofitError.networkError("http://127.0.0.1/x.json", new ConnectException());
        assertSame(unreachable, handler.handleError(unreachable));
    }

    private String string(int id) {
        return context().getString(id);
    }

    @Test
    public void failuresGetTheirMessages() {
        // The exceptions are inner classes of OnAppHTTPError, so they are created through a
        // handler instance.
        Exception unauthorized = handler.new OnAppUnauthorizedException();
        Exception notFound = handler.new OnAppNotFoundException();
        Exception network = handler.new OnAppNetworkErrorException();
        // The timeout is wrapped in another exception, so the message lookup must look through
        // causes to find it.
        Exception timeout = new RuntimeException(new SocketTimeoutException());
        Exception unreachable = RetrofitError.networkError("http://127.0.0.1/", new ConnectException());

        assertEquals(string(R.string.failed_login_network), OnAppLoginUtil.getLoginErrorMessage(context(), network));
        assertEquals(string(R.string.failed_login_timeout), OnAppLoginUtil.getLoginErrorMessage(context(), timeout));
        // When signing in, a refused connection is reported like a timeout.
        assertEquals(string(R.string.failed_login_timeout), OnAppLoginUtil.getLoginErrorMessage(context(), unreachable));
        assertEquals(string(R.string.failed_login_ssl), OnAppLoginUtil.getLoginErrorMessage(context(), new SSLHandshakeException("")));
        assertEquals(string(R.string.failed_login_wrong), OnAppLoginUtil.getLoginErrorMessage(context(), unauthorized));
        // A not-found error also reads as a timeout when signing in, but reads as a connection
        // failure in the general messages below.
        assertEquals(string(R.string.failed_login_timeout), OnAppLoginUtil.getLoginErrorMessage(context(), notFound));
        assertEquals(string(R.string.failed_login_generic), OnAppLoginUtil.getLoginErrorMessage(context(), new IllegalStateException()));

        assertEquals(string(R.string.failed_network), OnAppLoginUtil.getErrorMessageWithGeneric(context(), network, "g"));
        assertEquals(string(R.string.failed_timeout), OnAppLoginUtil.getErrorMessageWithGeneric(context(), timeout, "g"));
        assertEquals(string(R.string.failed_connection), OnAppLoginUtil.getErrorMessageWithGeneric(context(), notFound, "g"));
        assertEquals(string(R.string.failed_connection), OnAppLoginUtil.getErrorMessageWithGeneric(context(), unreachable, "g"));
        assertEquals(string(R.string.failed_null), OnAppLoginUtil.getErrorMessageWithGeneric(context(), new NullPointerException(), "g"));
        // An unauthorized error has no general message of its own, so the caller's fallback text
        // "g" is returned.
        assertEquals("g", OnAppLoginUtil.getErrorMessageWithGeneric(context(), unauthorized, "g"));

        // The wrapped unauthorized error is still recognised, so auth detection also looks through
        // causes.
        assertTrue(OnAppLoginUtil.isAuthError(new RuntimeException(unauthorized)));
        assertFalse(OnAppLoginUtil.isAuthError(notFound));
    }

    @Test
    public void userHoldsThePermissionsOfItsRoles() {
        // The user has two roles, each granting one permission.
        OnAppProfile.OnAppUser user = OnAppRequester.getGSONInstance().fromJson("{\"user\":{\"id\":3,\"roles\":["
                + "{\"role\":{\"permissions\":[{\"permission\":{\"identifier\":\"virtual_machines\"}}]}},"
                + "{\"role\":{\"permissions\":[{\"permission\":{\"identifier\":\"transactions\"}}]}}]}}",
                OnAppProfile.class).getUser();
        // hasPermission is true when any one of the listed identifiers is granted.
        assertTrue(user.hasPermission(new String[] {"load_balancing_clusters", "transactions"}));
        assertFalse(user.hasPermission(new String[] {"load_balancing_clusters"}));
        // hasPermissions needs every group to pass, and each group passes when any one of its
        // identifiers is granted: the second group passes here through "transactions".
        assertTrue(user.hasPermissions(new String[][] {{"virtual_machines"}, {"backups", "transactions"}}));
        assertFalse(user.hasPermissions(new String[][] {{"virtual_machines"}, {"backups"}}));

        OnAppProfile.OnAppUser roleless = OnAppRequester.getGSONInstance().fromJson("{\"user\":{\"id\":4}}",
                OnAppProfile.class).getUser();
        // A user parsed without roles simply lacks every permission.
        assertFalse(roleless.hasPermission(new String[] {"virtual_machines"}));
    }

    @Test
    public void usageFiguresAreReadWithTheirUnits() throws Exception {
        OnAppDashboardStats stats = OnAppRequester.getGSONInstance().fromJson("{"
                + "\"cpu\":{\"usage\":\"4 cores\",\"total\":\"16 cores\"},"
                + "\"memory\":{\"usage\":\"512 MB\",\"total\":\"2 GB\"},"
                + "\"storage\":{\"usage\":\"3 TB\",\"total\":\"1 TB\"},"
                + "\"io\":{\"written\":\"2.5m\",\"read\":\"3 k\"}}", OnAppDashboardStats.class);
        // "4 cores" reads as 4, so 4 of 16 gives 25 percent.
        assertEquals(4, stats.getCpu().getCalculatedUsage(), 0);
        assertEquals(25, stats.getCpu().getPercentageUsed());
        // "2 GB" reads as 2048, so memory is counted in MB: 512 of 2048 is 25 percent.
        assertEquals(2048, stats.getMemory().getCalculatedTotal(), 0);
        assertEquals(25, stats.getMemory().getPercentageUsed());
        // Over the total: the donut is held at 100, the text shows the real share.
        assertEquals(100, stats.getStorage().getPercentageUsed());
        assertEquals(300, stats.getStorage().getDisplayPercentage());
        // "2.5m" reads as 2.5 × 1,000,000 = 2,500,000, and "3 k", with a space before the unit,
        // reads as 3000.
        assertEquals(2500000, stats.getIo().getCalculatedWritten(), 0);
        assertEquals(3000, stats.getIo().getCalculatedRead(), 0);

        // Only the stat at its limit is drawn in the limit colour, also in a row recycled from it.
        DashboardAdapter rows = new DashboardAdapter(context(), new OnAppDashboardStats.OnAppStat[] {
                stats.getCpu(), stats.getMemory(), stats.getStorage(), stats.getIo()}, null, null);
        // Position 5 is the storage row, which is over its limit; position 3 is then drawn into
        // that same view and must get the normal colour back.
        View storage = rows.getView(5, null, null);
        assertEquals(context().getResources().getColor(R.color.dash_pie_redlimit), activeColour(storage));
        assertEquals(context().getResources().getColor(R.color.dash_pie_active), activeColour(rows.getView(3, storage, null)));
    }

    private static int activeColour(View row) throws Exception {
        // The donut keeps its colour in a private field, read here by reflection.
        Field colour = StatDonutView.class.getDeclaredField("mActiveColor");
        colour.setAccessible(true);
        return colour.getInt(row.findViewById(R.id.dash_stat_donut));
    }

    private OnAppAccountManager freshManager() throws Exception {
        // Clearing the singleton makes getInstance build a new manager, which reads the stored
        // accounts again and is given the shipped server list.
        clearStatic(OnAppAccountManager.class, "singleton");
        OnAppAccountManager manager = OnAppAccountManager.getInstance(context());
        manager.setServers(MainActivity.loadServers(context()));
        return manager;
    }

    @Test
    public void storedAccountsKeepEncryptedPasswordsAndFollowSignInsAndDeletes() throws Exception {
        // The sealed form differs from the password, and decrypting it with the same context gives
        // the password back.
        String sealed = OnAppKeychain.encrypt("p4ss", context());
        assertNotEquals("p4ss", sealed);
        assertEquals("p4ss", OnAppKeychain.decrypt(sealed, context()));

        OnAppAccount first = storeAccount("admin", "old");
        // Signing in again to the same account stores the new password in its row.
        OnAppAccount again = storeAccount("ADMIN", "new");
        // "ADMIN" reaches the same stored account as "admin", so the username is matched without
        // regard to case.
        assertEquals(first.getAccountID(), again.getAccountID());
        OnAppAccountManager manager = freshManager();
        assertEquals(1, manager.getAccounts().size());
        assertEquals("new", manager.getAccounts().get(0).getPassword());
        // The server details are looked up in the shipped list, which is where the name comes
        // from.
        assertEquals("Local OnApp cloud", manager.getAccounts().get(0).getServerDetails().getName());

        // An account of a cloud that the shipped list no longer names is left out.
        manager.addAccount(new OnAppAccount(-1, "retired.invalid:80", "http", "gone", "pw", "retired"));
        assertEquals(1, freshManager().getAccounts().size());

        manager = freshManager();
        // Sets the account with that ID as the active one, so that it can be deleted.
        manager.getSetActiveAccount(first.getAccountID());
        manager.deleteAccount(manager.getActiveAccount());
        assertNull(manager.getActiveAccount());
        // The deletion is stored, so a freshly loaded manager finds no accounts.
        assertTrue(freshManager().getAccounts().isEmpty());
    }
}
