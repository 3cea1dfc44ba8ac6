package com.tormelor.android.imagereduce.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tormelor.android.imagereduce.R;

import java.io.File;

public class StorageDirs {

    /**
     * Returns the external storage root plus "/ReducedImage", for example /sdcard/ReducedImage. It
     * does not create the directory.
     */
    public static String getReducedDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/ReducedImage";
    }

    public static String getDestinationDirCreated(Activity activity) {
        return getDestinationDir(activity, true);
    }

    public static String getDestinationDir(Activity activity, boolean create) {
        return resolveDestinationDir(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()), activity, create);
    }

    /**
     * Always passes create as true, but create only matters when the default directory is used.
     */
    public static String getDestinationDirFromPrefs(SharedPreferences prefs, Activity activity) {
        return resolveDestinationDir(prefs, activity, true);
    }

    // falls back to the default directory (with an error dialog) when the configured one is unusable
    public static String resolveDestinationDir(SharedPreferences prefs, Activity activity, boolean create) {
        // Only the default directory is ever created. A configured directory that is missing or
        // not writable is replaced by the default, which is then created the same way.
        String target = prefs.getString("reduce_dir", "");
        if (target.isEmpty()) {
            target = getReducedDirectory();
            if (create) {
                FileUtils.makeDirectory(target);
            }
        } else {
            File dir = new File(target);
            try {
                // The canonical form is the value returned, not the stored string.
                target = dir.getCanonicalPath();
                File output = new File(target);
                if (!output.exists() || !output.canWrite()) {
                    showDirectoryError(activity);
                    target = getReducedDirectory();
                    if (create) {
                        FileUtils.makeDirectory(target);
                    }
                }
            } catch (Exception e) {
                showDirectoryError(activity);
                target = getReducedDirectory();
                if (create) {
                    FileUtils.makeDirectory(target);
                }
            }
        }
        return target;
    }

    /**
     * This shows a dialog, so callers of resolveDestinationDir need a live activity on the UI
     * thread.
     */
    private static void showDirectoryError(Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setIcon(android.R.drawable.stat_notify_error);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.destination_directory_error);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.create().show();
    }

}
