/*
 * Turns Retrofit failures into typed runtime exceptions, so callers can tell network, account and
 * server problems apart. Retrofit calls handleError for a failed request and throws whatever it
 * returns.
 */
package com.belmerix.onappdroid.requests;

import android.util.Log;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnAppHTTPError implements ErrorHandler {
    @Override public Throwable handleError(RetrofitError cause) {

        Response response = cause.getResponse();

        // With no response at all, only the URL is logged, and the original RetrofitError falls
        // through to the final return.
        if (response == null) {
            Log.d("OnApp", String.format("Response was null (URL: %s)", cause.getUrl()));
        } else if (cause.isNetworkError()) {
            return new OnAppNetworkErrorException();
        } else {
            int code = response.getStatus();
            Log.d("OnApp", String.format("Response code was %d (URL: %s)", code, cause.getUrl()));

            // Auth failures (401, 402) and redirects (301, 302) are all reported as an account
            // problem. For example, a 302 becomes OnAppUnauthorizedException.
            if (code == 401 || code == 402 || code == 301 || code == 302) {
                // account error
                return new OnAppUnauthorizedException();
            } else if (response.getStatus() == 500) {
                return new OnAppNotFoundException();
            } else {
                // wrap any other HTTP error so the caller can inspect it
                return new OnAppRetrofitErrorException(cause);
            }
        }

        return cause;
    }

    // custom exceptions to help with handleError
    public class OnAppNetworkErrorException extends RuntimeException {}
    public class OnAppUnauthorizedException extends RuntimeException {}
    public class OnAppNotFoundException extends RuntimeException {}
    /**
     * Keeps the original RetrofitError so a caller can still read its status and body. The
     * exception itself is created with no message.
     */
    public class OnAppRetrofitErrorException extends RuntimeException {
        private RetrofitError error;

        public OnAppRetrofitErrorException(RetrofitError error) {
            super();
            this.error = error;
        }

        public RetrofitError getError() {
            return error;
        }
    }
}
