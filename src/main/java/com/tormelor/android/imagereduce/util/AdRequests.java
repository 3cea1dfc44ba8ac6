/*
 * Builds a default ad request with no extra settings applied through the builder.
 */
package com.tormelor.android.imagereduce.util;

import android.content.res.Resources;

import com.google.android.gms.ads.AdRequest;

public class AdRequests {

	public static AdRequest createAdRequest(Resources resources) {
		return new AdRequest.Builder().build();
    }

}
