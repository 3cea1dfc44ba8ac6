/*
 * Holds one image's URI with a crop ratio and a size; the ratio starts at -1 and hasRatio stays
 * false until setRatio is called.
 */
package com.tormelor.android.imagereduce.result;

import android.graphics.Point;
import android.net.Uri;

public class CropItem {
    private Uri uri;
    private float ratio;
    private Point size;
    public boolean hasRatio;

    public CropItem(Uri uri) {
        this.uri = uri;
        ratio = -1.0f;
        size = new Point();
        hasRatio = false;
    }

    public Uri getUri() {
        return uri;
    }

    public void setRatio(float newRatio) {
        ratio = newRatio;
        hasRatio = true;
    }

    public void setSize(Point newSize) {
        size = newSize;
    }

    public float getRatio() {
        return ratio;
    }
    
    /**
     * An item whose size was never set keeps a 0x0 Point, so it counts as square.
     */
    public boolean isSquare() {
        return size.x == size.y;
    }
}
