package jp.co.cyberagent.android.gpuimage;

/**
 * Part of the CPU replacement for GPUImage: scales each channel's distance from mid-grey by the
 * contrast, so 1 changes nothing and larger values spread the tones.
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    private final float contrast;

    /**
     * Contrast is fixed here; the library's filter has setContrast.
     */
    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected int filterColor(int r, int g, int b) {
        return rgb((r - 127.5) * contrast + 127.5, (g - 127.5) * contrast + 127.5,
                (b - 127.5) * contrast + 127.5);
    }
}
