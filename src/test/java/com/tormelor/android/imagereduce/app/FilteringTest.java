/*
 * Robolectric tests of FilteringActivity, each started with a prepared source picture. setUp
 * writes a 200x100 solid-colour JPEG named src.jpg into the reduced directory, adds an orientation
 * tag and an original date-time tag through Host.writeExif, and registers the file to get the
 * source Uri. Each test drives the screen by clicking views, calls Host.idle, and then checks the
 * shown bitmap, the preview selection, the written file and its EXIF, the shared intent and the
 * stored preferences.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class FilteringTest {
    /**
     * Indices of previews in the strip of 21. Index 0 is the unfiltered picture, which is selected
     * at start and is the fallback for an unknown stored name.
     */
    private static final int LIGHTER = 4;
    private static final int MEDIUM_CONTRAST = 7;
    private static final int GRAYSCALE = 20;
    private Context context;
    private SharedPreferences prefs;
    private Uri source;
    private ActivityController<FilteringActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Host.install runs before any storage path or the application is used.
        Host.install();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File file = new File(StorageDirs.getReducedDirectory(), "src.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Red 200 against blue 60 lets the first test see red lead by more than 60 even after JPEG
        // loss, and it gives three unequal channels for the grayscale check.
        new Canvas(bitmap).drawColor(Color.rgb(200, 120, 60));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        TiffOutputSet exif = new TiffOutputSet();
        // The orientation and the original date-time are the tags later expected to reappear in
        // the output.
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2001:02:03 04:05:06");
        source = Host.register(Host.writeExif(file, exif));
    }

    /** Starts the screen as the viewer's filter-and-share item does. */
    private FilteringActivity start(Bundle saved) {
        Intent intent = new Intent(context, FilteringActivity.class)
                .putExtra("com.example.android.imagereduce.DATA", source.toString());
        controller = Robolectric.buildActivity(FilteringActivity.class, intent);
        // Given a Bundle, setup passes it as saved state, as a recreated activity would get it.
        if (saved == null) {
            controller.setup();
        } else {
            controller.setup(saved);
        }
        Host.idle();
        return controller.get();
    }

    private static Bitmap shown(FilteringActivity activity) {
        // Assumes the gpuimage view holds a BitmapDrawable; anything else fails the cast.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.gpuimage)).getDrawable()).getBitmap();
    }

    private static View preview(FilteringActivity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.previews)).getChildAt(index);
    }

    private static int selectedPreview(FilteringActivity activity) {
        // Returns -1 when no preview shows the marker, and fails the test if two do.
        int selected = -1;
        for (int i = 0; i < 21; i++) {
            if (preview(activity, i).findViewById(R.id.previewSelected).getVisibility() == View.VISIBLE) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }

    private static double brightness(int pixel) {
        // Mean of the three channels. The source colour gives (200 + 120 + 60) / 3 = 126.7.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3.0;
    }

    private File output() {
        // Everything except src.jpg counts as output, and exactly one such file is required.
        File[] files = new File(StorageDirs.getReducedDirectory()).listFiles((dir, name) -> !name.equals("src.jpg"));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void tappingAPreviewShowsThePictureThroughThatFilter() {
        FilteringActivity activity = start(null);
        assertEquals(21, ((LinearLayout) activity.findViewById(R.id.previews)).getChildCount());
        assertEquals(0, selectedPreview(activity));
        // (100, 50) is the centre of the 200x100 picture.
        int original = shown(activity).getPixel(100, 50);
        assertTrue(Color.red(original) > Color.blue(original) + 60);

        preview(activity, GRAYSCALE).findViewById(R.id.previewImage).performClick();

        assertEquals(GRAYSCALE, selectedPreview(activity));
        int gray = shown(activity).getPixel(100, 50);
        // Grayscale is checked as equal channels rather than as a particular value.
        assertEquals(Color.red(gray), Color.green(gray));
        assertEquals(Color.green(gray), Color.blue(gray));
    }

    @Test
    public void toycamAddsTheVignetteAndSwapsThePreviewIcons() {
        FilteringActivity activity = start(null);
        ImageView icon = (ImageView) preview(activity, 0).findViewById(R.id.previewImage);
        // The first preview's icon is measured before toycam is switched on, so the same icon can
        // be compared afterwards.
        double plainIcon = brightness(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5));
        Bitmap plain = shown(activity);
        // Without toycam, the corner and the centre of the plain colour differ by at most 3.
        assertEquals(brightness(plain.getPixel(100, 50)), brightness(plain.getPixel(1, 1)), 3);

        activity.findViewById(R.id.toycamBox).performClick();

        assertTrue(((CheckBox) activity.findViewById(R.id.toycam)).isChecked());
        assertTrue(brightness(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5)) < plainIcon);
        Bitmap toycam = shown(activity);
        // The vignette must darken the corner (1, 1) by more than 40 below the centre.
        assertTrue(brightness(toycam.getPixel(1, 1)) < brightness(toycam.getPixel(100, 50)) - 40);
    }

    @Test
    public void applyWritesTheFilteredPictureWithExifAndSharesIt() throws Exception {
        FilteringActivity activity = start(null);
        preview(activity, LIGHTER).findViewById(R.id.previewImage).performClick();

        activity.findViewById(R.id.apply).performClick();
        Host.idle();

        File output = output();
        Bitmap before = BitmapFactory.decodeFile(new File(StorageDirs.getReducedDirectory(), "src.jpg").getPath());
        Bitmap after = BitmapFactory.decodeFile(output.getPath());
        // Width 200 means the pixels are written unrotated, and orientation 6 is carried only as a
        // tag.
        assertEquals(200, after.getWidth());
        // The lighter filter must raise the centre's brightness by more than 10 over the source.
        assertTrue(brightness(after.getPixel(100, 50)) > brightness(before.getPixel(100, 50)) + 10);
        ExifInterface exif;
        try (InputStream in = new BufferedInputStream(new FileInputStream(output))) {
            exif = new ExifInterface(in);
        }
        assertEquals(6, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("2001:02:03 04:05:06", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // Pixel dimensions are written for the output's 200x100 size, and make and model come from
        // Build.
        assertEquals(200, exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(100, exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser, and the actual send intent sits inside it under
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("media", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        ComponentName send = new ComponentName(context, SendActivity.class);
        // SendActivity is disabled while sharing and enabled again once the screen comes back
        // through restart, after which the screen finishes.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(send));
        controller.pause().stop().restart().start().resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(send));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelClosesTheScreen() {
        FilteringActivity activity = start(null);
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAppliedFilterAndToycamAreWhereTheScreenStartsNextTime() throws Exception {
        FilteringActivity activity = start(null);
        preview(activity, MEDIUM_CONTRAST).findViewById(R.id.previewImage).performClick();
        activity.findViewById(R.id.toycamBox).performClick();
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // The selection is saved by index under this key before apply is pressed.
        assertEquals(MEDIUM_CONTRAST, saved.getInt("com.tormelor.android.imagereduce.FILTER_INDEX"));

        activity.findViewById(R.id.apply).performClick();
        Host.idle();
        // Apply stores the filter by name, not by index, along with the toycam flag.
        assertEquals("medium_contrast", prefs.getString("filter_name", ""));
        assertTrue(prefs.getBoolean("filter_toycam", false));

        // A new start with no saved state takes both the filter and toycam back from preferences.
        FilteringActivity again = start(null);
        assertEquals(MEDIUM_CONTRAST, selectedPreview(again));
        assertTrue(((CheckBox) again.findViewById(R.id.toycam)).isChecked());
    }

    @Test
    public void toycamWithoutAFilterDarkensTheCornersOfTheOutput() throws Exception {
        FilteringActivity activity = start(null);
        activity.findViewById(R.id.toycamBox).performClick();

        activity.findViewById(R.id.apply).performClick();
        Host.idle();

        Bitmap after = BitmapFactory.decodeFile(output().getPath());
        assertTrue(brightness(after.getPixel(1, 1)) < brightness(after.getPixel(100, 50)) - 40);
        // The default "x" proves that an empty name was written, not merely left unset.
        assertEquals("", prefs.getString("filter_name", "x"));
        assertTrue(prefs.getBoolean("filter_toycam", false));
    }

    @Test
    public void runningOutOfMemoryIsReportedAndACancelBeforeTheRunEndsQuietly() throws Exception {
        FilteringActivity activity = start(null);
        String dir = StorageDirs.getReducedDirectory();
        ImageReduceTask task = new ImageReduceTask(activity, activity, dir, 0);
        // The private filter field is replaced by reflection with one whose apply throws
        // OutOfMemoryError, so the out-of-memory report is reached without exhausting memory.
        Field filter = ImageReduceTask.class.getDeclaredField("filter");
        filter.setAccessible(true);
        filter.set(task, new GPUImageFilter() {
            @Override
            public void apply(int[] pixels, int width, int height) {
                throw new OutOfMemoryError();
            }
        });
        ArrayList<Uri> sources = new ArrayList<>();
        sources.add(source);
        Bundle options = new Bundle();
        // The sources travel in a Bundle under SRC_URIS, which is how the task takes them.
        options.putParcelableArrayList("com.example.android.imagereduce.SRC_URIS", sources);
        task.execute(options);
        Host.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.reduce_out_of_memory), shadowOf(error).getMessage().toString());
        error.dismiss();

        // A second task is cancelled before it ever runs. The latest dialog is still the dismissed
        // error, so isShowing being false means no new dialog appeared.
        new ImageReduceTask(activity, activity, dir, 0).cancel(true);
        Host.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Neither run may leave a written JPEG beside src.jpg.
        assertEquals(0, new File(dir).list((d, name) -> name.endsWith(".jpg") && !name.equals("src.jpg")).length);
    }

    @Test
    public void anUnknownStoredNameStartsWithoutAFilterAndASavedIndexWins() {
        // A stored name that matches no filter falls back to index 0.
        prefs.edit().putString("filter_name", "retired").commit();
        assertEquals(0, selectedPreview(start(null)));

        Bundle saved = new Bundle();
        // Saved state outranks the stored name, and with no stored toycam flag the box stays
        // clear.
        saved.putInt("com.tormelor.android.imagereduce.FILTER_INDEX", GRAYSCALE);
        assertEquals(GRAYSCALE, selectedPreview(start(saved)));
        assertFalse(((CheckBox) controller.get().findViewById(R.id.toycam)).isChecked());
    }
}
