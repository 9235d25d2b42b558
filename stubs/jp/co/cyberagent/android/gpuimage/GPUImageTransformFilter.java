/*
 * Stand-in for GPUImage's transform filter: the GPU renderer is not served here. It keeps the 4x4
 * transform that it is given and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D;

    public void setTransform3D(float[] transform3D) {
        // Only stored; the library also updates the shader.
        this.transform3D = transform3D;
    }
}
