/*
 * Builds one Retrofit OnAppService for the active account and keeps it in a single shared
 * instance. provideService creates that instance on first use. Later calls pass their account to
 * getService, which rebuilds the service when a different account object arrives. Each rebuild
 * joins the account's protocol and server address into the base URL. It then adds an OkHttp
 * client, an interceptor that sets a Basic Authorization header, a Gson converter and the
 * OnAppHTTPError handler.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.squareup.okhttp.internal.Base64;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class OnAppRequester {
    private Context context;
    private OnAppAccount activeAccount;
    private OnAppService service;
    /**
     * Created lazily in provideService, so the context given on that first call is the one kept
     * for every later rebuild.
     */
    private static OnAppRequester instance;

    public class OnAppInterceptor implements RequestInterceptor {
        public String authString;

        public OnAppInterceptor(OnAppAccount account) {
            String authKeyString = String.format("%s:%s", account.getUsername(), account.getPassword());
            // Encoded once per interceptor, with the platform default charset. A username "a" and
            // password "b" give the header value "Basic " plus the Base64 of "a:b", and a changed
            // password takes effect only after a rebuild.
            authString = "Basic " + Base64.encode(authKeyString.getBytes());
        }

        @Override public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("Authorization", this.authString);
        }
    }

    public static OnAppService provideService(Context context, OnAppAccount account) {
        if (instance == null) {
            instance = new OnAppRequester(context, account);
        }
        return instance.getService(account);
    }

    private OnAppRequester(Context appContext, OnAppAccount account) {
        this.context  = appContext;
        setActiveAccount(account);
    }

    private void createService() {
        // The protocol and server address are joined with "://", so the server address must carry
        // no scheme of its own.
        String baseURL = String.format("%s://%s", this.activeAccount.getProtocol(), this.activeAccount.getServerAddress());
        RestAdapter.Builder builder = new RestAdapter.Builder().setServer(baseURL);

        builder.setClient(new OkClient(OnAppHTTPClient.getHTTPClient(this.context)));

        builder.setRequestInterceptor(new OnAppInterceptor(this.activeAccount));
        builder.setConverter(new GsonConverter(getGSONInstance()));
        builder.setErrorHandler(new OnAppHTTPError());
        RestAdapter restAdapter = builder.build();

        service = restAdapter.create(OnAppService.class);
    }

    public OnAppService getService(OnAppAccount account) {
        // Compared by reference, so a separate but equal account object still forces a rebuild,
        // while edits made inside the same object do not.
        if (account != this.activeAccount) {
            setActiveAccount(account);
        }

        return service;
    }

    public OnAppAccount getActiveAccount() {
        return activeAccount;
    }

    /**
     * Always builds a fresh service, even for the account already active.
     */
    public void setActiveAccount(OnAppAccount account) {
        activeAccount = account;
        createService();
    }

    public static Gson getGSONInstance() {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        // Lets Java fields such as createdAt match JSON keys such as created_at, both when parsing
        // responses and when writing request bodies.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        return builder.create();
    }
}
