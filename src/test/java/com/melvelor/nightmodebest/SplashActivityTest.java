/*
 * Checks the first-launch path. With two cameras and CAMERA granted, pressing OK on SplashActivity
 * marks the ad as shown, finishes the splash and starts MainActivity. MainActivity must then reach
 * RESUMED with the back camera open and previewing.
 */
package com.melvelor.nightmodebest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void okButtonShowsTheAdThenOpensTheCameraScreenWithTheBackCameraPreviewing() {
        Screens.addCameras(2);
        Screens.grant(Manifest.permission.CAMERA);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling the main looper runs anything the splash posted during creation before OK is
        // pressed.
        Screens.idle(0);
        splash.findViewById(R.id.firstPageOkBtn).performClick();
        assertTrue(NVApplication.getInstance().isAdShowed);
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The last opened camera id is looked up among the registered infos; Screens registers id
        // 0 as the back camera.
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, info.facing);
        assertTrue(shadowOf(Screens.camera(main)).isPreviewing());
    }
}
