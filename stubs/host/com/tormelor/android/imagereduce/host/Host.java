/*
 * install must run before register or addPicture, since their insert goes to the provider it sets
 * up; layout and screenshot then drain the main looper through idle after every pass.
 */
package com.tormelor.android.imagereduce.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The host's part of running the app under Robolectric, for the launcher and the tests: the media
 * store stand-in, pictures made on the spot, the main looper and screenshots.
 */
public final class Host {

    private Host() {
    }

    /**
     * Registers the media store stand-in. AsyncTasks then run their background part on the
     * calling thread, so their results wait in the main looper for idle().
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs everything the main looper has to do now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a JPEG of the given size, its left half in the colour and its right half white.
     */
    public static File writePicture(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Rewrites the JPEG in place with the EXIF given, as a camera writes it.
     */
    public static File writeExif(File file, TiffOutputSet exif) throws IOException {
        byte[] plain = Files.readAllBytes(file.toPath());
        try (OutputStream out = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        return file;
    }

    /**
     * Registers a picture file in the media store and returns its content uri.
     */
    public static Uri register(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Uri addPicture(File file, int width, int height, int color) throws IOException {
        return register(writePicture(file, width, height, color));
    }

    /**
     * Lays the view out at the given size and lets the work that this starts run, twice, so that
     * what the first pass loaded is laid out too.
     */
    public static void layout(View view, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            idle();
        }
    }

    /**
     * Lays the view out and saves what it then draws as a PNG.
     */
    public static void screenshot(View view, int width, int height, File png) throws IOException {
        layout(view, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
