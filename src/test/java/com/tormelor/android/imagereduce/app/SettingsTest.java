/*
 * Robolectric tests for the settings screen. Each test seeds default shared preferences and files
 * on emulated external storage, then starts SettingActivity through start. It drives preferences
 * and dialogs with click and confirm, and checks stored preferences, files, the media store,
 * toasts and started intents. confirm and latestMessage act on whichever AlertDialog was shown
 * last, so each must follow the click that opened the dialog it means.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.dialog.DirectoryDialog;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Default destination folder from StorageDirs, created in setUp; the list-clearing and backup
     * tests put their files here.
     */
    private File reducedDir;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reducedDir = new File(StorageDirs.getReducedDirectory());
        // mkdirs so tests that write or list files here find the folder; it only returns false
        // when the folder already exists.
        reducedDir.mkdirs();
    }

    private SettingActivity start() {
        // setup() runs the full start lifecycle, so preferences seeded before start are in place
        // when the screen is built.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Clicks a preference by key the way a tap on the list would; findPreference returns null for
     * an unknown key, so a wrong key fails with a NullPointerException.
     */
    private void click(SettingActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        Host.idle();
    }

    private void confirm() {
        // Presses the positive button of the dialog shown last, which is the confirmation opened
        // by the preceding click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void destinationDialogBrowsesFoldersAndStoresAWritableOne() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "Pictures");
        new File(base, "b").mkdirs();
        new File(base, "A").mkdirs();
        new File(base, "file.jpg").createNewFile();
        // Seeds the current destination so the dialog opens in Pictures, which holds two folders
        // and one file.
        prefs.edit().putString("reduce_dir", base.getPath()).commit();
        SettingActivity activity = start();

        click(activity, "dstdir");
        DirectoryDialog dialog = (DirectoryDialog) activity.getFragmentManager().findFragmentByTag("open");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
        // Only folders are listed: ".." plus A and b make three, and file.jpg is left out; A comes
        // before b.
        assertEquals(3, list.getCount());
        assertEquals("..", list.getItemAtPosition(0).toString());
        assertEquals("A", list.getItemAtPosition(1).toString());
        assertEquals("b", list.getItemAtPosition(2).toString());
        LinearLayout path = (LinearLayout) dialog.getDialog().findViewById(R.id.path);
        // The path bar holds one view per path step, from "(root) /" first to the current folder
        // last.
        assertEquals("(root) /", ((TextView) path.getChildAt(0)).getText().toString());
        assertEquals("Pictures /", ((TextView) path.getChildAt(path.getChildCount() - 1)).getText().toString());

        // Position 2 is "b"; clicking it enters that folder, so the last path step changes to it.
        list.performItemClick(null, 2, 0);
        assertEquals("b /", ((TextView) path.getChildAt(path.getChildCount() - 1)).getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // The stored value and the summary both use the canonical path of the chosen folder, not
        // the path as built here.
        String chosen = new File(base, "b").getCanonicalPath();
        assertEquals(chosen, prefs.getString("reduce_dir", ""));
        assertEquals(chosen, activity.findPreference("dstdir").getSummary());
    }

    @Test
    public void aFolderThatCannotBeWrittenIsRefused() throws Exception {
        File gone = new File(Environment.getExternalStorageDirectory(), "gone");
        gone.mkdirs();
        prefs.edit().putString("reduce_dir", gone.getPath()).commit();
        SettingActivity activity = start();
        click(activity, "dstdir");
        // The folder is deleted after the dialog has opened on it, so the check happens when the
        // positive button is pressed.
        gone.delete();

        DirectoryDialog dialog = (DirectoryDialog) activity.getFragmentManager().findFragmentByTag("open");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(context.getString(R.string.select_directory_error), latestMessage());
        // The refused choice leaves the stored destination as it was.
        assertEquals(gone.getPath(), prefs.getString("reduce_dir", ""));
    }

    @Test
    public void presetOrderOpensTheOrderScreen() {
        SettingActivity activity = start();
        click(activity, "order");
        // The order preference opens OrderActionActivity directly, with no dialog in between.
        assertEquals(OrderActionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearThumbnailsEmptiesBothDiskCachesAndMarksBothTabs() {
        // Each named disk cache is emptied first, then given one bitmap, so each folder under the
        // cache dir starts with exactly one entry.
        for (String name : new String[] { "reduced", "gallery" }) {
            ThumbnailCache cache = new ThumbnailCache(context, null, name);
            cache.flushDisk();
            cache.putDiskBitmap("1", 100, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        SettingActivity activity = start();

        click(activity, "thumbnail_clear");
        confirm();

        // After confirming, both folders are empty and refresh flags 0 and 1 are both set.
        assertEquals(0, new File(context.getCacheDir(), "reduced").list().length);
        assertEquals(0, new File(context.getCacheDir(), "gallery").list().length);
        assertTrue(prefs.getBoolean("thumbnail_refresh0", false));
        assertTrue(prefs.getBoolean("thumbnail_refresh1", false));
    }

    @Test
    public void clearListDeletesTheJpegsOfTheDestinationFromDiskAndStore() throws Exception {
        SettingActivity activity = start();
        click(activity, "list_clear");
        // With no pictures in the destination, the action only shows the empty message and asks
        // for no confirmation.
        assertEquals(context.getString(R.string.empty), latestMessage());

        Host.addPicture(new File(reducedDir, "a.jpg"), 32, 32, Color.RED);
        // The upper-case .JPEG name checks that the extension match ignores case.
        Host.addPicture(new File(reducedDir, "b.JPEG"), 32, 32, Color.RED);
        // A non-JPEG file such as the backup must survive the clear.
        File kept = new File(reducedDir, "settings.dat");
        kept.createNewFile();
        click(activity, "list_clear");
        confirm();

        assertEquals(1, reducedDir.list().length);
        assertTrue(kept.exists());
        // The media store entries added by Host.addPicture are removed as well, so the query comes
        // back empty.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertTrue(prefs.getBoolean("thumbnail_refresh0", false));
    }

    @Test
    public void backupAndRestoreRoundTripTheSettings() throws Exception {
        // Three values differ from their defaults so the round trip can be seen; action_items
        // holds a custom preset list as JSON.
        prefs.edit().putBoolean("check_gps", true).putString("theme", "2")
                .putString("action_items", "[{\"name\":\"mine\",\"x\":100,\"y\":50,\"quality\":1}]").commit();
        SettingActivity activity = start();
        click(activity, "restore");
        // Restore before any backup only reports that no backup file exists.
        assertEquals(context.getString(R.string.settings_restore_empty), latestMessage());

        click(activity, "backup");
        confirm();
        assertEquals(context.getString(R.string.settings_backup_success), ShadowToast.getTextOfLatestToast());
        // The backup is written as settings.dat in the default destination folder.
        assertTrue(new File(reducedDir, "settings.dat").exists());
        // check_trimming was never set before the backup, yet restore brings it back to true, so
        // keys absent from the backup get defaults rather than keeping their current value.
        prefs.edit().putBoolean("check_gps", false).putString("theme", "0").remove("action_items")
                .putBoolean("check_trimming", false).commit();

        click(activity, "restore");
        confirm();

        assertTrue(prefs.getBoolean("check_gps", false));
        assertEquals("2", prefs.getString("theme", ""));
        assertTrue(prefs.getString("action_items", "").contains("mine"));
        assertTrue(prefs.getBoolean("check_trimming", false));
        // A successful restore finishes the settings screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBrokenBackupChangesNothing() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(reducedDir, "settings.dat"))) {
            // Writes text that is not valid JSON as the backup file.
            out.write("{ broken".getBytes());
        }
        prefs.edit().putBoolean("check_gps", true).commit();
        SettingActivity activity = start();

        click(activity, "restore");
        confirm();

        // The failed restore shows a toast, leaves check_gps as it was and keeps the screen open.
        assertEquals(context.getString(R.string.settings_restore_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("check_gps", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreSetsKeysMissingFromTheFileToTheirDefaults() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(reducedDir, "settings.dat"))) {
            // This backup names only check_gps.
            out.write("{\"check_gps\":true}".getBytes());
        }
        prefs.edit().putBoolean("check_max", false).putString("theme", "3").commit();
        SettingActivity activity = start();

        click(activity, "restore");
        confirm();

        assertTrue(prefs.getBoolean("check_gps", false));
        // check_max was false and theme was "3" before the restore; neither is in the file, so
        // both return to their defaults, true and "0".
        assertTrue(prefs.getBoolean("check_max", false));
        assertEquals("0", prefs.getString("theme", ""));
    }

    @Test
    public void themeChoiceShowsInTheSummaryAndAppliesToTheNextScreens() {
        SettingActivity activity = start();
        ListPreference theme = (ListPreference) activity.findPreference("theme");
        // With no stored value the summary reads "Light"; the list offers four theme values.
        assertEquals("Light", theme.getSummary());
        assertEquals(4, theme.getEntryValues().length);

        theme.setValue("1");
        assertTrue(theme.getSummary().toString().startsWith("Dark ("));
        // Activities built after setValue take the stored choice: value "1" gives the Dark style.
        OrderActionActivity next = Robolectric.buildActivity(OrderActionActivity.class).setup().get();
        assertEquals(R.style.Dark, next.getThemeResId());

        theme.setValue("2");
        // Value "2" maps to DeviceLight and counts as not dark, while value "3" counts as dark.
        assertEquals(R.style.DeviceLight, Robolectric.buildActivity(HomeActivity.class).setup().get().getThemeResId());
        assertFalse(com.tormelor.android.imagereduce.util.ThemeHelper.isDarkTheme(context));
        theme.setValue("3");
        assertTrue(com.tormelor.android.imagereduce.util.ThemeHelper.isDarkTheme(context));
        prefs.edit().putString("theme", "x").commit();
        // An unknown stored value such as "x" falls back to the Light style.
        assertEquals(R.style.Light, Robolectric.buildActivity(SendActivity.class).setup().get().getThemeResId());
    }

    @Test
    public void pagesAndAboutOpen() {
        SettingActivity activity = start();
        click(activity, "rating");
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        // Rating and remove_ads open market URIs built from the package name, the latter with
        // "pro" appended; translation opens an http page.
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), rating.getData());
        click(activity, "translation");
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        click(activity, "remove_ads");
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName() + "pro"),
                shadowOf(activity).getNextStartedActivity().getData());

        click(activity, "about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image Reduce v1.0", ((TextView) about.findViewById(R.id.appinfo)).getText().toString());
        assertEquals(context.getString(R.string.copyright), ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }

    @Test
    public void theOtherSettingsAreThereWithTheirDefaults() {
        SettingActivity activity = start();
        // Checkbox defaults: these two start checked and the three below start unchecked.
        String[] on = { "check_trimming", "thumbnail_on" };
        String[] off = { "check_lowmemory", "check_sony_timeshift", "check_filtering" };
        for (String key : on) {
            assertTrue(key, ((CheckBoxPreference) activity.findPreference(key)).isChecked());
        }
        for (String key : off) {
            assertFalse(key, ((CheckBoxPreference) activity.findPreference(key)).isChecked());
        }
        Preference filtering = activity.findPreference("check_filtering");
        // Clicking the filtering checkbox leaves FilteringSupport reporting it available in this
        // environment.
        filtering.performClick(activity.getPreferenceScreen());
        assertTrue(com.tormelor.android.imagereduce.util.FilteringSupport.isAvailable(context));
        assertNotNull(activity.findPreference("about").getSummary());
    }

    @Test
    public void anUnusableDestinationFallsBackToTheDefaultFolder() {
        SettingActivity activity = start();
        // A path that cannot be used, set after the screen started, makes getDestinationDir return
        // the default folder and show the destination error dialog.
        prefs.edit().putString("reduce_dir", "/no/such/folder").commit();
        assertEquals(StorageDirs.getReducedDirectory(), StorageDirs.getDestinationDir(activity, false));
        assertEquals(context.getString(R.string.destination_directory_error), latestMessage());

        prefs.edit().remove("reduce_dir").commit();
        // With no stored path and the default folder deleted, getDestinationDirCreated returns the
        // default path and recreates it as a directory.
        reducedDir.delete();
        assertEquals(StorageDirs.getReducedDirectory(), StorageDirs.getDestinationDirCreated(activity));
        assertTrue(reducedDir.isDirectory());
    }
}
