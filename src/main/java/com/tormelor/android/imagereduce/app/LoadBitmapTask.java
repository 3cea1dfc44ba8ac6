/*
 * Loads one picture from a content or file Uri on a background thread, turns it upright and shows
 * it in the trimming activity's preview. onPreExecute hides the trimming view, shows progress and
 * disables both apply buttons. doInBackground waits briefly, reads the rotation (MediaStore first,
 * then Exif, else 0), reads the full-size bounds, then decodes a sampled copy and rotates it.
 * showBitmap runs on the UI thread: it sets the preview, fits the trimming view to the full-size
 * dimensions and enables the buttons again. imageWidth, imageHeight and initialPosition are
 * written in the background and read later on the UI thread.
 */
package com.tormelor.android.imagereduce.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * ImageView に設定する Bitmap をロードする非同期処理クラス
 */
class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {
    /**
     * Held strongly because every UI-thread callback uses its views; only the Context is held
     * weakly, so the stream and cursor helpers give up once it is collected.
     */
    final TrimmingActivity activity;
    private final WeakReference<Context> contextRef;

    /**
     * Looked up in onPreExecute and used again in showBitmap, so showBitmap must not run before
     * onPreExecute has set them.
     */
    private TextView applyButton;
    private TextView applyNextButton;

    private Uri imageUri;
    /**
     * Taken from params[1]; a negative value keeps the position that fitToImage produces.
     */
    private float initialPosition;
    private int imageWidth;
    private int imageHeight;

    public LoadBitmapTask(TrimmingActivity activity, Context context) {
        this.activity = activity;
        contextRef = new WeakReference<>(context);
    }

    /**
     * Passes a 2000 by 2000 target to ImageUtils.inSampleSize, and the result is used as
     * BitmapFactory's inSampleSize.
     */
    private int calculateSampleSize(int srcWidth, int srcHeight) {
        return ImageUtils.inSampleSize(srcWidth, srcHeight, 2000, 2000);
    }

