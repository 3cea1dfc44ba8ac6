package jp.co.cyberagent.android.gpuimage;

/**
 * Replacement for GPUImage, whose GL rendering cannot run here: every filter works on the CPU over
 * a picture's ARGB pixels. This base filter leaves the pixels as they are.
 */
public class GPUImageFilter {

    /**
     * Filters the pixels of a width x height picture in place, one pixel at a time.
     */
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int rgb = filterColor((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff);
            pixels[i] = (argb & 0xff000000) | (rgb & 0xffffff);
        }
    }

    /**
     * Maps one colour, channels 0..255, to the filtered 0xRRGGBB.
     */
    protected int filterColor(int r, int g, int b) {
        return rgb(r, g, b);
    }

    protected static int rgb(double r, double g, double b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    protected static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
