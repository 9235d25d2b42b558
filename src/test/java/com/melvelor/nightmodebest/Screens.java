package com.melvelor.nightmodebest;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvelor.nightmodebest.utils.CameraLoader;
import com.melvelor.nightmodebest.utils.FileManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Sets up the device for the app's screens: cameras, permissions, the clock. */
final class Screens {

    private Screens() {
    }

    /** Adds a back camera and, with two, a front one; each lists white balances and zoom ratios. */
    static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("whitebalance-values", "auto,daylight,fluorescent,incandescent,cloudy-daylight");
            parameters.set("zoom-supported", "true");
            parameters.set("zoom-ratios", "100,150,200");
            parameters.set("max-zoom", "2");
            camera.release();
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Starts the camera screen as the launcher leaves it, with the FileManager of a new process. */
    static ActivityController<MainActivity> startMain() {
        // A leftover instance would still list files from an earlier test.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks already due on the main looper without moving its clock.
        idle(0);
        return controller;
    }

    static Camera camera(MainActivity activity) {
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    static void idle(long millis) {
        // Moves the main looper's clock, and SystemClock with it, by millis, running each task
        // that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Waits up to five seconds of real time, for work on timers and background threads. */
    static void waitFor(BooleanSupplier condition) {
        // Real time, since background threads don't follow the looper clock.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs what those threads posted to the main looper before checking again.
            idle(0);
        }
    }
}
