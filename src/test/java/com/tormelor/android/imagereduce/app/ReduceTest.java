/*
 * Runs the reduce flow end to end on pictures written under DCIM/Camera, each carrying EXIF
 * orientation 6, an original date and a GPS location. Each test starts SendActivity or
 * PickActivity with an intent, idles, and drives the fragment's preset list, option views and
 * dialogs. It then inspects the .jpg files that appear in the reduced directory, the shared or
 * returned intent, and the enabled state of the three entry activities. Other tests cover options
 * that persist across activities, cancelling, error dialogs, and file descriptors left open after
 * reading a picture's size.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.FileUtils;
import com.tormelor.android.imagereduce.util.ImageUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReduceTest {
    private Context context;
    private File reducedDir;
    private File cameraDir;
    /**
     * Each call to send replaces this field, so controller.get() always refers to the SendActivity
     * started most recently.
     */
    private ActivityController<SendActivity> controller;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        reducedDir = new File(StorageDirs.getReducedDirectory());
        cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /** A JPEG with orientation 6, an original date and a location, written by Commons Imaging. */
    private Uri photo(String name, int width, int height) throws Exception {
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2001:02:03 04:05:06");
        // The arguments are longitude, then latitude, which is why the location later reads back
        // as 35.68, 139.76.
        exif.setGpsInDegrees(139.76, 35.68);
        File file = Host.writePicture(new File(cameraDir, name), width, height, Color.RED);
        // The EXIF is written into the picture file, and the file is then registered with Host to
        // get the Uri that the tests send.
        return Host.register(Host.writeExif(file, exif));
    }

    private ActionFragment send(Intent intent) {
        // setup() carries the activity through creation to resumed. The controller is kept so that
        // tests can later check results or drive more lifecycle steps.
        controller = Robolectric.buildActivity(SendActivity.class, intent).setup();
        Host.idle();
        return controller.get().sendFragment;
    }

    private ActionFragment sendOne(Uri uri) {
        return send(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
    }

    private void choosePreset(ActionFragment fragment, int position) {
        fragment.actionList.performItemClick(null, position, 0);
        Host.idle();
    }

    private File[] outputs() {
        File[] files = reducedDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles returns null when the directory does not exist, so this returns an empty array
        // and "no output" counts as 0.
        return files == null ? new File[0] : files;
    }

    /** Read from a stream: Robolectric can mix up the descriptors of files left open. */
    private static ExifInterface exif(File file) throws Exception {
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
            return new ExifInterface(in);
        }
    }

    private Intent sharedIntent(Activity activity) {
        // The share must be wrapped in a chooser, and the shared intent is returned from inside
        // it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private int enabledState(Class<?> activity) {
        // This returns COMPONENT_ENABLED_STATE_DEFAULT for a component whose state was never set.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, activity));
    }

    @Test
    public void sendOfOnePictureShowsItsSizeAndThePresetsThenReducesAndShares() throws Exception {
        Uri source = photo("src.jpg", 1600, 1200);
        ActionFragment fragment = sendOne(source);

        // The help text must contain the source size, and 13 presets are listed.
        assertTrue(((TextView) fragment.getView().findViewById(R.id.helpView)).getText().toString().contains("1600 x 1200"));
        assertEquals(13, fragment.actionList.getCount());
        View row = fragment.actionList.getAdapter().getView(0, null, fragment.actionList);
        assertEquals("Mobile", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("640 x 480, quality 95", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // Preset 0 is 640 x 480. A 1600 x 1200 source has the same 4:3 shape, so the output must
        // be exactly 640 x 480.
        choosePreset(fragment, 0);

        File[] outputs = outputs();
        assertEquals(1, outputs.length);
        // The default output name is 16 digits followed by .jpg.
        assertTrue(outputs[0].getName().matches("\\d{16}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputs[0].getPath(), options);
        assertEquals(640, options.outWidth);
        assertEquals(480, options.outHeight);
        // A toast reports the output file's size, formatted the same way as FileUtils.formatSize.
        assertEquals(FileUtils.formatSize(outputs[0].length()), ShadowToast.getTextOfLatestToast());
        Intent shared = sharedIntent(controller.get());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri result = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("media", result.getAuthority());
        // While the chooser is showing, all three entry activities are expected to be disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(ListActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(PickActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(SendActivity.class));

        // Only after the main looper advances 5 seconds is SendActivity expected to be enabled
        // again and finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(SendActivity.class));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void exifIsKeptOrDroppedAsTheOptionsSay() throws Exception {
        Uri source = photo("src.jpg", 1600, 1200);
        ActionFragment fragment = sendOne(source);
        choosePreset(fragment, 0);
        // With the default options, orientation 6 is kept as a tag, the pixels stay 640 wide, and
        // the date and location are dropped.
        ExifInterface kept = exif(outputs()[0]);
        assertEquals(6, kept.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(640, kept.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertNull(kept.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertFalse(kept.getLatLong(new float[2]));
        // The first output is deleted so that outputs()[0] below is the second run's file.
        outputs()[0].delete();

        fragment = sendOne(source);
        View view = fragment.getView();
        // Clicking these four bases toggles the options: orientation is applied to the pixels, the
        // date and location are kept, and the source name is reused.
        view.findViewById(R.id.orientationBase).performClick();
        view.findViewById(R.id.datetimeBase).performClick();
        view.findViewById(R.id.gpsBase).performClick();
        view.findViewById(R.id.samenameBase).performClick();
        choosePreset(fragment, 0);

        File output = outputs()[0];
        assertEquals("src.jpg", output.getName());
        ExifInterface applied = exif(output);
        // After the rotation is applied, the tag becomes 1 and the picture is 480 x 640, with the
        // dimension tags and the decoded width both matching.
        assertEquals(1, applied.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(480, applied.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(640, applied.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        assertEquals("2001:02:03 04:05:06", applied.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        float[] location = new float[2];
        assertTrue(applied.getLatLong(location));
        assertEquals(35.68, location[0], 0.001);
        assertEquals(139.76, location[1], 0.001);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), options);
        assertEquals(480, options.outWidth);
    }

    @Test
    public void sendMultipleReducesEveryPictureAndSharesThemTogether() throws Exception {
        ArrayList<Uri> sources = new ArrayList<>(Arrays.asList(photo("a.jpg", 1600, 1200), photo("b.jpg", 1200, 1600)));
        ActionFragment fragment = send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, sources));
        assertTrue(((TextView) fragment.getView().findViewById(R.id.helpView)).getText().toString().startsWith("2 pictures"));

        // Preset 1 is applied to both pictures, so the progress maximum equals the number of
        // pictures, 2.
        choosePreset(fragment, 1);

        assertEquals(2, fragment.progressDialog.getMax());
        assertEquals(2, outputs().length);
        Intent shared = sharedIntent(controller.get());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(SendActivity.class));

        // A full restart, rather than the 5-second delay, is expected to re-enable the activities
        // and finish this one.
        controller.pause().stop().restart().start().resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(SendActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(ListActivity.class));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pickStartsThePickerAndReturnsTheReducedPicture() throws Exception {
        Uri source = photo("src.jpg", 1600, 1200);
        PickActivity activity = Robolectric.buildActivity(PickActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        Host.idle();
        // PickActivity starts a chooser around GET_CONTENT for a result, and it is disabled while
        // the chooser is open.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(PickActivity.class));

        // The picker's result is fed in directly. That result re-enables PickActivity, and the
        // reduction is then chosen from the same fragment.
        activity.fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(source));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(PickActivity.class));
        choosePreset(activity.fragment, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        // The returned Uri must resolve, through its _data column, to the file just written in the
        // reduced directory.
        assertEquals(outputs()[0].getPath(), queryPath(result));
        assertTrue(activity.isFinishing());

        PickActivity cancelled = Robolectric.buildActivity(PickActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup().get();
        // A cancelled pick, with a null intent, only finishes the activity.
        cancelled.fragment.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    private String queryPath(Uri uri) {
        // Assumes that the query returns at least one row, and reads the first one.
        android.database.Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    @Test
    public void longPressReducesWithTheChosenQuality() throws Exception {
        Uri source = photo("src.jpg", 1600, 1200);
        long[] sizes = new long[2];
        int[] choices = { 0, 3 };
        for (int i = 0; i < 2; i++) {
            ActionFragment fragment = sendOne(source);
            // The layout gives the list a child at position 5 for the context menu to open on.
            Host.layout(controller.get().getWindow().getDecorView(), 480, 800);
            fragment.actionList.showContextMenuForChild(fragment.actionList.getChildAt(5));
            Host.idle();
            // The context menu's second entry opens a list of four qualities. Each pass picks a
            // different one and deletes its output, so outputs()[0] is always the new file.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            Host.idle();
            AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(4, quality.getListView().getCount());
            shadowOf(quality).clickOnItem(choices[i]);
            Host.idle();
            File output = outputs()[0];
            sizes[i] = output.length();
            output.delete();
        }
        // Quality choice 0 is expected to give a smaller file than choice 3 for the same source
        // and preset.
        assertTrue(sizes[0] < sizes[1]);
    }

    @Test
    public void optionBoxesThePanelAndTheHelpKeepTheirState() throws Exception {
        Uri source = photo("src.jpg", 640, 480);
        ActionFragment fragment = sendOne(source);
        View view = fragment.getView();
        // These clicks check the GPS option, switch the panel to min, and close the help.
        view.findViewById(R.id.gpsBase).performClick();
        view.findViewById(R.id.min).performClick();
        view.findViewById(R.id.helpClose).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.maxOption).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.helpBase).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.helpSingle).getVisibility());

        // A second SendActivity must show the same state: both GPS boxes checked, the max panel
        // hidden, and only the short help showing the size.
        view = sendOne(source).getView();

        assertTrue(((android.widget.CheckBox) view.findViewById(R.id.gpsCheck)).isChecked());
        assertTrue(((android.widget.CheckBox) view.findViewById(R.id.gpsCheck2)).isChecked());
        assertEquals(View.GONE, view.findViewById(R.id.maxOption).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.minOption).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.helpSingle).getVisibility());
        assertEquals("640 x 480", ((TextView) view.findViewById(R.id.helpSingle)).getText().toString());
    }

    @Test
    public void cancellingTheProgressLeavesNoOutputAndSharesNothing() throws Exception {
        ActionFragment fragment = sendOne(photo("src.jpg", 1600, 1200));
        // The click is not followed by an idle, so the reduction is still pending when cancel
        // runs. Idling after the cancel must then produce no file and start no share.
        fragment.actionList.performItemClick(null, 0, 0);

        shadowOf(fragment.progressDialog).getOnCancelListener().onCancel(fragment.progressDialog);
        Host.idle();

        assertEquals(0, outputs().length);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void readingThePictureSizeLeavesNoFileOpen() throws Exception {
        Uri source = photo("src.jpg", 640, 480);
        // This counts the process's open descriptors through the Linux /proc file system. Reading
        // the size 20 times must add fewer than 5 descriptors.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        int[] size = new int[2];
        for (int i = 0; i < 20; i++) {
            assertTrue(ImageUtils.readDimensions(context.getContentResolver(), source, size));
        }
        assertEquals(640, size[0]);
        assertTrue(descriptors.list().length < open + 5);
    }

    @Test
    public void unreadablePicturesAndMissingStreamsAreReported() throws Exception {
        File text = new File(cameraDir, "notes.jpg");
        text.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        // A text file named .jpg must produce the reduce_error dialog and no output.
        ActionFragment fragment = sendOne(Host.register(text));
        choosePreset(fragment, 0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.reduce_error), shadowOf(error).getMessage().toString());
        assertEquals(0, outputs().length);

        // A send carrying only EXTRA_TEXT is reported as not supported, and confirming the dialog
        // finishes the activity.
        send(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "hello"));
        AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.notsupported), shadowOf(notSupported).getMessage().toString());
        notSupported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(controller.get().isFinishing());

        // A SEND_MULTIPLE with no streams must show its own new dialog, which is checked by
        // identity against the previous one, with the same message.
        send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != notSupported);
        assertEquals(context.getString(R.string.notsupported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
