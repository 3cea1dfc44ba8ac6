package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Replacement for GPUImage's view: shows the picture rendered through the filter on the CPU, read
 * at most 1024 pixels on its long side.
 */
public class GPUImageView extends ImageView {
    private final GPUImage gpuImage;
    private Bitmap source;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
    }

    /**
     * CENTER_INSIDE, the one type there is, fits the whole picture in the view.
     */
    public void setScaleType(GPUImage.ScaleType scaleType) {
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Decodes on the calling thread, where the library loads in a background task. A 3000 px long
     * side goes to 1500 and then 750, giving sample size 4.
     */
    public void setImage(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            input = getContext().getContentResolver().openInputStream(uri);
            source = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (Exception e) {
            source = null;
        }
        render();
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        render();
    }

    private void render() {
        if (source != null) {
            setImageBitmap(gpuImage.getBitmapWithFilterApplied(source));
        }
    }
}
