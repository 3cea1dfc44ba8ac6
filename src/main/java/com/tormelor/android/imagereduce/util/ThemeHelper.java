/*
 * Reads the "theme" preference and applies the matching style. Both applyTheme and isDarkTheme use
 * getIntPreference with a default of 0, so their numbering has to stay in step.
 */
package com.tormelor.android.imagereduce.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormelor.android.imagereduce.R;

public class ThemeHelper {
    /**
     * The preference is stored as a string and parsed here. A non-numeric value, a value stored
     * under another type, or any other exception yields defValue. For example, "2" gives 2 and
     * "abc" gives defValue.
     */
    public static int getIntPreference(final SharedPreferences prefs, final String key, final int defValue) {
        int v = defValue;
        try {
            v = Integer.parseInt(prefs.getString(key, Integer.toString(defValue)));
        } catch (Exception ex) {}
        return v;
    }

    /**
     * Maps 1 to Dark, 2 to DeviceLight and 3 to DeviceDark; 0, unparseable values and anything
     * else get Light. Activity.setTheme only affects views inflated afterwards, so call this
     * before the activity sets its content.
     */
    public static void applyTheme(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        switch (getIntPreference(prefs, "theme", 0)) {
            case 1:
                activity.getApplication().setTheme(R.style.Dark);
                activity.setTheme(R.style.Dark);
                break;
            case 2:
                activity.getApplication().setTheme(R.style.DeviceLight);
                activity.setTheme(R.style.DeviceLight);
                break;
            case 3:
                activity.getApplication().setTheme(R.style.DeviceDark);
                activity.setTheme(R.style.DeviceDark);
                break;
            default:
                activity.getApplication().setTheme(R.style.Light);
                activity.setTheme(R.style.Light);
                break;
        }
    }

    public static boolean isDarkTheme(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean b = false;
        // Only codes 1 and 3 are dark, matching the Dark and DeviceDark branches of applyTheme.
        switch (getIntPreference(prefs, "theme", 0)) {
            case 1:
            case 3:
                b = true;
                break;
        }
        return b;
    }
}
