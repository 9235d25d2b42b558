/*
 * Stand-in for GPUImage: the GPU renderer is not served here. Without GL nothing is rendered; the
 * camera is only started so that its preview runs.
 */
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImage {

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.startPreview();
    }
}
