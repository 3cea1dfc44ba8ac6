/*
 * Reads the pixel size of every image in the activity's trimming data on a background thread, then
 * registers the sizes and decides whether to finish at once. onPreExecute takes the Uri array on
 * the UI thread, doInBackground decodes only the bounds of each image into one Point per Uri in
 * the same order, and applyImageSizes stores the list, marks the leading run of square images with
 * ratio -1 and either returns the result or starts loading the current page.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;

import com.tormelor.android.imagereduce.result.CropItem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 必要な場合に画像サイズの一覧をロードする処理
 */
class LoadSizesTask extends AsyncTask<Void, Void, ArrayList<Point>> {
    final TrimmingActivity activity;
    private final WeakReference<Context> contextRef;

    /**
     * Set in onPreExecute, which runs before doInBackground reads it.
     */
    private Uri[] imageUris;

    public LoadSizesTask(TrimmingActivity activity, Context context) {
        this.activity = activity;
        contextRef = new WeakReference<>(context);
    }

    private InputStream openStream(Uri uri) throws FileNotFoundException {
        InputStream inputStream = null;
        Context context = contextRef.get();
        if (context != null) {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        return inputStream;
    }

    @Override
    protected ArrayList<Point> doInBackground(Void... params) {
        ArrayList<Point> sizes = new ArrayList<>();
        // One bounds-only Options object is reused for every Uri, so each decode overwrites the
        // previous outWidth and outHeight.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        for (Uri uri : imageUris) {
            // Stays (0, 0) when opening or decoding throws before the fields are copied.
            Point point = new Point(0, 0);
            try {
                InputStream is = openStream(uri);
                try {
                    BitmapFactory.decodeStream(is, null, options);
                } finally {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
                point.x = options.outWidth;
                point.y = options.outHeight;
            } catch (Exception ignored) {
            }
            // Added on every pass, including failures, so list index i always matches
            // imageUris[i].
            sizes.add(point);
        }
        return sizes;
    }

    @Override
    protected void onPreExecute() {
        // トリミングデータから対象画像の Uri を取得
        imageUris = activity.trimmingData.getUriArray();
    }

    @Override
    protected void onPostExecute(ArrayList<Point> sizes) {
        applyImageSizes(sizes);
    }

    @Override
    protected void onCancelled() {
        // Cancelling ends the activity; an exception from finish is ignored.
        try {
            activity.finish();
        } catch (Exception ignored) {
        }
    }

    // UI スレッドでの処理 ----------------------------------------------------------------
    protected void applyImageSizes(ArrayList<Point> points) {
        // 画像サイズ一覧を登録
        activity.trimmingData.setSizesFromList(points);

        // 先頭から正方形の画像はトリミングせずに元のサイズ通りとする
        Iterator<CropItem> iter = activity.trimmingData.iterator();
        // Stops at the first non-square item: for square, square, wide, square only the first two
        // get ratio -1.
        while (iter.hasNext()) {
            CropItem item = iter.next();
            if (!item.isSquare()) {
                // 正方形以外を発見したら終了する
                break;
            }
            // 正方形の場合は画像サイズ通りで登録
            item.setRatio(-1);
        }
        // Otherwise page loading starts at the activity's current position, only after the sizes
        // have been registered.
        if (activity.trimmingData.isAllCropped()) {
            // すべて正方形の場合はこのまま結果を返す
            activity.returnResult();
        } else {
            // 表示位置のページを読み込み開始
            activity.startPageLoad(activity.currentPosition);
        }
    }
}
