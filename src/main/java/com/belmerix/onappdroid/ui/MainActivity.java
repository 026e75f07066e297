package com.belmerix.onappdroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Launcher without a layout: opens the drawer screen when a stored active account still exists,
 * otherwise the sign-in screen, and finishes itself.
 */
public class MainActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preference file and key that LoginActivity and AccountsFragment write; -1 when
        // nothing was stored.
        final int accountID = getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

        final OnAppAccountManager manager = OnAppAccountManager.getInstance(this);
        // The servers are set first, so accounts of clouds no longer shipped are left out.
        if (OnAppConfig.isCustom()) {
            manager.setServers(loadServers(this));
        }
        // Null when the stored id names no existing account, e.g. after it was deleted.
        final OnAppAccount account = manager.getSetActiveAccount(accountID);

        // finish after starting the next screen, so Back from it leaves the app instead of
        // returning to this blank one.
        final Intent intent = new Intent(this, account != null ? DrawerActivity.class : LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the cloud list shipped in res/raw/servers.json. A missing, unreadable or empty list is
     * a packaging error and throws, so callers never get null or an empty list.
     */
    public static OnAppServers loadServers(Context context) {
        OnAppServers servers;
        // The charset is given explicitly rather than left to the platform default.
        final Reader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.servers), Charset.forName("UTF-8"));
        try {
            servers = OnAppRequester.getGSONInstance().fromJson(reader, OnAppServers.class);
        } catch (RuntimeException e) {
            throw new IllegalStateException("res/raw/servers.json cannot be read", e);
        } finally {
            // Runs on success and failure alike; a failure to close is ignored because the parse
            // has already finished or thrown.
            try {
                reader.close();
            } catch (IOException e) { /* ignored */ }
        }

        // An empty file parses to null rather than throwing, so null is checked here.
        if (servers == null || servers.getServers() == null || servers.getServers().isEmpty()) {
            throw new IllegalStateException("res/raw/servers.json names no server");
        }
        return servers;
    }
}
