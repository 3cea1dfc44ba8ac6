/*
 * Fills a list row's size caption and thumbnail: the work runs in doInBackground and the views are
 * written in onPostExecute. The context, image info, views and cache are held only weakly, so a
 * cleared reference yields no result or a skipped view. An image with no known size is measured
 * from its file, and the size is written back into the shared MediaImageInfo, so later loads for
 * it skip the read. Square mode builds its bitmap from the MINI_KIND thumbnail and stores it in
 * memory and on disk; the other mode rotates the MICRO_KIND thumbnail and stores it only in
 * memory.
 */
package com.tormelor.android.imagereduce.result;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * Loads one list row's size caption and thumbnail off the UI thread. Memory cache first, then disk
 * if useSquare is set, then MediaStore.
 */
class ThumbnailLoadTask extends AsyncTask<Void, Void, ThumbnailResult> {
	/**
	 * Weak references keep this task from holding the context, views or cache alive; each is read
	 * again before use and may be null by then.
	 */
	private final WeakReference<Context> contextRef;
	private final WeakReference<MediaImageInfo> infoRef;
	private final WeakReference<ImageView> thumbViewRef;
	private final WeakReference<TextView> titleViewRef;
	private final WeakReference<ThumbnailCache> cacheRef;
	private final boolean useSquare; // trueならディスクキャッシュ付きの正方形サムネイルを使用する
	
	public ThumbnailLoadTask(Context context, MediaImageInfo info,
								ImageView thumbView, TextView titleView, 
								ThumbnailCache cache, 
								boolean useSquare) {
		this.contextRef = new WeakReference<Context>(context);
		this.infoRef = new WeakReference<MediaImageInfo>(info);
		this.thumbViewRef = new WeakReference<ImageView>(thumbView);
		this.titleViewRef = new WeakReference<TextView>(titleView);
		this.cacheRef = new WeakReference<ThumbnailCache>(cache);
		this.useSquare = useSquare;
	} 

