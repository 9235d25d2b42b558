/*
 * Opens an Android camera, configures its focus and white balance, and hands it to a GPUImageView
 * for preview, while remembering a white balance and an exposure value for each camera id.
 * setGpuImageView must be called before openCamera, because openCamera passes the camera to the
 * view's GPUImage together with a rotation and a mirror flag. restoreState loads the saved values
 * and camera id from UserDefaults, openCamera applies the saved white balance, and saveState
 * writes the values back. switchCamera moves to the next camera id, releasing the current camera
 * before opening the next one.
 */
package com.melvelor.nightmodebest.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader {

    /**
     * Keyed by camera id. restoreState fills only ids 0 and 1, storing an empty string when no
     * white balance was saved.
     */
    private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();
    private final HashMap<Integer, Integer> currentExposures = new HashMap<>();
    /**
     * Read once in the constructor and used to wrap camera ids in switchCamera.
     */
    public final int NumberOfCameras;
    private int currentCameraId;
    private Camera camera;
    private GPUImageView gpuImageView;
    private Activity activity;

    public CameraLoader(Activity activity) {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before release, and the field is then nulled so the
            // null checks in supportWhiteBalance and supportExposure see no camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        if (NumberOfCameras > 1) {
            releaseCamera();
            // The id wraps around: with 2 cameras, 1 goes to 0, and with 3 the order is 0, 1, 2,
            // 0. Nothing happens when there is only one camera.
            currentCameraId = (currentCameraId + 1) % NumberOfCameras;
            openCamera();
        }
    }

    public void openCamera() {
        try {
            // If open throws, a toast is shown and the method returns with the field unchanged.
            // After switchCamera that value is null, and the view is not set up.
            camera = Camera.open(currentCameraId);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters params = camera.getParameters();
        // Continuous picture focus is set only when the device lists it among its supported modes.
        if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // The saved white balance is applied only if the camera reports at least one white balance
        // mode and a non-empty value is stored for this id.
        if (supportWhiteBalance() && currentWhiteBalances.get(currentCameraId) != null && !currentWhiteBalances.get(currentCameraId).isEmpty())
            params.setWhiteBalance(currentWhiteBalances.get(currentCameraId));
        camera.setParameters(params);

        // Transform camera image to match layout orientation
        int degree = getCameraDisplayOrientation(activity, currentCameraId); // Display the camera image vertically
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT; // Mirror the camera image
        // The camera's frames are rotated by degree, and front-camera frames are mirrored
        // horizontally.
        gpuImageView.getGPUImage().setUpCamera(camera, degree, flipHorizontal, false);
    }

    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        // Combines the screen rotation with the sensor mounting angle. Example: a back camera with
        // orientation 90 gives 90 at rotation 0 and 0 at rotation 90. A front camera with
        // orientation 270 at rotation 90 gives (270 + 90) % 360 = 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else { // back-facing
            // Adding 360 keeps the value non-negative before the modulo, so orientation 0 with
            // degrees 270 gives 90 rather than -270.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    // Use this function to enable camera continuous focus
    public void changeToVideo() {
        // Any failure is only printed, including the NullPointerException thrown when no camera is
        // open.
        try {
            Camera.Parameters params = camera.getParameters();
            if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (params.getMaxNumFocusAreas() > 0) {
                // Passing null clears any manual focus areas, so the camera falls back to its
                // default areas.
                params.setFocusAreas(null);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeToPhoto() {
        try {
            // Same steps as changeToVideo, but with continuous picture focus.
            Camera.Parameters params = camera.getParameters();
            if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportWhiteBalance() {
        if (camera != null) {
            try {
                List<String> strings = camera.getParameters().getSupportedWhiteBalance();
                // Returns true only when at least one mode is listed. A null list, a missing
                // camera or an exception gives false.
                return strings != null && strings.size() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean supportExposure() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // Exposure counts as supported only when both the minimum and the maximum
                // compensation are nonzero.
                return params.getMinExposureCompensation() != 0 && params.getMaxExposureCompensation() != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void saveState(Context context) {
        // putString skips null values, so a camera with no stored white balance keeps whatever was
        // saved under its key before.
        UserDefaults.putString(context, "currentWhiteBalanceCam0", currentWhiteBalances.get(0));
        UserDefaults.putString(context, "currentWhiteBalanceCam1", currentWhiteBalances.get(1));
        // putInt takes an int, so each Integer is unboxed. Entries for ids 0 and 1 must therefore
        // exist, as restoreState ensures.
        UserDefaults.putInt(context, "currentExposureCam0", currentExposures.get(0));
        UserDefaults.putInt(context, "currentExposureCam1", currentExposures.get(1));
        UserDefaults.putInt(context, "currentCameraId", currentCameraId);
    }

    public void restoreState(Context context) {
        currentWhiteBalances.put(0, UserDefaults.getString(context, "currentWhiteBalanceCam0", ""));
        currentWhiteBalances.put(1, UserDefaults.getString(context, "currentWhiteBalanceCam1", ""));
        currentExposures.put(0, UserDefaults.getInt(context, "currentExposureCam0", 0));
        currentExposures.put(1, UserDefaults.getInt(context, "currentExposureCam1", 0));
        // For the saved camera id and white balance to take effect, this must run before
        // openCamera, which reads both.
        currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
    }

    public void setCurrentWhiteBalance(String whiteBalance) {
        // Kept in memory only. It is applied on the next openCamera for this id and persisted by
        // saveState.
        currentWhiteBalances.put(currentCameraId, whiteBalance);
    }

    public int getCurrentExposure() {
        // The Integer is unboxed, so a value must already be stored for the current id, through
        // restoreState or setCurrentExposure.
        return currentExposures.get(currentCameraId);
    }

    public void setCurrentExposure(int exposure) {
        currentExposures.put(currentCameraId, exposure);
    }

}
