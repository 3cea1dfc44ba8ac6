package jp.co.cyberagent.android.gpuimage;

/**
 * Part of the CPU replacement for GPUImage: the usual sepia colour matrix.
 */
public class GPUImageSepiaFilter extends GPUImageFilter {

    @Override
    protected int filterColor(int r, int g, int b) {
        return rgb(0.393 * r + 0.769 * g + 0.189 * b,
                0.349 * r + 0.686 * g + 0.168 * b,
                0.272 * r + 0.534 * g + 0.131 * b);
    }
}
