/*
 * Turns exceptions into localised messages, one set for login and one for general failures. Both
 * message methods first report the exception to Crashlytics, then check its type. Each type check
 * looks at the exception and its direct cause only. isAuthError uses the same check to pick out
 * unauthorised responses.
 */
package com.belmerix.onappdroid.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.requests.OnAppHTTPError.OnAppNetworkErrorException;
import com.belmerix.onappdroid.requests.OnAppHTTPError.OnAppNotFoundException;
import com.belmerix.onappdroid.requests.OnAppHTTPError.OnAppUnauthorizedException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;

public class OnAppLoginUtil {

	/**
	 * Method to parse error messages during error.
	 * 
	 */
	public static String getLoginErrorMessage(Context context, Exception exception) {
		OnAppLoginUtil.sendException(exception);
		String errorMessage;

		if (isTypeOfException(exception, OnAppNetworkErrorException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_login_network);
		} else if (isTypeOfException(exception, SocketTimeoutException.class)
				|| isTypeOfException(exception, UnknownHostException.class)
				|| isTypeOfException(exception, ConnectException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_login_timeout);
		} else if (isTypeOfException(exception, SSLKeyException.class)
				|| isTypeOfException(exception, SSLHandshakeException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_login_ssl);
		} else if (isTypeOfException(exception, OnAppUnauthorizedException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_login_wrong);
		} else if (isTypeOfException(exception, OnAppNotFoundException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_login_timeout);
		} else {
			errorMessage = context.getResources().getString(R.string.failed_login_generic);
		}
		return errorMessage;
	}

	/**
	 * Method to parse error messages during error.
	 * 
	 */
	public static String getErrorMessage(Context context, Exception exception) {
		return getErrorMessageWithGeneric(context, exception, context.getResources().getString(R.string.failed_generic));
	}

	/**
	 * Starts from the caller's generic text and replaces it only when a listed type matches. For
	 * example, an exception whose cause is a ConnectException gets failed_connection, while SSL
	 * errors keep the generic text.
	 */
	public static String getErrorMessageWithGeneric(Context context, Exception exception, String generic) {
		String errorMessage = generic;
		OnAppLoginUtil.sendException(exception);

		if (isTypeOfException(exception, OnAppNetworkErrorException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_network);
		} else if (isTypeOfException(exception, SocketTimeoutException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_timeout);
		} else if (isTypeOfException(exception, OnAppNotFoundException.class)
				|| isTypeOfException(exception, UnknownHostException.class)
				|| isTypeOfException(exception, ConnectException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_connection);
		} else if (isTypeOfException(exception, NullPointerException.class)) {
			errorMessage = context.getResources().getString(R.string.failed_null);
		}

		return errorMessage;
	}

	public static boolean isAuthError(Exception e) {
		return isTypeOfException(e, OnAppUnauthorizedException.class);
	}

	public static boolean isTypeOfException(Exception exception, Class typeClass) {
		boolean isSameClass = typeClass.isInstance(exception);
		// Only one level of cause is checked. When there is no cause, isInstance(null) returns
		// false, so only the exception's own type counts.
		boolean isCauseSameClass = typeClass.isInstance(exception.getCause());
		return isSameClass || isCauseSameClass;
	}

	public static void sendException(Throwable exception) {
		// Records the throwable as a non-fatal report without rethrowing it.
		Crashlytics.logException(exception);
	}

}
