/*
 * Stand-in for GPUImage's exposure filter: the GPU renderer is not served here. It keeps the exposure
 * that it is given and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
