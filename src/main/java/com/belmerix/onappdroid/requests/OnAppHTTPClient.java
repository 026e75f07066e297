package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Builds the HTTP client that the Retrofit service sends its requests through.
 */
public class OnAppHTTPClient {

    private static final long CONNECT_TIMEOUT_SECONDS = 15;
    private static final long READ_TIMEOUT_SECONDS = 30;

    /**
     * A client that gives up on a server that cannot be reached within 15 seconds, or that stops
     * answering for 30; the failure then reaches the caller as a timeout.
     */
    public static OkHttpClient getHTTPClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // The read timeout applies to each wait for data, not the whole answer, so a slow but
        // steady download can run past 30 seconds.
        client.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return client;
    }
}
