/*
 * Robolectric tests for the reduction helpers. They cover sample size, scale matrix and EXIF
 * orientation maths in ImageUtils, a full ReduceTask run for each orientation, and preset quality
 * levels and labels in PresetStore. They also cover file naming and size formatting in FileUtils,
 * and the one-time preset upgrades stored in default shared preferences. Temporary folders from
 * the rule hold the pictures and outputs.
 */
package com.tormelor.android.imagereduce.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.tormelor.android.imagereduce.host.Host;

import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReduceRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sampleSizeHalvesUntilTheLongSideFits() {
        // The examples fit doubling while the side divided by the sample is still at least the
        // target: 4000 gives 2000, then 1000, so 4; 800 is below 1024, so 1; 1024 equals the
        // target, so it still doubles to 2.
        assertEquals(4, ImageUtils.inSampleSize(4000, 3000, 1024, 768));
        assertEquals(1, ImageUtils.inSampleSize(800, 600, 1024, 768));
        assertEquals(2, ImageUtils.inSampleSize(1024, 600, 1024, 768));
    }

    @Test
    public void scaleMatrixKeepsTheAspectAndCoversTheTarget() {
        float[] values = new float[9];
        Matrix cover = ImageUtils.scaleMatrix(400, 300, 200, 200);
        cover.getValues(values);
        // The cover scale is the larger ratio, max(200/400, 200/300) = 0.667, on both axes;
        // 1600x1200 to 640x480 gives 0.4 either way.
        assertEquals(0.667f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(0.667f, values[Matrix.MSCALE_Y], 0.001f);
        ImageUtils.scaleMatrix(1600, 1200, 640, 480).getValues(values);
        assertEquals(0.4f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(0.4f, values[Matrix.MSCALE_Y], 0.001f);
    }

    @Test
    public void orientationCodesMapToDegrees() {
        assertEquals(0, ImageUtils.orientationToDegrees(1));
        assertEquals(180, ImageUtils.orientationToDegrees(3));
        assertEquals(90, ImageUtils.orientationToDegrees(6));
        assertEquals(270, ImageUtils.orientationToDegrees(8));
        // Codes 5 and 2 also carry a mirror; they map to 270 and 0.
        assertEquals(270, ImageUtils.orientationToDegrees(5));
        assertEquals(0, ImageUtils.orientationToDegrees(2));
    }

    /** Reduces an 800x400 picture, red on its left half, to 400x200; its EXIF says the orientation. */
    private Bitmap reduceWithOrientationApplied(int orientation) throws Exception {
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) orientation);
        File source = Host.writeExif(Host.writePicture(folder.newFile("source.jpg"), 800, 400, Color.RED), exif);
        File dir = folder.newFolder();
        // The path of the single output is kept in this one-element array so the anonymous
        // callback can set it.
        String[] written = new String[1];
        ReduceCallback callback = new ReduceCallback() {
            public void dismissProgress() { }
            public void showProgress(int progress) { }
            public void showError(Bundle message) { }
            public void onSingleResult(String dstPath, int dstOrientation) { written[0] = dstPath; }
            public void onMultipleResults(ArrayList results) { }
        };
        Bundle options = new Bundle();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(source));
        // Source uris, target width and height, and quality are passed under these keys; the
        // target is 400x200.
        options.putParcelableArrayList("com.example.android.imagereduce.SRC_URIS", uris);
        options.putInt("x", 400);
        options.putInt("y", 200);
        options.putInt("quality", 95);
        new ReduceTask(RuntimeEnvironment.getApplication(), dir.getPath(), callback).execute(options);
        Host.idle();
        // Deleting the source lets the next call create source.jpg again, since
        // TemporaryFolder.newFile fails on a file that already exists.
        source.delete();
        return BitmapFactory.decodeFile(written[0]);
    }

    private static boolean red(int color) {
        // Counts a pixel as red when red is high and green low, with room for JPEG error.
        return Color.red(color) > 200 && Color.green(color) < 60;
    }

    @Test
    public void appliedOrientationTurnsThePixels() throws Exception {
        Host.install();
        // Orientation 6 turns the 400x200 result upright to 200x400, with the red half on top.
        Bitmap turned90 = reduceWithOrientationApplied(6);
        assertEquals(200, turned90.getWidth());
        assertTrue(red(turned90.getPixel(100, 20)) && !red(turned90.getPixel(100, 380)));
        // Orientation 8 puts red at the bottom; 3 keeps 400 wide with red moved right; mirror code
        // 2 also keeps 400 wide with red on the right.
        Bitmap turned270 = reduceWithOrientationApplied(8);
        assertTrue(!red(turned270.getPixel(100, 20)) && red(turned270.getPixel(100, 380)));
        Bitmap turned180 = reduceWithOrientationApplied(3);
        assertEquals(400, turned180.getWidth());
        assertTrue(!red(turned180.getPixel(20, 100)) && red(turned180.getPixel(380, 100)));
        Bitmap mirrored = reduceWithOrientationApplied(2);
        assertEquals(400, mirrored.getWidth());
        assertTrue(!red(mirrored.getPixel(20, 100)) && red(mirrored.getPixel(380, 100)));
    }

    @Test
    public void qualityLevelsAndPresetLabels() {
        assertEquals(75, PresetStore.qualityForLevel(0));
        assertEquals(85, PresetStore.qualityForLevel(1));
        assertEquals(95, PresetStore.qualityForLevel(2));
        assertEquals(100, PresetStore.qualityForLevel(3));
        // An out-of-range level 7 falls back to 75, the quality of level 0.
        assertEquals(75, PresetStore.qualityForLevel(7));
        PresetStore store = new PresetStore(RuntimeEnvironment.getApplication());
        // Built-in presets are named by negative numbers; an unknown one such as -14, or a custom
        // name, is returned as given.
        assertEquals("Phone", store.actionLabel("-3"));
        assertEquals("Square full HD", store.actionLabel("-12"));
        assertEquals("-14", store.actionLabel("-14"));
        assertEquals("mine", store.actionLabel("mine"));
    }

    @Test
    public void fileNamesAreUniqueAndTimestamped() throws Exception {
        File dir = folder.newFolder();
        // The new name takes the source's base name with the given extension; with photo.jpg and
        // photo(2).jpg taken, the next free one is photo(3).jpg.
        assertEquals(new File(dir, "photo.jpg").getPath(), FileUtils.uniqueFilePath("/x/photo.png", dir.getPath(), ".jpg"));
        new File(dir, "photo.jpg").createNewFile();
        new File(dir, "photo(2).jpg").createNewFile();
        assertEquals(new File(dir, "photo(3).jpg").getPath(), FileUtils.uniqueFilePath("/x/photo.png", dir.getPath(), ".jpg"));

        String first = FileUtils.timestampedPathDefault(dir.getPath(), ".jpg");
        // Timestamped names are 14 digits and then a two-digit counter; once the first file
        // exists, the next path differs and ends in 00 or 01.
        assertTrue(new File(first).getName().matches("\\d{14}00\\.jpg"));
        new File(first).createNewFile();
        String second = FileUtils.timestampedPath(dir.getPath(), 1, ".jpg");
        assertTrue(new File(second).getName().matches("\\d{14}0[01]\\.jpg"));
        assertTrue(!second.equals(first));
    }

    @Test
    public void sizesAreFormattedInBinaryUnitsAndTruncated() {
        assertEquals("999 Bytes", FileUtils.formatSize(999));
        // Units are powers of 1024 and digits are cut, not rounded: 1000 / 1024 = 0.976 shows
        // 0.97, 1000000 / 1048576 = 0.954 shows 0.95, and 1610612736 is 1.5 GB; a whole 1 MB is
        // padded to three places.
        assertEquals("0.97 KB", FileUtils.formatSize(1000));
        assertEquals("0.95 MB", FileUtils.formatSize(1000000));
        assertEquals("  1 MB", FileUtils.formatSize(1048576));
        assertEquals("1.50 GB", FileUtils.formatSize(1610612736L));
    }

    @Test
    public void presetUpgradesAppendOnceToAStoredListOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PresetStore store = new PresetStore(context);
        store.addQwxgaPreset();
        store.addSquarePresets();
        // With no stored list the upgrades only set their flags and add nothing, leaving
        // action_items unset.
        assertTrue(prefs.getBoolean("action_qwxga", false) && prefs.getBoolean("action_square", false));
        assertEquals("", prefs.getString("action_items", ""));

        prefs.edit().putString("action_items", "[{\"name\":\"mine\",\"x\":100,\"y\":50,\"quality\":1}]")
                .putBoolean("action_qwxga", false).putBoolean("action_square", false).commit();
        store.addQwxgaPreset();
        store.addSquarePresets();
        store.addQwxgaPreset();
        store.addSquarePresets();

        JSONArray items = new JSONArray(prefs.getString("action_items", ""));
        assertEquals(6, items.length());
        // The appended items follow the custom one: -13 comes first at index 1, and -12 comes last
        // at index 5.
        assertEquals(-13, items.getJSONObject(1).getInt("name"));
        assertEquals(-12, items.getJSONObject(5).getInt("name"));
    }
}
