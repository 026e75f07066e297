/*
 * Contract for objects that supply a title resolved with a Context.
 */
package com.belmerix.onappdroid.util;

import android.content.Context;

public interface TitleProvider {
	public String getTitle(Context context);
}