    /**
     * Returns null once the Context has been collected, and passes on the resolver's
     * FileNotFoundException.
     */
    private InputStream openStream(Uri uri) throws FileNotFoundException {
        InputStream inputStream = null;
        Context context = contextRef.get();
        if (context != null) {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        return inputStream;
    }

    /**
     * Synchronized because wait needs this object's monitor; this class never calls notify, so the
     * call waits up to millis, and cancel with interruption ends it early so the isCancelled check
     * that follows can skip the load.
     */
    private synchronized void pause(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Uri をもとに画像のファイルパスを取得する
     */
    private String getFilePath(Uri uri) {
        String imagePath = null;
        // A file Uri already holds the path; any other scheme is looked up through the MediaStore
        // DATA column.
        if (uri.getScheme().equals("file")) {
            imagePath = uri.getPath();
        } else {
            try {
                Context context = contextRef.get();
                if (context != null) {
                    // A null cursor, an empty result or a null column value all throw inside this
                    // try and are swallowed, so the path stays null and getExifOrientation turns
                    // that into an exception.
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    try {
                        cursor.moveToFirst();
                        imagePath = Uri.fromFile(new File(cursor.getString(0))).getPath();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return imagePath;
    }

    /**
     * 画像の向きを取得する
     *
     * @param uri 画像Uri
     */
    private int getOrientation(Uri uri) {
        // Any MediaStore failure falls back to Exif, and an Exif failure gives 0: a Uri whose
        // query fails and whose file has no readable Exif is shown unrotated.
        int degree;
        try {
            degree = getMediaStoreOrientation(uri);
        } catch (Exception e) {
            try {
                degree = getExifOrientation(uri);
            } catch (Exception e2) {
                degree = 0;
            }
        }
        return degree;
    }

    /**
     * Exif から画像の向きを取得する
     */
    private int getExifOrientation(Uri uri) throws Exception {
        int degree = 0;
        String imagePath = getFilePath(uri);
        if (imagePath != null) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(imagePath);
            } catch (Exception e) {
                throw new Exception();
            }
            // Only the three plain rotations map to degrees; a missing tag and the mirrored or
            // transposed values all leave 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } else {
            throw new Exception();
        }
        return degree;
    }

    /**
     * MediaStore から画像の向きを取得する
     */
    private  int getMediaStoreOrientation(Uri uri) throws Exception {
        // The -1 is always overwritten or an exception is thrown; every query failure, and a
        // collected Context, becomes a plain Exception so getOrientation falls back to Exif.
        int orientation = -1;
        Context context = contextRef.get();
        if (context != null) {
            Cursor cursor;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
                try {
                    cursor.moveToFirst();
                    orientation = cursor.getInt(0);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                throw new Exception();
            }
        } else {
            throw new Exception();
        }
        return orientation;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // params must hold a Uri and then a boxed Float; these casts sit outside the try, so a
        // wrong type makes the task throw.
        Uri uri = (Uri) params[0];
        imageUri = uri;
        initialPosition = (float) params[1];

        Bitmap bitmap = null;
        pause(200);
        if (!isCancelled()) {
            try {
                // 画像の向きを取得
                Matrix rotateMatrix = new Matrix();
                // Rotates clockwise by the degrees found, so a 90 turns the sampled bitmap on its
                // side before display.
                rotateMatrix.postRotate(getOrientation(uri));

                // 画像サイズのみを取得
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass allocates no pixels and fills only outWidth and outHeight, after
                // which the stream is closed and a new one is opened for the real decode.
                options.inJustDecodeBounds = true;
                InputStream is = openStream(uri);
                try {
                    BitmapFactory.decodeStream(is, null, options);
                } finally {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
                // These are the full-size, unrotated dimensions. They are passed to fitToImage
                // instead of the sampled bitmap's size.
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                // サンプリングサイズを計算してデコード
                options = new BitmapFactory.Options();
                // A fresh Options object clears inJustDecodeBounds, so this pass decodes pixels.
                options.inSampleSize = calculateSampleSize(imageWidth, imageHeight);
                options.inPurgeable = true;
                // RGB_565 uses two bytes per pixel and keeps no alpha, which halves memory
                // compared with ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                try {
                    is = openStream(uri);
                    try {
                        Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
                        if (!isCancelled()) {
                            // For 90 or 270 the width and height swap: a 1000 by 500 decode
                            // becomes 500 by 1000. A cancel between decoding and rotating returns
                            // null.
                            bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotateMatrix, true);
                        } else {
                            bitmap = null;
                        }
                    } finally {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }
                } catch(OutOfMemoryError e) {
                    // Only an OutOfMemoryError in decoding or rotating lands here; the placeholder
                    // drawable is returned as a non-null bitmap, so showBitmap still fits the
                    // trimming view to the photo's dimensions.
                    System.gc();
                    Context context = contextRef.get();
                    if (context != null) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_photo);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Null when cancelled, when the Context is gone before the placeholder decode, or when any
        // exception was swallowed above.
        return bitmap;
    }

    @Override
    protected void onPreExecute() {
        // Bitmap のロードを行う前に表示を無効にする
        activity.trimmingView.setVisibility(View.GONE);
        activity.progressView.setVisibility(View.VISIBLE);

        // apply ボタンを無効とする
        applyButton = (TextView) activity.findViewById(R.id.apply);
        applyNextButton = (TextView) activity.findViewById(R.id.applyNext);
        applyButton.setEnabled(false);
        applyNextButton.setEnabled(false);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // ImageView に画像をセットする
        showBitmap(bitmap);
    }

    @Override
    protected void onCancelled() {
        // Leaves both apply buttons disabled, as onPreExecute set them, and hides both the
        // trimming and progress views.
        activity.previewImage.setImageResource(R.drawable.ic_missing_photo);
        activity.trimmingView.setVisibility(View.GONE);
        activity.progressView.setVisibility(View.GONE);
    }

    // UI スレッドでの処理 ----------------------------------------------------------------
    protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            activity.previewImage.setImageBitmap(bitmap);
            // Resets the position with -1 before fitting, then applies initialPosition only when
            // it is 0 or more.
            activity.trimmingView.setPosition(-1);
            activity.trimmingView.fitToImage(activity.previewImage, imageWidth, imageHeight);
            if (initialPosition >= 0) {
                activity.trimmingView.setPosition(initialPosition);
            }
        } else {
            // A null result shows the placeholder and hides the trimming view, but the buttons
            // below are still enabled.
            activity.previewImage.setImageResource(R.drawable.ic_missing_photo);
            activity.trimmingView.setVisibility(View.GONE);
        }
        activity.progressView.setVisibility(View.GONE);
        applyButton.setEnabled(true);
        applyNextButton.setEnabled(true);
    }
}
