package com.belmerix.onappdroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.ui.activities.LoginActivity;

/**
 * The application object, named in the manifest; screens reach it through getApplication().
 */
public class OnApp extends Application {

    /**
     * Called on the UI thread once the server has refused the stored login (401, 402, or a 301/302
     * redirect). The account stops being the active one, both in memory and in the stored
     * "activeAccountID", every cached answer is dropped, and the sign-in screen opens as a fresh
     * task in place of whatever was showing.
     */
    public void failedAuthentication() {
        OnAppAccountManager.getInstance(this).clearActiveAccount();
        // commit stores the removal before returning, so MainActivity cannot find the refused
        // account at the next launch.
        getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).edit().remove("activeAccountID").commit();

        CacheManager.getInstance(this).invalidateCache();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK needs NEW_TASK; together they empty the back stack, so Back cannot reach the
        // refused account's screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
