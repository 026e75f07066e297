package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ControlPanelServer;

/**
 * Starts a fresh stand-in control panel for each test, on the address the shipped cloud list
 * names, and clears the app's process-wide singletons, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The shipped cloud list names the default port; -Dstandin.port moves the stored accounts' server. */
    protected static final int PORT = Integer.getInteger("standin.port", ControlPanelServer.DEFAULT_PORT);
    protected ControlPanelServer server;

    @Before
    public void startServer() throws Exception {
        // The names "singleton" and "instance" must match the fields in these classes; a rename
        // makes getDeclaredField throw NoSuchFieldException and every test fail in setup.
        for (Class<?> type : new Class<?>[] {OnAppAccountManager.class, CacheManager.class, OnAppUserManager.class}) {
            clearStatic(type, "singleton");
        }
        clearStatic(OnAppRequester.class, "instance");
        // A new server for each test, so data one test changes cannot leak into the next.
        server = new ControlPanelServer(PORT);
        server.start();
    }

    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so the port is free for the next one.
        server.stop();
    }

    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field; the next getInstance call then builds a fresh object.
        field.set(null, null);
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a signed-in account of the stand-in's user as LoginActivity does after a sign-in. */
    protected static OnAppAccount storeAccount(String username, String password) {
        // The account points at this test's server, on the port set by standin.port or the
        // default.
        OnAppAccount account = new OnAppAccount(-1, "127.0.0.1:" + PORT, "http",
                username, password, "local");
        OnAppAccountManager manager = OnAppAccountManager.getInstance(context());
        manager.setServers(MainActivity.loadServers(context()));
        manager.addAccount(account);
        // Saves the ID the manager reports for the active account, not the -1 passed in, so later
        // screens find the account.
        context().getSharedPreferences("OnAppLogin", 0).edit()
                .putInt("activeAccountID", manager.getActiveAccount().getAccountID()).commit();
        return manager.getActiveAccount();
    }

    protected static OnAppAccount signIn() {
        return storeAccount(ControlPanelServer.USERNAME, ControlPanelServer.PASSWORD);
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 400 x 25 ms, about 10 s. The looper is idled before each check so that results
        // posted back are applied first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // One last check after the final sleep, so a condition that turns true just then still
        // passes; otherwise the message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Lets whatever is running settle: background requests and the posts they make. */
    protected static void settle() throws Exception {
        // About 0.5 s, shorter than waitFor. Use it only where nothing specific can be waited on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the given one started last, as the system would. */
    protected static Activity followStarted(Activity from) throws Exception {
        // Takes the intent off the activity's started queue, so each start can be followed only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The activity as the system brings it back after its process was killed in the background:
     * a new one, from its intent and the state it saved.
     */
    protected static Activity restored(Activity activity) {
        Bundle state = new Bundle();
        // Saves state through instrumentation as the system would. The new instance then sees a
        // non-null savedInstanceState in onCreate.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** Binds every row into a view of each row of its view type, as a scrolled list recycles them. */
    protected static void assertRowsRecycle(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int from = 0; from < adapter.getCount(); from++) {
            for (int to = 0; to < adapter.getCount(); to++) {
                // Only rows of the same view type are paired, since a ListView passes an adapter
                // only convertViews of the matching type.
                if (adapter.getItemViewType(from) == adapter.getItemViewType(to)) {
                    View recycled = adapter.getView(from, null, list);
                    // A row bound into a view that last showed another row must match a fresh
                    // binding of that row. This catches texts left over from the earlier row. With
                    // n rows this takes up to 3n² getView calls.
                    assertEquals(texts(adapter.getView(to, null, list)), texts(adapter.getView(to, recycled, list)));
                }
            }
        }
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of every row of the list, each row's texts joined by " | ". */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** The position of the first row whose texts contain the given text, or -1. */
    protected static int rowWith(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    protected static void clickRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The fragment's options menu item of that title, as the fragment builds it (Robolectric draws
     * no action bar); invoke() clicks it.
     */
    protected static MenuItemImpl menuItem(SherlockFragment fragment, int title) {
        // A new menu for each call, so repeated lookups do not share items or state.
        MenuBuilder menu = new MenuBuilder(fragment.getActivity());
        fragment.onCreateOptionsMenu(menu, fragment.getSherlockActivity().getSupportMenuInflater());
        for (int i = 0; i < menu.size(); i++) {
            // Compared by the resolved title string, so two items with the same title return the
            // first.
            if (menu.getItem(i).getTitle().toString().equals(fragment.getString(title))) {
                return (MenuItemImpl) menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + fragment.getString(title));
    }
}
