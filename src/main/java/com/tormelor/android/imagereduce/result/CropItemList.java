/*
 * A list of CropItems that tracks crop progress by the leading run of items that have a ratio. The
 * first item without a ratio is the next one to crop, and getSelectedRatios ignores any ratio
 * after that gap. The array setters fill ratios or sizes by position.
 */
package com.tormelor.android.imagereduce.result;

import android.graphics.Point;
import android.net.Uri;

import com.tormelor.android.imagereduce.util.ListUtils;

import java.util.ArrayList;

public class CropItemList extends ArrayList<CropItem> {

    public ArrayList<Uri> getUris() {
        ArrayList<Uri> list = new ArrayList<Uri>();
        for (CropItem item : this) {
            list.add(item.getUri());
        }
        return list;
    }

    /**
     * Sets the ratio on the first item that has none. When every item already has a ratio, the
     * index equals size(), get throws, and the exception is swallowed, so nothing changes.
     */
    public void applyRatioToCurrent(float ratio) {
        int cur = this.getNextIndex();
        try {
            this.get(cur).setRatio(ratio);
        }
        catch (Exception e) {
        }
    }

    public void setUris(ArrayList<Uri> list) {
        this.clear();
        for (Uri uri : list) {
            this.add(new CropItem(uri));
        }
    }

    public void setRatios(float[] ratios) {
        for (int i = 0; i < this.size(); i++) {
            CropItem item = this.get(i);
            try {
                // Ratios are matched by index. If the array is shorter than the list, or null, the
                // failed access is caught and the remaining items keep their state.
                item.setRatio(ratios[i]);
            }
            catch (Exception e) {
            }
        }
    }
    
    public void setSizes(Point[] sizes) {
        for (int i = 0; i < this.size(); i++) {
            CropItem item = this.get(i);
            try {
                item.setSize(sizes[i]);
            }
            catch (Exception e) {
            }
        }
    }
    
    public void setSizesFromList(ArrayList<Point> sizes) {
        setSizes(sizes.toArray(new Point[0]));
    }
    
    public Uri[] getUriArray() {
        return getUris().toArray(new Uri[0]);
    }

    public ArrayList<Float> getSelectedRatios() {
        ArrayList<Float> list = new ArrayList<Float>();
        for (CropItem item : this) {
            if (!item.hasRatio) { break; } // 比率が未設定の項目で打ち切る
            list.add(item.getRatio());
        }
        return list;
    }
    
    public float[] getRatioArray() {
        return ListUtils.toFloatArray(getSelectedRatios());
    }

    // 先頭から連続して比率が設定されている最後の位置
    public int getLastCroppedIndex() {
        // If ratios are set on items 0, 1 and 3 of four, the loop stops at 2 and returns 1. An
        // empty list, or an unset first item, returns -1.
        int lastIndex = -1;
        for (int i = 0; i < this.size() && this.get(i).hasRatio; i++) {
            lastIndex = i;
        }
        return lastIndex;
    }

    public int getNextIndex() {
        return getLastCroppedIndex() + 1;
    }

    public boolean isAllCropped() {
        // Also true for an empty list, since -1 >= -1.
        return (this.getLastCroppedIndex() >= this.size()-1);
    }

    public boolean isOnLastPending() {
        // True when at most one item still lacks a ratio, and also when none do. For size 3 with
        // next index 2, 2 >= 2 gives true.
        return (this.getNextIndex() >= this.size()-1);
    }
    
    public ArrayList<Integer> getRatioList() {
        return ListUtils.toIntegerList(getSelectedRatios());
    }
}
