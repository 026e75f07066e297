/*
 * Returns the signed-in user's profile, from the cache when allowed and present, and otherwise
 * from the profile endpoint. A fetched profile is written back to the cache. One shared instance
 * holds the application context, and getUser is synchronized, so concurrent callers run one at a
 * time.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.models.OnAppProfile;

public class OnAppUserManager {

    private static OnAppUserManager singleton;

    private Context context;

    /**
     * Synchronized so that two first calls cannot both create an instance.
     */
    public synchronized static OnAppUserManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new OnAppUserManager(context.getApplicationContext());
        }
        return singleton;
    }

    private OnAppUserManager(Context context) {
        super();

        // ensure we get the application context
        this.context = context.getApplicationContext();
    }

    public synchronized OnAppProfile.OnAppUser getUser(boolean useCache, OnAppAccount account) {
        CacheManager cacheManager = CacheManager.getInstance(this.context);

        // The cache key is the same for every account, so with useCache set the cached user is
        // returned whichever account is passed.
        OnAppProfile.OnAppUser user = cacheManager.request(
                "USER",
                OnAppProfile.OnAppUser.class
        );

        // save error info in case of crash
        Crashlytics.setUserIdentifier(String.format(
            "%s on %s",
            account.getUsername(),
            account.getServerAddress()
        ));

        // With useCache true and nothing cached, the API is called. With useCache false, it is
        // called every time.
        boolean requireAPICall = !useCache || user == null;

        if (requireAPICall) {
            // Passing the account here may rebuild the shared service if a different account
            // object was used before.
            OnAppService service = OnAppRequester.provideService(context, account);

            OnAppProfile profile = service.getProfile();
            user = profile.getUser();

            // save to cache
            cacheManager.insert("USER", user);
        }

        return user;
    }
}
