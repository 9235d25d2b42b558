/*
 * Stand-in for GPUImage's saturation filter: the GPU renderer is not served here. It keeps the saturation
 * that it is given and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        // Only stored; the library also updates the shader.
        this.saturation = saturation;
    }
}
