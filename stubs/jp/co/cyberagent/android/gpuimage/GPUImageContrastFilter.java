/*
 * Stand-in for GPUImage's contrast filter: the GPU renderer is not served here. It keeps the contrast
 * that it is given and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
