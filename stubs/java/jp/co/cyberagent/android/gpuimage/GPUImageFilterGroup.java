package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/**
 * Part of the CPU replacement for GPUImage: applies its filters one after another, in list order.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    /**
     * Unlike the library's group, there is no addFilter.
     */
    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.apply(pixels, width, height);
        }
    }
}
