package jp.co.cyberagent.android.gpuimage;

/**
 * Part of the CPU replacement for GPUImage: every channel becomes the colour's luminance.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    protected int filterColor(int r, int g, int b) {
        double luminance = 0.2125 * r + 0.7154 * g + 0.0721 * b;
        return rgb(luminance, luminance, luminance);
    }
}
