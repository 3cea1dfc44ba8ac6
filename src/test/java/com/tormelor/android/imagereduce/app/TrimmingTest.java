/*
 * Robolectric tests for square trimming. JPEGs are shared to SendActivity and the square preset is
 * tapped. The TrimmingActivity it starts for a result is driven by touch events and buttons, and
 * its result is handed back to SendActivity so the reduced files can be decoded and checked by
 * colour. Pictures are drawn half red, half blue along their long side, so the colours at the
 * edges of a square output show where the crop window sat. The send field keeps the SendActivity
 * controller from reduceSquare until finishReduce, so a test calls them in that order.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrimmingTest {
    /**
     * Position of the square preset in the send screen's action list, passed to performItemClick.
     */
    private static final int SQUARE_PRESET = 9;
    private Context context;
    private File cameraDir;
    private ActivityController<SendActivity> send;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        // Pictures are written under DCIM/Camera on emulated external storage.
        cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    private Uri picture(String name, int width, int height) throws Exception {
        // Writes the picture, then registers it with Host to get the uri that the share intent
        // carries.
        return Host.register(draw(name, width, height));
    }

    /** A JPEG whose first half along the long side is red and whose second half is blue. */
    private File draw(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // For a wide or square picture the red rectangle covers the left half over the full
        // height; for a tall one it covers the top half over the full width. Example: 1700x800 is
        // red from x 0 to 850.
        canvas.drawRect(0, 0, width >= height ? width / 2f : width, width >= height ? height : height / 2f, red);
        File file = new File(cameraDir, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Starts the reduce screen on the pictures, taps the square preset and returns the trimming intent. */
    private Intent reduceSquare(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.Arrays.asList(uris)));
        send = Robolectric.buildActivity(SendActivity.class, intent).setup();
        Host.idle();
        send.get().sendFragment.actionList.performItemClick(null, SQUARE_PRESET, 0);
        Host.idle();
        // The preset starts TrimmingActivity for a result; the test fails here if anything else
        // was started.
        ShadowActivity.IntentForResult trimming = shadowOf(send.get()).getNextStartedActivityForResult();
        assertEquals(TrimmingActivity.class.getName(), trimming.intent.getComponent().getClassName());
        // The same launch is also queued as a plain started activity; popping it here lets
        // finishReduce's getNextStartedActivity see what the result starts.
        shadowOf(send.get()).getNextStartedActivity();
        return trimming.intent;
    }

    private TrimmingActivity trim(Intent intent) {
        TrimmingActivity activity = Robolectric.buildActivity(TrimmingActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** Hands the trimming result back to the reduce screen and returns the shared pictures. */
    private List<Bitmap> finishReduce(Intent trimming, Activity trimmed) {
        // Delivers the trimming activity's result code and intent to SendActivity, matched to the
        // original request intent.
        shadowOf(send.get()).receiveResult(trimming, shadowOf(trimmed).getResultCode(), shadowOf(trimmed).getResultIntent());
        Host.idle();
        // The reduce ends in a chooser whose EXTRA_INTENT carries the output uris in EXTRA_STREAM,
        // in the order the pictures were given.
        Intent chooser = shadowOf(send.get()).getNextStartedActivity();
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Object uri : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Each output uri is resolved to its file path through the _data column, and the file
            // is decoded from disk.
            Cursor cursor = context.getContentResolver().query((Uri) uri, new String[] { "_data" }, null, null, null);
            cursor.moveToFirst();
            bitmaps.add(BitmapFactory.decodeFile(cursor.getString(0)));
            cursor.close();
        }
        return bitmaps;
    }

    private static MotionEvent event(long time, int action, float x, float y) {
        // Down time and event time are the same and meta state is 0; callers space the times
        // themselves.
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    /**
     * One gesture along y = 10: down at fromX, a single move to toX 100 ms later, then up 100 ms
     * after that.
     */
    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, fromX, 10));
        view.dispatchTouchEvent(event(time + 100, MotionEvent.ACTION_MOVE, toX, 10));
        view.dispatchTouchEvent(event(time + 200, MotionEvent.ACTION_UP, toX, 10));
    }

    private static void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        // Two taps at (20, 20), each 50 ms long, starting 150 ms apart.
        for (long start : new long[] { time, time + 150 }) {
            view.dispatchTouchEvent(event(start, MotionEvent.ACTION_DOWN, 20, 20));
            view.dispatchTouchEvent(event(start + 50, MotionEvent.ACTION_UP, 20, 20));
        }
    }

    private static int colorAt(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Classifies a pixel with room for JPEG error: strong red with little blue is RED, the
        // reverse is BLUE, and anything else is BLACK, meaning neither.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
                : Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : Color.BLACK;
    }

    @Test
    public void eachNonSquarePictureIsTrimmedWhereTheWindowWasLeft() throws Exception {
        // Three inputs: 1700x800 wide, 500x500 square and 400x800 tall.
        Intent intent = reduceSquare(picture("wide.jpg", 1700, 800), picture("square.jpg", 500, 500),
                picture("tall.jpg", 400, 800));
        TrimmingActivity activity = trim(intent);
        // Trimming opens on the wide picture with applyNext shown, since another non-square
        // picture follows.
        assertEquals(View.VISIBLE, activity.trimmingView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.applyNext).getVisibility());

        // Dragging far past the end clamps the window at the far side, 1700 - 800 = 900 along the
        // long side.
        drag(activity.trimmingView, 10, 5000);
        // The window at the far end: the view's rounding can put it a few pixels past 1700 - 800.
        assertTrue(activity.trimmingView.getPosition() >= 900f);
        // applyNext moves on to the tall picture; the square one is skipped, so apply shows as it
        // does on the last picture.
        activity.findViewById(R.id.applyNext).performClick();
        Host.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.apply).getVisibility());
        // A double tap centres the window: (800 - 400) / 2 = 200, within 1.
        doubleTap(activity.trimmingView);
        assertEquals(context.getString(R.string.center), ShadowToast.getTextOfLatestToast());
        assertEquals(200f, activity.trimmingView.getPosition(), 1f);
        activity.findViewById(R.id.apply).performClick();
        assertTrue(activity.isFinishing());

        List<Bitmap> outputs = finishReduce(intent, activity);
        assertEquals(3, outputs.size());
        // The wide crop covers x 900 to 1700, all blue since red ends at 850, so both edges of the
        // 480-pixel output are blue.
        Bitmap wide = outputs.get(0);
        assertEquals(480, wide.getWidth());
        assertEquals(480, wide.getHeight());
        assertEquals(Color.BLUE, colorAt(wide, 10, 240));
        assertEquals(Color.BLUE, colorAt(wide, 470, 240));
        // The square picture is reduced whole, keeping red on its left and blue on its right.
        Bitmap square = outputs.get(1);
        assertEquals(Color.RED, colorAt(square, 10, 240));
        assertEquals(Color.BLUE, colorAt(square, 470, 240));
        // The tall crop covers rows 200 to 600 with red down to 400, so the top of the output is
        // red and the bottom blue.
        Bitmap tall = outputs.get(2);
        assertEquals(Color.RED, colorAt(tall, 240, 10));
        assertEquals(Color.BLUE, colorAt(tall, 240, 470));
    }

    @Test
    public void allSquarePicturesReturnAtOnceAndAreReducedWhole() throws Exception {
        Intent intent = reduceSquare(picture("a.jpg", 500, 500), picture("b.jpg", 600, 600));
        TrimmingActivity activity = trim(intent);
        // When every picture is already square there is nothing to trim, so the activity finishes
        // at once with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        List<Bitmap> outputs = finishReduce(intent, activity);
        assertEquals(2, outputs.size());
        // The 600x600 picture comes out 480 wide, the same as the square preset's other outputs.
        assertEquals(480, outputs.get(1).getWidth());
    }

    @Test
    public void anUprightPhotoShowsUprightAndCancelReducesNothing() throws Exception {
        TiffOutputSet exif = new TiffOutputSet();
        // EXIF orientation 6 on an 800x400 picture means the preview must be rotated, so it is
        // shown taller than wide.
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
        Intent intent = reduceSquare(Host.register(Host.writeExif(draw("wide.jpg", 800, 400), exif)));
        TrimmingActivity activity = trim(intent);
        Bitmap shown = ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap();
        assertTrue(shown.getHeight() > shown.getWidth());
        // Cancel finishes the activity; handing its result back starts no chooser and writes
        // nothing to the reduced folder.
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());

        shadowOf(send.get()).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Host.idle();
        assertNull(shadowOf(send.get()).getNextStartedActivity());
        assertEquals(0, new File(StorageDirs.getReducedDirectory()).list().length);

        // An OK result without positions starts nothing either, and the presets still reduce.
        shadowOf(send.get()).receiveResult(intent, Activity.RESULT_OK, new Intent());
        Host.idle();
        assertNull(shadowOf(send.get()).getNextStartedActivity());
        // Tapping the first preset afterwards still reduces the one picture directly, writing one
        // file.
        send.get().sendFragment.actionList.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals(1, new File(StorageDirs.getReducedDirectory()).list().length);
    }

    @Test
    public void aRestoredScreenResumesAtThePictureItWasOn() throws Exception {
        // Two non-square pictures; after applyNext the screen is on the second one.
        Intent intent = reduceSquare(picture("a.jpg", 800, 400), picture("b.jpg", 400, 800));
        ActivityController<TrimmingActivity> controller = Robolectric.buildActivity(TrimmingActivity.class, intent).setup();
        Host.idle();
        controller.get().findViewById(R.id.applyNext).performClick();
        Host.idle();

        // recreate destroys and rebuilds the activity through saved state; the index, the apply
        // button and the trimming view must come back as they were.
        controller.recreate();
        Host.idle();

        TrimmingActivity activity = controller.get();
        assertEquals(1, activity.trimmingData.getNextIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apply).getVisibility());
        assertEquals(View.VISIBLE, activity.trimmingView.getVisibility());
    }
}
