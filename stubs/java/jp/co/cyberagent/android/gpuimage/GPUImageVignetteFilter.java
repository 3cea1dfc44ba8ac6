/*
 * Blends pixels towards the vignette colour by smoothstep on the CPU; real GPUImage does this in
 * an OpenGL shader and also has setters.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

/**
 * Part of the CPU replacement for GPUImage: blends pixels towards the vignette colour (channels
 * 0..1), not at all up to the start distance from the centre and fully from the end distance on,
 * distances measured in picture widths and heights.
 */
public class GPUImageVignetteFilter extends GPUImageFilter {
    private final PointF center;
    private final float[] color;
    private final float start;
    private final float end;

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        this.center = center;
        this.color = color;
        this.start = start;
        this.end = end;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double distance = Math.hypot((x + 0.5) / width - center.x, (y + 0.5) / height - center.y);
                double t = Math.max(0, Math.min(1, (distance - start) / (end - start)));
                t = t * t * (3 - 2 * t);
                int i = y * width + x;
                int argb = pixels[i];
                int rgb = rgb(mix((argb >> 16) & 0xff, color[0], t), mix((argb >> 8) & 0xff, color[1], t),
                        mix(argb & 0xff, color[2], t));
                pixels[i] = (argb & 0xff000000) | rgb;
            }
        }
    }

    private static double mix(int channel, float target, double t) {
        return channel + (target * 255 - channel) * t;
    }
}
