package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Replacement for GPUImage's entry point: renders a bitmap through the filter on the CPU.
 */
public class GPUImage {

    /**
     * Lacks the library's CENTER_CROP.
     */
    public enum ScaleType { CENTER_INSIDE }

    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * Context ignored; no OpenGL ES 2.0 check.
     */
    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a filtered ARGB_8888 copy; the bitmap passed in is left as it is.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        filter.apply(pixels, width, height);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