	/**
	 * Returns null when MediaStore has no MICRO_KIND thumbnail, when the task was cancelled, or
	 * when building the rotated copy runs out of memory; the caller then leaves the image unset.
	 */
	private Bitmap loadMicroThumbnail(Context context, ThumbnailCache cache, MediaImageInfo info) {
		final ContentResolver cr = context.getContentResolver();
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				cr, info.getMediaId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
		Bitmap resultBitmap = null;
		if (bitmap == null) {
            return resultBitmap;
		}
		
		if (isCancelled()) {
			return resultBitmap;
		}
		// 画像はストレージ上の向きのまま保存されているので
		// サムネイルの向きを回転補正してやる。
		Matrix matrix = new Matrix();
		// The image's rotation in degrees is applied so the thumbnail shows upright.
		matrix.postRotate(info.getRotation());
		try {
			resultBitmap = Bitmap.createBitmap(bitmap,
					0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (resultBitmap != null) {
				cache.putMemoryBitmap(info.getHexId(), resultBitmap);
				return resultBitmap;
			}
		} catch (OutOfMemoryError e) {
            //メモリ不足してしまったとき。
            System.gc();
		}
		return null;
	}
	
	private Bitmap getCachedThumbnail(ThumbnailCache cache, MediaImageInfo info) {
		return cache.getMemoryBitmap(info.getHexId());
	}

	/**
	 * Crops a centred square, scales and rotates it, then stores it in both memory and disk cache.
	 * Returns null on the same conditions as loadMicroThumbnail.
	 */
	private Bitmap loadSquareThumbnail(Context context, ThumbnailCache cache, MediaImageInfo info) {
		final ContentResolver cr = context.getContentResolver();
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				cr, info.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
		Bitmap resultBitmap = null;
		if (bitmap == null) {
			return resultBitmap;
		}
		
		if (isCancelled()) {
			return resultBitmap;
		}
		
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final float thumbnailSize = cache.getThumbnailSize();
		final float wScale = thumbnailSize / w;
		final float hScale = thumbnailSize / h;
		// The shorter side maps to the thumbnail size. For example, w=512, h=384 and a size of 96
		// give scales 0.1875 and 0.25. Picking 0.25 turns the 384x384 crop into 96x96.
		final float scale = Math.max(wScale, hScale);
		
		final int minSize = Math.min(w, h);
		final Matrix matrix = new Matrix();
		// 短辺がサイズに合うよう拡大縮小し、中央の正方形を切り出す。さらに回転補正。
		matrix.postScale(scale, scale);
		matrix.postRotate(info.getRotation());
		try {
		    resultBitmap = Bitmap.createBitmap(bitmap,
                    (w - minSize) / 2, (h - minSize) / 2,
                    minSize, minSize, matrix, true);
			if (resultBitmap != null) {
				final String key = info.getHexId();
				cache.putMemoryBitmap(key, resultBitmap);
				cache.putDiskBitmap(key, info.getTimestamp(), resultBitmap);
				return resultBitmap;
			}
        }
        catch (OutOfMemoryError e) {
            //メモリ不足してしまったとき。
            System.gc();
		}
		return null;
	}
	
	/**
	 * Checks the memory cache first. A disk hit, looked up by hex id together with the image
	 * timestamp, is copied into memory so the next lookup skips the disk.
	 */
	private Bitmap getOrCreateCachedThumbnail(ThumbnailCache cache, MediaImageInfo info) {
		final String key = info.getHexId();
		Bitmap mbitmap = cache.getMemoryBitmap(key);
		if (mbitmap == null) {
			// メモリになければディスクキャッシュから読み込み、メモリキャッシュにも入れる。
			mbitmap = cache.getDiskBitmap(key, info.getTimestamp());
			if (mbitmap != null) {
				cache.putMemoryBitmap(key, mbitmap);
			}
		}
		return mbitmap;
	}


    /**
     * Returns null when the cache, context or info has been collected, or when the task was
     * cancelled; showResult then does nothing. Otherwise the result always carries the size
     * caption, and carries a bitmap only when one was found or built.
     */
    protected ThumbnailResult buildResult(Void... params) {
        Context context;
        MediaImageInfo info;
        ThumbnailCache cache;

        if ((cache = cacheRef.get()) == null || (context = contextRef.get()) == null
                || (info = infoRef.get()) == null) {
            return null;
        }
        if (isCancelled()) {
            return null;
        }

        ThumbnailResult result = new ThumbnailResult();

        // サイズが未取得ならファイルから読み込む
        if (info.getWidth()+info.getHeight() == 0) {
            int[] r = new int[2];
            if (ImageUtils.readFileDimensions(info.getPath(), r)) {
                info.setWidth(r[0]);
                info.setHeight(r[1]);
            }
        }

        result.setText(info.getWidth() + " x " + info.getHeight());
        

        // Checked again because the file read above may have taken long enough for the task to be
        // cancelled.
        if (isCancelled()) {
            return null;
        }

        if (useSquare) {
            Bitmap gotten = getOrCreateCachedThumbnail(cache, info);
            if (gotten != null) {
                result.setBitmap(gotten);
            }
            else {
                gotten = loadSquareThumbnail(context, cache, info);
                if (gotten != null) {
                    result.setBitmap(gotten);
                }
            }
        }
        else {
            Bitmap gotten = getCachedThumbnail(cache, info);
            if (gotten != null) {
                result.setBitmap(gotten);
            }
            else {
                gotten = loadMicroThumbnail(context, cache, info);
                if (gotten != null) {
                    result.setBitmap(gotten);
                }
            }
        }

        return result;
	}
	
	/**
	 * The image is replaced only when a bitmap was found, so otherwise the view keeps whatever it
	 * already showed.
	 */
	protected void showResult(ThumbnailResult result) {
		if (result == null) {
			return;
		}
		TextView tv = titleViewRef.get();
		if (tv != null) {
			tv.setText(result.getText());
		}
		ImageView iv = thumbViewRef.get();
		if (iv != null) {
			Bitmap bitmap = result.getBitmap();
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			}
		}
	}

    @Override
    protected ThumbnailResult doInBackground(Void... params) {
        return buildResult(params);
    }

    @Override
    protected void onCancelled() {
		TextView tv = titleViewRef.get();
		if (tv != null) {
			tv.setText("");
		}
    }
    
    @Override
    protected void onPostExecute(ThumbnailResult result) {
        showResult(result);
    }
	
}
