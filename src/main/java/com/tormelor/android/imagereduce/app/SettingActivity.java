/*
 * Runs the settings screen built from R.xml.settings. It attaches click handlers to the preference
 * entries, keeps the destination folder and theme summaries current, and answers clicks by opening
 * other screens, a directory picker, confirm dialogs or external pages. The folder path in dstDir
 * is shared state: it is shown as a summary, it is the folder listed for clearing, and it is where
 * backupSettings writes, and restoreSettings reads, settings.dat as one JSON object of preference
 * values. Confirm dialogs pass this activity to separate listener classes. The backup, restore,
 * progress and error methods are package-private, so other classes in the package can call them,
 * and the change listener is registered only between onResume and onPause.
 */
package com.tormelor.android.imagereduce.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.dialog.DirectoryDialog;
import com.tormelor.android.imagereduce.util.StorageDirs;
import com.tormelor.android.imagereduce.util.ThemeHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Destination folder path, set in onCreate and refreshed when reduce_dir changes. settings.dat
     * is read from and written inside it, and list_clear lists its files.
     */
    private String dstDir;
    /**
     * Holds the dialog from the last showRemovingProgress or showProcessingProgress call. Each
     * call replaces it, so dismissProgress only closes the newest one.
     */
    ProgressDialog progressDialog = null;
    FileDeleteTask fileDeleteTask = null;
    ThumbnailRefreshTask thumbnailRefreshTask = null;

    /**
     * Looks up this package's versionName. Any failure in the lookup leaves the empty string, so
     * callers then show a bare "v" with no number.
     */
    private String getVersionName() {
        String version = "";
        final PackageManager pm = getPackageManager();
        try {
            final PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        } catch(final Exception e) {
        }
        return version;
    }

    /**
     * Reads the whole stream as UTF-8 line by line and re-joins the lines with "\n". CRLF input
     * therefore comes back with LF endings, and non-empty output always ends in a newline. Any
     * read error discards what was read and returns the empty string. The finally closes the
     * reader, which also closes is.
     */
    private String readStream(InputStream is) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            while((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (final Exception e) {
            return "";
        } finally {
            if (br != null) {
                try { br.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns json's value for key, or defvalue when the key is missing or getString throws.
     */
    private String getJsonString(JSONObject json, String key, String defvalue) {
        try {
            defvalue = json.getString(key);
        } catch (Exception e) {
        }
        return defvalue;
    }

    /**
     * Parses a JSON array kept as a string preference. defvalue is used only when key is absent.
     * Any parse failure yields a new empty JSONArray instead of throwing, so the result is never
     * null.
     */
    public static JSONArray getJsonArrayPref(SharedPreferences pref, String key, String defvalue) {
        JSONArray result;
        String szJson = pref.getString(key, defvalue);
        try {
            JSONTokener tokener = new JSONTokener(szJson);
            result = new JSONArray(tokener);
        } catch (Exception e) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * bundle carries the file paths under "files", built in onPreferenceClick. On Yes it goes,
     * with this activity, to DeleteClickListener; No only closes the dialog.
     */
    private void showClearListDialog(Bundle bundle) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.question);
        dialogBuilder.setMessage(R.string.settings_list_clear_help);

        dialogBuilder.setPositiveButton(R.string.yes, new DeleteClickListener(this, bundle));
        dialogBuilder.setNegativeButton(R.string.no, null);

        dialogBuilder.create().show();
    }

    /**
     * Opens a DirectoryDialog at path, tagged "open" in the fragment manager. The choice is
     * handled by DirectoryChooserListener, which gets this activity and the starting path.
     */
    private void openDirectoryPicker(String path) {
        File currentDir = new File(path);

        DirectoryDialog directoryDialog = new DirectoryDialog();
        directoryDialog.setTitle(getString(R.string.select_directory));
        directoryDialog.setCurrentDir(currentDir);
        directoryDialog.setListener(new DirectoryChooserListener(this, path));
        directoryDialog.show(getFragmentManager(), "open");
    }

    /**
     * Boolean counterpart of getJsonString: a missing key or a getBoolean failure returns defval.
     */
    private boolean getJsonBoolean(JSONObject json, String key, boolean defval) {
        try {
            defval = json.getBoolean(key);
        } catch (Exception e) {
        }
        return defval;
    }

    /**
     * Yes hands this activity to RefreshClickListener; No just closes the dialog.
     */
    private void showThumbnailClearDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.settings_thumbnail_clear);
        dialogBuilder.setMessage(R.string.settings_thumbnail_clear_message);

        dialogBuilder.setPositiveButton(R.string.yes, new RefreshClickListener(this));
        dialogBuilder.setNegativeButton(R.string.no, null);

        dialogBuilder.create().show();
    }

    /**
     * Shown when the destination folder cannot be listed or has no files that ImageFileFilter
     * accepts.
     */
    private void showEmptyInfoDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.information);
        dialogBuilder.setMessage(R.string.empty);

        dialogBuilder.setPositiveButton(R.string.ok, null);

        dialogBuilder.create().show();
    }

    /**
     * Yes passes this activity to BackupClickListener; No closes the dialog without writing
     * anything.
     */
    private void showBackupDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.settings_backup);
        dialogBuilder.setMessage(R.string.settings_backup_help);

        dialogBuilder.setPositiveButton(R.string.yes, new BackupClickListener(this));
        dialogBuilder.setNegativeButton(R.string.no, null);

        dialogBuilder.create().show();
    }

    /**
     * Only reached after hasBackup found settings.dat. Yes passes this activity to
     * RestoreClickListener.
     */
    private void showRestoreDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.settings_restore);
        dialogBuilder.setMessage(R.string.settings_restore_help);

        dialogBuilder.setPositiveButton(R.string.yes, new RestoreClickListener(this));
        dialogBuilder.setNegativeButton(R.string.no, null);

        dialogBuilder.create().show();
    }

    /**
     * Shown instead of the restore confirmation when dstDir holds no settings.dat.
     */
    private void showRestoreEmptyDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.settings_restore);
        dialogBuilder.setMessage(R.string.settings_restore_empty);

        dialogBuilder.setPositiveButton(R.string.ok, null);

        dialogBuilder.create().show();
    }

    private void openRatingPage() {
        // Opens the store details page for this app's own package name through an ACTION_VIEW
        // intent.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openTranslationPage() {
        // Opens a fixed web page in whichever app handles ACTION_VIEW for it.
        Uri uri = Uri.parse("http://app.developer.example/strings/?app=ir");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openRemoveAdsPage() {
        // The target id is this package name with "pro" appended directly, with no separator; for
        // example, package a.b gives id a.bpro.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName() + "pro");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void showAboutDialog() {
        View view = getLayoutInflater().inflate(R.layout.about, null);

        // Application Info
        String app_info = String.format("%1$s v%2$s", getString(R.string.app_name), getVersionName());
        ((TextView)view.findViewById(R.id.appinfo)).setText(app_info);
        // Copyright
        ((TextView)view.findViewById(R.id.copyright)).setText(R.string.copyright);
        // Translation
        ((TextView)view.findViewById(R.id.translate)).setText(readTranslationText());
        // Trademark
        ((TextView)view.findViewById(R.id.trademark)).setText(readTrademarkText());
        // Licence
        ((TextView)view.findViewById(R.id.licence)).setText(readLicenceText());

        // create Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.about));
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(R.string.ok, null);

        dialogBuilder.create().show();
    }

    final void showRemovingProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.removing));
        // Horizontal and determinate, and not cancelable, so Back cannot close it. Progress and
        // max are not set here; updating them is left to the code holding progressDialog.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    final void showProcessingProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.processing));
        // Spinner style shows activity without an amount; like the removing dialog, Back cannot
        // dismiss it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    final void dismissProgress() {
        // Does nothing when no dialog was ever created or it is no longer showing.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private File getSettingsFile() {
        // Rebuilt from dstDir on every call, so it follows the folder currently selected.
        return new File(dstDir, "settings.dat");
    }

    final boolean backupSettings() {
        // Writes the listed preferences to settings.dat as one JSON object. A key that was never
        // set is written with its built-in default, so every key except reduce_dir is always
        // present. result becomes true only after the write and close succeed; any exception, such
        // as a missing folder, leaves false.
        boolean result = false;

        File backupFilePath = getSettingsFile();
        FileOutputStream fos = null;
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            JSONObject json = new JSONObject();
            //Action
            json.put("action_items",
                    pref.getString("action_items", "[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]"));
            json.put("action_square", pref.getBoolean("action_square", false));
            json.put("action_qwxga", pref.getBoolean("action_qwxga", false));
            json.put("check_max", pref.getBoolean("check_max", true));
            json.put("check_orientation", pref.getBoolean("check_orientation", true));
            json.put("check_datetime", pref.getBoolean("check_datetime", false));
            json.put("check_gps", pref.getBoolean("check_gps", false));
            json.put("check_samename", pref.getBoolean("check_samename", false));
            json.put("check_filtering", pref.getBoolean("check_filtering", false));
            json.put("check_action_help", pref.getBoolean("check_action_help", true));
            json.put("check_lowmemory", pref.getBoolean("check_lowmemory", false));
            // theme is a string preference holding "0" to "3", matching the entry values set up in
            // onCreate.
            json.put("theme", pref.getString("theme", Integer.toString(0)));
            // Filtering
            json.put("filter_name", pref.getString("filter_name", ""));
            json.put("filter_toycam", pref.getBoolean("filter_toycam", false));
            // Storage
            String dir = pref.getString("reduce_dir", null);
            // Written only when reduce_dir was saved, so otherwise the backup has no such key.
            if (dir != null) {
                json.put("reduce_dir", dir);
            }
            json.put("thumbnail_on", pref.getBoolean("thumbnail_on", true));
            //JPEG
            json.put("check_fullcolor", pref.getBoolean("check_fullcolor", false));
            //Trimming
            json.put("check_trimming", pref.getBoolean("check_trimming", true));

            // FileOutputStream truncates any earlier settings.dat. Closing bufWriter also closes
            // fos; the close in finally covers failures that happen before that point.
            fos = new FileOutputStream(backupFilePath);
            OutputStreamWriter osWriter = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bufWriter = new BufferedWriter(osWriter);
            bufWriter.write(json.toString());
            bufWriter.flush();
            bufWriter.close();

            result = true;
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    private boolean hasBackup()
    {
        // Checked by onPreferenceClick before restore is offered.
        return getSettingsFile().exists();
    }

    final boolean restoreSettings()
    {
        // Writes each known key back to the default SharedPreferences, using the same defaults as
        // backupSettings for keys the file lacks. Nothing is committed unless the whole file
        // parses as a JSON object, because commit is the last step in the try. Returns false when
        // the file is missing or any step throws.
        boolean result = false;

        File backupFilePath = getSettingsFile();
        if (backupFilePath.exists()) {
            try {
            	InputStream in = new FileInputStream(backupFilePath);
                InputStreamReader isReader = new InputStreamReader(in,"UTF-8");
                BufferedReader bufReader = new BufferedReader(isReader);
                String lineBuffer="";
                int ch;
                // Collects every character up to -1, newlines included, into lineBuffer so the
                // tokener sees the whole file.
                while ((ch = bufReader.read()) != -1) {
                    lineBuffer = lineBuffer + (char) ch;
                }
                bufReader.close();
                JSONTokener tokener = new JSONTokener(lineBuffer);
                JSONObject json = new JSONObject(tokener);
                final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                //Action
                edit.putString("action_items",
                        getJsonString(json, "action_items", "[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]"));
                edit.putBoolean("action_square", getJsonBoolean(json, "action_square", false));
                edit.putBoolean("action_qwxga", getJsonBoolean(json, "action_qwxga", false));
                edit.putBoolean("check_max", getJsonBoolean(json, "check_max", true));
                edit.putBoolean("check_orientation", getJsonBoolean(json, "check_orientation", true));
                edit.putBoolean("check_datetime", getJsonBoolean(json, "check_datetime", false));
                edit.putBoolean("check_gps", getJsonBoolean(json, "check_gps", false));
                edit.putBoolean("check_samename", getJsonBoolean(json, "check_samename", false));
                edit.putBoolean("check_filtering", getJsonBoolean(json, "check_filtering", false));
                edit.putBoolean("check_action_help", getJsonBoolean(json, "check_action_help", true));
                edit.putBoolean("check_lowmemory", getJsonBoolean(json, "check_lowmemory", false));
                // Example: a backup whose theme was "2" restores "2". If that changes the value
                // while this screen is resumed, onSharedPreferenceChanged then updates the theme
                // summary.
                edit.putString("theme", getJsonString(json, "theme", Integer.toString(0)));
                // Filtering
                edit.putString("filter_name", getJsonString(json, "filter_name", ""));
                edit.putBoolean("filter_toycam", getJsonBoolean(json, "filter_toycam", false));
                // Storage
                String dir = getJsonString(json, "reduce_dir", null);
                if (dir != null) {
                    edit.putString("reduce_dir", dir);
                }
                edit.putBoolean("thumbnail_on", getJsonBoolean(json, "thumbnail_on", true));
                //JPEG
                edit.putBoolean("check_fullcolor", getJsonBoolean(json, "check_fullcolor", false));
                //Trimming
                edit.putBoolean("check_trimming", getJsonBoolean(json, "check_trimming", true));

                // commit writes synchronously and notifies change listeners for keys that changed.
                // This is how dstDir and the summaries pick up restored values while the screen is
                // resumed.
                edit.commit();
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

   /**
    * Read translation text from file.
    * @return translation text
    */
    private String readTranslationText() {
        InputStream input = null;
        try {
            // Opens a file from the app's bundled assets. A missing asset lands in the catch and
            // yields the empty string.
            input = getResources().getAssets().open("translation.txt");
            return readStream(input);
        } catch(final Exception e) {
            return "";
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception e) {}
            }
        }
    }

   /**
    * Read trademark text from file.
    * @return trademark text
    */
    private String readTrademarkText() {
        InputStream input = null;
        try {
            // Same pattern as readTranslationText; the asset is closed here and again inside
            // readStream.
            input = getResources().getAssets().open("trademark.txt");
            return readStream(input);
        } catch(final Exception e) {
            return "";
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception e) {}
            }
        }
    }

   /**
    * Read licence text from file.
    * @return licence text
    */
    private String readLicenceText() {
        InputStream input = null;
        try {
            // Same pattern for the licence asset; any failure shows as an empty licence section in
            // the about dialog.
            input = getResources().getAssets().open("licence.txt");
            return readStream(input);
        } catch(final Exception e) {
            return "";
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception e) {}
            }
        }
    }

    final void showDirectoryError() {
        // Error alert with the system error icon and a single OK button that only closes it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(android.R.drawable.stat_notify_error);
        dialogBuilder.setTitle(R.string.error);
        dialogBuilder.setMessage(R.string.select_directory_error);
        dialogBuilder.setPositiveButton(R.string.ok, null);

        dialogBuilder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The returned path is kept in dstDir for the summary, the directory picker, list
        // clearing, and backup and restore.
        dstDir = StorageDirs.getDestinationDir(this, false);
        PreferenceScreen prefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("dstdir");
        prefScreen.setSummary(dstDir);
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen)findPreference("order");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen)findPreference("thumbnail_clear");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen)findPreference("list_clear");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("backup");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("restore");
        prefScreen.setOnPreferenceClickListener(this);

        ListPreference prefTheme = (ListPreference)getPreferenceScreen().findPreference("theme");
        // Entry values are "0" to "3" in the same order as the entries, so picking the third
        // label, theme_device_light, stores "2".
        String[] values = {
        	Integer.toString(0),
        	Integer.toString(1),
        	Integer.toString(2),
        	Integer.toString(3)
        };
        String[] entries = {
                getString(R.string.theme_light),
                getString(R.string.theme_dark),
                getString(R.string.theme_device_light),
                getString(R.string.theme_device_dark)
        };
        prefTheme.setEntryValues(values);
        prefTheme.setEntries(entries);
        // On first display the summary is just the current label; after a change,
        // onSharedPreferenceChanged adds a note in parentheses. getEntry gives null when the
        // stored value matches no entry, which formats as "null".
        prefTheme.setSummary(String.format("%1$s", prefTheme.getEntry()));

        prefScreen = (PreferenceScreen)getPreferenceScreen().findPreference("rating");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen)getPreferenceScreen().findPreference("translation");
        prefScreen.setOnPreferenceClickListener(this);

        prefScreen = (PreferenceScreen)getPreferenceScreen().findPreference("remove_ads");
        prefScreen.setOnPreferenceClickListener(this);

        PreferenceScreen prefAbout = (PreferenceScreen)getPreferenceScreen().findPreference("about");
        prefAbout.setTitle(R.string.app_name);
        prefAbout.setSummary("v" + getVersionName() + "\n" + getString(R.string.copyright));
        prefAbout.setOnPreferenceClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes this screen and returns to whatever started it.
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
        // Pairs with the registration in onResume, so changes made while the screen is paused do
        // not update the summaries.
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key and returns true for every key, so each click counts as
        // handled, including keys that match no branch.
        String key = preference.getKey();

        if (key.equals("order")) {
            Intent intent = new Intent(this, OrderActionActivity.class);
            startActivity(intent);
        } else if (key.equals("dstdir")) {
            openDirectoryPicker(dstDir);
        } else if (key.equals("thumbnail_clear")) {
            showThumbnailClearDialog();
        } else if (key.equals("list_clear")) {
            File target = new File(dstDir);
            // listFiles returns null when dstDir is not a readable directory; both null and an
            // empty array lead to the info dialog.
            File[] files = target.listFiles(new ImageFileFilter(this));
            if ((files == null) || (files.length <= 0)) {
                showEmptyInfoDialog();
            } else {
                // Paths are copied into a Bundle under "files", so the delete listener gets
                // exactly the files listed at click time.
                String[] filePathArray = new String[files.length];
                for (int index = 0; index < files.length; index++) {
                    filePathArray[index] = files[index].getPath();
                }
                Bundle bundle = new Bundle();
                bundle.putStringArray("files", filePathArray);
                showClearListDialog(bundle);
            }
        } else if (key.equals("backup")) {
            showBackupDialog();
        } else if (key.equals("restore")) {
            // The existence check picks the dialog, so restore is offered only when settings.dat
            // exists in the current dstDir.
            if (hasBackup()) {
                showRestoreDialog();
            } else {
                showRestoreEmptyDialog();
            }
        } else if (key.equals("rating")) {
            openRatingPage();
        } else if (key.equals("translation")) {
            openTranslationPage();
        } else if (key.equals("remove_ads")) {
            openRemoveAdsPage();
        } else if (key.equals("about")) {
            showAboutDialog();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
        // Registered only while resumed, so summaries track changes made by restore or the
        // directory picker while this screen is visible.
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// For theme, the summary becomes the new label followed by settings_theme_summary in
    	// parentheses.
    	if (key.equals("theme")) {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference(key);
            listPref.setSummary(String.format("%1$s (%2$s)", listPref.getEntry(), getString(R.string.settings_theme_summary)));
    	} else if (key.equals("reduce_dir")) {
            // For reduce_dir, the folder is resolved again through StorageDirs rather than taken
            // from the new value. Later settings.dat paths and list clearing then use the new
            // folder.
            dstDir = StorageDirs.getDestinationDir(this, false);
            PreferenceScreen prefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("dstdir");
            prefScreen.setSummary(dstDir);
        }
    }
}
