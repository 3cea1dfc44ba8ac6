package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Part of the CPU replacement for GPUImage: maps colours through a 512x512 lookup table of 8x8
 * tiles of 64x64. Blue picks the tile, red the column inside it and green the row.
 */
public class GPUImageLookupFilter extends GPUImageFilter {
    private int[] table;

    public void setBitmap(Bitmap bitmap) {
        table = new int[512 * 512];
        bitmap.getPixels(table, 0, 512, 0, 0, 512, 512);
    }

    @Override
    protected int filterColor(int r, int g, int b) {
        if (table == null) {
            return rgb(r, g, b);
        }
        // Rounds blue to one tile; the library blends the two nearest tiles.
        int tile = Math.round(b * 63 / 255f);
        int x = (tile % 8) * 64 + Math.round(r * 63 / 255f);
        int y = (tile / 8) * 64 + Math.round(g * 63 / 255f);
        return table[y * 512 + x];
    }
}
