/*
 * Opens ImageActivity the way a grid tap does: it starts HomeActivity, selects a tab, clicks a
 * cell and builds the viewer from the intent that click started. It then checks the viewer's
 * pager, caption, system-bar toggling, menu and dialogs. Pictures are written to disk and
 * registered, some with GPS data in their EXIF. Results are read back from the pager's adapter and
 * views, the started intents, the media store and the default shared preferences.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    private Context context;
    private File reducedDir;
    private File cameraDir;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        reducedDir = new File(StorageDirs.getReducedDirectory());
        cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /** A picture whose EXIF, where a latitude is given, holds it and the longitude 139.76. */
    private Uri picture(File dir, String name, int width, int height, long modified, String latitude) throws Exception {
        File file = Host.writePicture(new File(dir, name), width, height, Color.RED);
        if (latitude != null) {
            TiffOutputSet exif = new TiffOutputSet();
            // The library takes longitude first and latitude second, so the fixed 139.76 goes
            // first.
            exif.setGpsInDegrees(139.76, Double.parseDouble(latitude));
            Host.writeExif(file, exif);
        }
        file.setLastModified(modified);
        // Returns the media store URI from registration, which tests compare with pager items and
        // intent data.
        return Host.register(file);
    }

    /** Opens the picture at the position of the tab's grid, as a tap on the cell does. */
    private ImageActivity open(int tab, int position) {
        // Started without an intent and then idled, so its lists are loaded before the tab
        // changes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle();
        home.getActionBar().selectTab(home.getActionBar().getTabAt(tab));
        Host.idle();
        ImageListFragment fragment = (ImageListFragment) home.getFragmentManager()
                .findFragmentByTag(tab == 1 ? "gallery" : "reduced");
        // No view is passed, so the click works on the position alone and needs no layout.
        fragment.gridView.performItemClick(null, position, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        Host.idle();
        // Layout makes the pager create its page views, which tests read with getChildAt.
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        return activity;
    }

    /**
     * R.id.textSize holds the caption: width by height, followed by the file size in parentheses
     * when it is known.
     */
    private String caption(ImageActivity activity) {
        return ((TextView) activity.findViewById(R.id.textSize)).getText().toString();
    }

    @Test
    public void pagerHoldsTheQueryNewestFirstOpensOnTheTappedPictureAndShowsIt() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, null);
        Uri middle = picture(reducedDir, "b.jpg", 480, 360, 1_100_000_000_000L, null);
        picture(reducedDir, "c.jpg", 640, 480, 1_200_000_000_000L, null);
        // d.jpg is the newest but lies outside the destination, so the reduced pager holds only
        // three pictures.
        picture(cameraDir, "d.jpg", 640, 480, 1_300_000_000_000L, null);

        // The reduced tab sorts c, b, a newest first, so position 1 is b, the middle picture.
        ImageActivity activity = open(0, 1);

        assertEquals(3, activity.adapter.getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(middle, activity.adapter.getImage(1).getUri());
        long size = new File(reducedDir, "b.jpg").length();
        // The size text is FileUtils.formatSize applied to the file's length on disk.
        assertEquals("480 x 360 (" + com.tormelor.android.imagereduce.util.FileUtils.formatSize(size) + ")", caption(activity));
        ImageView page = (ImageView) activity.pager.getChildAt(1);
        // Page 1 shows b at its full 480-pixel width.
        assertEquals(480, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void captionMarksLocationAndLeavesOutAnUnknownSize() throws Exception {
        // The row carries size 0 plus latitude and longitude columns, while the file itself has no
        // EXIF.
        File file = Host.writePicture(new File(reducedDir, "a.jpg"), 320, 240, Color.RED);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.SIZE, 0);
        values.put(MediaStore.Images.Media.LATITUDE, "35.68");
        values.put(MediaStore.Images.Media.LONGITUDE, "139.76");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        ImageActivity activity = open(0, 0);

        // With size 0 the parentheses are left out, and the location puts a drawable at the
        // caption's left, index 0.
        assertEquals("320 x 240", caption(activity));
        assertNotNull(((TextView) activity.findViewById(R.id.textSize)).getCompoundDrawables()[0]);
    }

    @Test
    public void tappingThePictureTogglesTheSystemBars() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, null);
        ImageActivity activity = open(0, 0);
        View content = activity.findViewById(android.R.id.content);

        // The first tap sets HIDE_NAVIGATION on the content view, and the second tap clears it.
        activity.pager.getChildAt(0).performClick();
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        activity.pager.getChildAt(0).performClick();
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void menuFollowsTheTabTheFilteringSettingAndTheLocation() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, "35.68");
        picture(cameraDir, "b.jpg", 320, 240, 1_000_000_000_000L, null);

        // Reduced tab with a located picture: share and maps are visible, reduce is hidden, and
        // filtering share stays hidden while check_filtering is off.
        ImageActivity reduced = open(0, 0);
        assertNotNull(((TextView) reduced.findViewById(R.id.textSize)).getCompoundDrawables()[0]);
        Menu menu = reduced.getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        assertFalse(menu.findItem(R.id.menu_reduce).isVisible());
        assertFalse(menu.findItem(R.id.menu_filtering_share).isVisible());
        assertTrue(menu.findItem(R.id.menu_maps).isVisible());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("check_filtering", true).commit();
        // Turning check_filtering on shows filtering share for the reduced tab.
        assertTrue(open(0, 0).getOptionsMenu().findItem(R.id.menu_filtering_share).isVisible());

        // The gallery tab swaps share and reduce and hides filtering share even with the setting
        // on; maps is hidden because b.jpg has no location.
        menu = open(1, 0).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_share).isVisible());
        assertTrue(menu.findItem(R.id.menu_reduce).isVisible());
        assertFalse(menu.findItem(R.id.menu_filtering_share).isVisible());
        assertFalse(menu.findItem(R.id.menu_maps).isVisible());
    }

    @Test
    public void menuActionsHandThePictureOn() throws Exception {
        Uri uri = picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, "35.68");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("check_filtering", true).commit();
        ImageActivity activity = open(0, 0);

        // On open, the share model's intent already carries this picture as its single stream.
        Intent share = ActivityChooserModel.get(activity, "share_history.xml").getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.menu_reduce);
        Intent reduce = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), reduce.getComponent().getClassName());
        assertEquals("com.example.android.imagereduce.action.REDUCE", reduce.getAction());
        assertEquals(uri.toString(), reduce.getStringExtra("com.example.android.imagereduce.DATA"));

        shadowOf(activity).clickMenuItem(R.id.menu_filtering_share);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilteringActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(uri.toString(), filter.getStringExtra("com.example.android.imagereduce.DATA"));

        shadowOf(activity).clickMenuItem(R.id.menu_open_app);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());

        shadowOf(activity).clickMenuItem(R.id.menu_maps);
        // Maps opens a geo URI with latitude first, then longitude.
        assertEquals(Uri.parse("geo:35.68,139.76"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void removeAsksThenDeletesThePictureMarksTheTabAndCloses() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, null);
        ImageActivity activity = open(0, 0);

        // Confirming the dialog deletes both row and file and sets thumbnail_refresh0, so
        // HomeActivity reloads tab 0 on return; it also finishes the viewer.
        shadowOf(activity).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertFalse(new File(reducedDir, "a.jpg").exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("thumbnail_refresh0", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void propertiesShowWhatTheFileTells() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, "35.68");
        ImageActivity activity = open(0, 0);

        shadowOf(activity).clickMenuItem(R.id.menu_property);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(reducedDir, "a.jpg").getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        // trim allows for padding around the numbers.
        assertEquals("320", ((TextView) dialog.findViewById(R.id.width)).getText().toString().trim());
        assertEquals("240", ((TextView) dialog.findViewById(R.id.height)).getText().toString().trim());
        // Shows the EXIF latitude and longitude joined by a comma.
        assertEquals("35.68,139.76", ((TextView) dialog.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void aPictureWhoseFileIsGoneStillPagesAndShowsItsProperties() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L, null);
        picture(reducedDir, "b.jpg", 320, 240, 1_100_000_000_000L, null);
        // The file of a.jpg is deleted but its registration stays, so a still pages as the older
        // item.
        new File(reducedDir, "a.jpg").delete();
        // Opens on b, the newest; page 1 is then a, whose file is missing.
        ImageActivity activity = open(0, 0);

        activity.pager.setCurrentItem(1);
        Host.idle();
        assertEquals(1, activity.pager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.menu_property);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(reducedDir, "a.jpg").getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        // A missing file reads as "0 Bytes", and the location row is hidden.
        assertEquals("0 Bytes", ((TextView) dialog.findViewById(R.id.size)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.location).getVisibility());
    }
}
