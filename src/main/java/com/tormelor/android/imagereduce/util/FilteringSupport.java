/*
 * Reads one boolean from the default shared preferences, through the application context, to
 * decide whether filtering is offered.
 */
package com.tormelor.android.imagereduce.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class FilteringSupport {

	/**
	 * Filter and share is offered while the "check_filtering" setting is on; it is off by default.
	 */
	public static boolean isAvailable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.getBoolean("check_filtering", false);
	}
}
