/*
 * Every uri under the media authority, whatever its volume or media kind, reads and writes the one
 * images table, and insert always answers with a row of EXTERNAL_CONTENT_URI; the platform store
 * keeps volumes and media kinds apart.
 */
package com.tormelor.android.imagereduce.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the phone's media store, which belongs to Android and not to this app. It serves
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI and its ".../media/<id>" rows from an in-memory
 * SQLite table, and fills in, as the real store does, the columns an insert leaves out that the
 * file can tell: size, width, height, the dates, and from the EXIF the orientation in degrees,
 * latitude and longitude. Deleting a row deletes its file too, as on a phone. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, width INTEGER,"
                + " height INTEGER, orientation INTEGER, latitude DOUBLE, longitude DOUBLE,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
        if (!values.containsKey(MediaStore.Images.Media.SIZE)) {
            values.put(MediaStore.Images.Media.SIZE, file.length());
        }
        if (!values.containsKey(MediaStore.Images.Media.WIDTH)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put(MediaStore.Images.Media.WIDTH, options.outWidth);
            values.put(MediaStore.Images.Media.HEIGHT, options.outHeight);
        }
        if (!values.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
            values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        }
        if (!values.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        fillFromExif(file, values);
        long id = db.insert("images", null, values);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[] { MediaStore.Images.Media.DATA }, selection,
                selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        return db.delete("images", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Each row reports image/jpeg whatever its mime_type column holds, where the platform
        // store reports the row's own type.
        return isRow(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode is ignored and the file always opens read-only, while the platform store
            // honours write modes.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    /**
     * Puts the orientation, latitude and longitude that the file's EXIF holds where the values
     * leave them out.
     */
    private static void fillFromExif(File file, ContentValues values) {
        try {
            ImageMetadata metadata = Imaging.getMetadata(Files.readAllBytes(file.toPath()));
            TiffImageMetadata exif = metadata instanceof JpegImageMetadata ? ((JpegImageMetadata) metadata).getExif() : null;
            if (exif == null) {
                return;
            }
            TiffImageMetadata.GpsInfo gps = exif.getGpsInfo();
            if (gps != null && !values.containsKey(MediaStore.Images.Media.LATITUDE)) {
                values.put(MediaStore.Images.Media.LATITUDE, gps.getLatitudeAsDegreesNorth());
                values.put(MediaStore.Images.Media.LONGITUDE, gps.getLongitudeAsDegreesEast());
            }
            TiffField orientation = exif.findField(TiffTagConstants.TIFF_TAG_ORIENTATION);
            if (orientation != null && !values.containsKey(MediaStore.Images.Media.ORIENTATION)) {
                int code = orientation.getIntValue();
                values.put(MediaStore.Images.Media.ORIENTATION,
                        code == 6 ? 90 : code == 3 ? 180 : code == 8 ? 270 : 0);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Not a picture whose metadata can be read: nothing to fill in.
        }
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
