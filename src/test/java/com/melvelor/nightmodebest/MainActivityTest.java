/*
 * Robolectric tests of MainActivity, the camera screen, driven through its views and checked
 * through private fields read by reflection. Each test first calls Screens.grant for the camera
 * permission, then start passes a camera count to Screens.addCameras and launches the screen with
 * Screens.startMain. The tests cover the filter chain over the preview, the held zoom and exposure
 * buttons, the sliders, the colour and white-balance buttons, flash, focus, orientation, settings
 * kept across a restart, the permission notice and the timing of the interstitial. Fields such as
 * mGPUImageView, filter, filters and transform3D are looked up by name, so renaming them breaks
 * these tests at run time, not at compile time.
 */
package com.melvelor.nightmodebest;

import static com.melvelor.nightmodebest.Screens.camera;
import static com.melvelor.nightmodebest.Screens.field;
import static com.melvelor.nightmodebest.Screens.idle;
import static com.melvelor.nightmodebest.Screens.startMain;
import static com.melvelor.nightmodebest.Screens.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.melvelor.nightmodebest.utils.UserDefaults;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start; settingsSurviveARestart later points main at a second launch while this still
     * controls the first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Screens.grant(Manifest.permission.CAMERA);
    }

    /**
     * Must run before view or text, since both read main.
     */
    private void start(int cameras) {
        Screens.addCameras(cameras);
        controller = startMain();
        main = controller.get();
    }

    /**
     * Looks the id up on the current main, so after a relaunch it finds views of the new screen.
     */
    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void previewOpensTheSavedCameraThroughTheFilterChainAndEachCameraKeepsItsWhiteBalance() {
        // Stores camera 1 as the current camera and a white balance for camera 0 before launch, so
        // the test can check that each value is applied when its camera opens.
        UserDefaults.putInt(RuntimeEnvironment.getApplication(), "currentCameraId", 1);
        UserDefaults.putString(RuntimeEnvironment.getApplication(), "currentWhiteBalanceCam0", "incandescent");
        start(2);

        // Camera 1 is opened at launch, taken from the stored setting.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(main)).isPreviewing());
        // The preview's filter group is read by reflection: six filters, with the transform filter
        // first and the movie writer last.
        GPUImageFilterGroup group = field(field(main, "mGPUImageView"), "filter");
        List<GPUImageFilter> filters = field(group, "filters");
        assertEquals(6, filters.size());
        assertTrue(filters.get(0) instanceof GPUImageTransformFilter);
        assertTrue(filters.get(5) instanceof GPUImageMovieWriter);

        // Switching opens camera 0, which must pick up its own stored incandescent value and not
        // camera 1's.
        view(R.id.btnSwitchCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("incandescent", camera(main).getParameters().getWhiteBalance());
    }

    @Test
    public void holdingZoomPlusStepsFasterUsingTheCameraRatiosThenScaling() {
        start(1);
        View plus = view(R.id.btnZoomPlus);
        // Zoom values traced by the assertions: 1.10 on press, then 1.30 and 1.60 after each 100
        // ms, then 2.00 and 2.50, so each step grows by 0.1 while the button is held.
        touch(plus, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals("1.10X", text(R.id.txtZoom));
        idle(100);
        assertEquals("1.30X", text(R.id.txtZoom));
        idle(100);
        assertEquals("1.60X", text(R.id.txtZoom));
        // At 1.60X the camera index is 1 with scale 1, while at 2.50X it is 2 with scale 1.25,
        // leaving 2.50 / 1.25 = 2.0 to the camera's zoom at index 2.
        assertEquals(1, camera(main).getParameters().getZoom());
        assertEquals(1f, ((float[]) field(field(main, "scaleFilter"), "transform3D"))[0], 0.001f);
        idle(100);
        idle(100);
        assertEquals("2.50X", text(R.id.txtZoom));
        assertEquals(2, camera(main).getParameters().getZoom());
        assertEquals(1.25f, ((float[]) field(field(main, "scaleFilter"), "transform3D"))[0], 0.001f);
        touch(plus, MotionEvent.ACTION_UP, 0, 0);
        // After release, a second of idle time leaves the text unchanged, so the repeat stops on
        // ACTION_UP.
        idle(1000);
        assertEquals("2.50X", text(R.id.txtZoom));

        touch(plus, MotionEvent.ACTION_DOWN, 0, 0);
        idle(5000);
        // Five seconds of holding ends at 35.00X going up and, below, at 1.00X with camera index 0
        // going down; these are the two ends the hold stops at.
        assertEquals("35.00X", text(R.id.txtZoom));
        touch(plus, MotionEvent.ACTION_UP, 0, 0);
        idle(200);
        View minus = view(R.id.btnZoomMinus);
        touch(minus, MotionEvent.ACTION_DOWN, 0, 0);
        idle(5000);
        touch(minus, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("1.00X", text(R.id.txtZoom));
        assertEquals(0, camera(main).getParameters().getZoom());
    }

    @Test
    public void holdingExposureStopsAtFiveAndMinusTwo() {
        start(1);
        // Two seconds of holding plus ends at 100.0% with exposure 5, and holding minus ends at
        // 0.00% with exposure -2, so the percentage spans the filter's range from -2 to 5.
        touch(view(R.id.btnAmpPlus), MotionEvent.ACTION_DOWN, 0, 0);
        idle(2000);
        touch(view(R.id.btnAmpPlus), MotionEvent.ACTION_UP, 0, 0);
        assertEquals("100.0%", text(R.id.txtExp));
        GPUImageExposureFilter exposure = field(main, "exposureFilter");
        assertEquals(5f, (float) field(exposure, "exposure"), 0f);
        idle(200);

        touch(view(R.id.btnAmpMinus), MotionEvent.ACTION_DOWN, 0, 0);
        idle(2000);
        touch(view(R.id.btnAmpMinus), MotionEvent.ACTION_UP, 0, 0);
        assertEquals("0.00%", text(R.id.txtExp));
        assertEquals(-2f, (float) field(exposure, "exposure"), 0f);
    }

    @Test
    public void draggingTheSlidersSetsContrastAndSaturation() {
        start(1);
        GPUImageContrastFilter contrast = field(main, "contrastFilter");
        GPUImageSaturationFilter saturation = field(main, "saturationFilter");
        // Both filters start at 1, which leaves the image unchanged.
        assertEquals(1f, (float) field(contrast, "contrast"), 0.001f);
        assertEquals(1f, (float) field(saturation, "saturation"), 0.001f);

        View contrastBar = view(R.id.contrastSeekBar);
        // VerticalSeekBar sets progress from the touch height: y 0 gives max and the full height
        // gives 0, so contrast rises to 2.5 and saturation falls to 0.
        touch(contrastBar, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(2.5f, (float) field(contrast, "contrast"), 0.001f);
        View saturationBar = view(R.id.saturationSeekBar);
        touch(saturationBar, MotionEvent.ACTION_MOVE, 0, saturationBar.getHeight());
        assertEquals(0f, (float) field(saturation, "saturation"), 0.001f);
    }

    @Test
    public void colourButtonsTintThroughTheMonochromeFilter() {
        start(1);
        Object monochrome = field(main, "monochromeFilter");
        // A colour button sets intensity 1 and the colour's RGBA, and only the last button clicked
        // stays selected.
        view(R.id.btnRed).performClick();
        assertEquals(1f, (float) field(monochrome, "intensity"), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 1}, field(monochrome, "color"), 0f);
        assertTrue(view(R.id.btnRed).isSelected());
        view(R.id.btnGreen).performClick();
        assertArrayEquals(new float[]{0, 1, 0, 1}, field(monochrome, "color"), 0f);
        view(R.id.btnYellow).performClick();
        // Yellow uses 210/255 for green, not full green.
        assertArrayEquals(new float[]{1, 210 / 255f, 0, 1}, field(monochrome, "color"), 0f);
        assertFalse(view(R.id.btnRed).isSelected());
        // No Color drops the intensity to 0, which in GPUImageMonochromeFilter leaves the image
        // untinted.
        view(R.id.btnNoColor).performClick();
        assertEquals(0f, (float) field(monochrome, "intensity"), 0f);
    }

    @Test
    public void whiteBalanceButtonsSetTheCamera() {
        start(1);
        // Buttons and modes pair by index; after the loop only Cloudy is selected, so Auto has
        // been cleared.
        int[] buttons = {R.id.btnAuto, R.id.btnDaylight, R.id.btnFluorescent, R.id.btnIncandescent, R.id.btnCloudy};
        String[] modes = {"auto", "daylight", "fluorescent", "incandescent", "cloudy-daylight"};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertEquals(modes[i], camera(main).getParameters().getWhiteBalance());
            assertTrue(view(buttons[i]).isSelected());
        }
        assertFalse(view(R.id.btnAuto).isSelected());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        // The flash feature is declared before start so that it is in place while the screen is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start(1);
        view(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(main).getParameters().getFlashMode());
        assertTrue(view(R.id.btnFlash).isSelected());
        view(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(main).getParameters().getFlashMode());
    }

    @Test
    public void flashWithoutTheFeatureOnlyShowsAToast() {
        start(1);
        view(R.id.btnFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        // The flash mode stays at auto, showing the click changed nothing on the camera.
        assertEquals("auto", camera(main).getParameters().getFlashMode());
    }

    @Test
    public void switchCameraIsHiddenWithOneCamera() {
        start(1);
        // With one camera both switch buttons are INVISIBLE, so they keep their space in the
        // layout.
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera1).getVisibility());
    }

    @Test
    public void tapFocusesWithAutoFocusOffAndAShakeRefocusesWithItOn() {
        start(1);
        // This click turns auto focus off, as the button's unselected state shows; a tap on the
        // preview then shows the focus mark, sets one focus area and requests focus, and a
        // successful callback hides the mark within a second.
        view(R.id.focusButton).performClick();
        assertFalse(view(R.id.focusButton).isSelected());
        GPUImageView preview = field(main, "mGPUImageView");
        touch(preview, MotionEvent.ACTION_DOWN, 100, 200);
        assertEquals(View.VISIBLE, view(R.id.imgFocus).getVisibility());
        assertEquals(1, camera(main).getParameters().getFocusAreas().size());
        Screens.waitFor(() -> shadowOf(camera(main)).hasRequestedAutoFocus());
        shadowOf(camera(main)).invokeAutoFocusCallback(true, camera(main));
        idle(1000);
        assertEquals(View.GONE, view(R.id.imgFocus).getVisibility());

        view(R.id.focusButton).performClick();
        assertTrue(view(R.id.focusButton).isSelected());
        // With auto focus back on, a tap shows no focus mark; two accelerometer readings that
        // differ by 2 on x are passed to onSensorChanged and must lead to a new focus request.
        touch(preview, MotionEvent.ACTION_DOWN, 100, 200);
        assertEquals(View.GONE, view(R.id.imgFocus).getVisibility());
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        main.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        main.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{2, 0, 9.8f}).build());
        Screens.waitFor(() -> shadowOf(camera(main)).hasRequestedAutoFocus());
    }

    @Test
    public void targetButtonShowsAndHidesTheTarget() {
        start(1);
        view(R.id.btnTarget).performClick();
        assertEquals(View.INVISIBLE, view(R.id.imgTarget).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.viewHorizontal).getVisibility());
        assertFalse(view(R.id.btnTarget).isSelected());
        view(R.id.btnTarget).performClick();
        assertEquals(View.VISIBLE, view(R.id.viewVertical).getVisibility());
    }

    @Test
    public void controlsTurnWithTheDevice() {
        start(1);
        OrientationEventListener listener = field(main, "myOrientationEventListener");
        // At 260 the controls turn to 90 and spaceDuration is hidden, at 80 they turn to -90, and
        // at 180 they return to 0 with the space shown again; each change is given 400 ms to
        // finish.
        listener.onOrientationChanged(260);
        idle(400);
        assertEquals(90f, view(R.id.btnFlash).getRotation(), 0f);
        assertEquals(View.GONE, view(R.id.spaceDuration).getVisibility());
        listener.onOrientationChanged(80);
        idle(400);
        assertEquals(-90f, view(R.id.txtZoom).getRotation(), 0f);
        listener.onOrientationChanged(180);
        idle(400);
        assertEquals(0f, view(R.id.btnFlash).getRotation(), 0f);
        assertEquals(View.VISIBLE, view(R.id.spaceDuration).getVisibility());
    }

    @Test
    public void settingsSurviveARestart() {
        // Changes one setting of each kind with two cameras, switching to camera 1 between the two
        // white-balance clicks so each camera gets its own value.
        start(2);
        touch(view(R.id.btnZoomPlus), MotionEvent.ACTION_DOWN, 0, 0);
        touch(view(R.id.btnZoomPlus), MotionEvent.ACTION_UP, 0, 0);
        touch(view(R.id.btnAmpPlus), MotionEvent.ACTION_DOWN, 0, 0);
        touch(view(R.id.btnAmpPlus), MotionEvent.ACTION_UP, 0, 0);
        String exposure = text(R.id.txtExp);
        view(R.id.btnCloudy).performClick();
        view(R.id.btnSwitchCamera1).performClick();
        view(R.id.btnDaylight).performClick();
        view(R.id.btnGreen).performClick();
        view(R.id.btnTarget).performClick();
        view(R.id.focusButton).performClick();
        controller.pause().stop().destroy();
        idle(1000);
        // After a restart the cameras are back at their own white balance.
        for (int id = 0; id < 2; id++) {
            // Each camera's white balance is set back to auto, so cloudy-daylight after the
            // restart has to come from what the screen restores.
            Camera camera = Camera.open(id);
            camera.getParameters().setWhiteBalance("auto");
            camera.release();
        }

        main = startMain().get();
        // One press and release gave 1.10X, and that value survives the restart along with the
        // exposure text, camera 1, Daylight, Green, the hidden target and auto focus off.
        assertEquals("1.10X", text(R.id.txtZoom));
        assertEquals(exposure, text(R.id.txtExp));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view(R.id.btnDaylight).isSelected());
        assertTrue(view(R.id.btnGreen).isSelected());
        assertEquals(View.INVISIBLE, view(R.id.imgTarget).getVisibility());
        assertFalse(view(R.id.focusButton).isSelected());
        // Switching back to camera 0 must restore the Cloudy value it had before the switch.
        view(R.id.btnSwitchCamera).performClick();
        assertEquals("cloudy-daylight", camera(main).getParameters().getWhiteBalance());
    }

    @Test
    public void refusedPermissionShowsTheNoticeWhichOpensSettingsAndCloseOnBack() {
        start(1);
        // Request code 100 with storage refused shows the capture notice; code 200 with audio
        // refused shows the recording notice.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(main.getString(R.string.capture_permission), text(R.id.txtInfo));
        // Turn On hides the notice and opens this package's details page in the system settings.
        view(R.id.btnTurnOn).performClick();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.melvelor.nightmodebest", settings.getDataString());

        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.record_permission), text(R.id.txtInfo));
        // The first back press only hides the notice; the second one finishes the screen.
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressOnTurnOnShowsTheNoticeDialog() {
        start(1);
        // A long click on Turn On opens a dialog, separate from what its normal click does.
        view(R.id.btnTurnOn).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aClickShowsTheLoadedInterstitialOnceAMinuteHasPassedAndNotWhileRecording() {
        start(1);
        // A click within a minute of lastAdShown leaves the ad untouched; with lastAdShown 61
        // seconds back, the click sets the field to null and a new ad is present once pending work
        // has run.
        Object ad = field(main, "interstitialAd");
        assertNotNull(ad);
        view(R.id.btnTarget).performClick();
        assertSame(ad, field(main, "interstitialAd"));

        long minuteAgo = System.currentTimeMillis() - 61 * 1000;
        ReflectionHelpers.setField(main, "lastAdShown", minuteAgo);
        view(R.id.btnTarget).performClick();
        assertNull(field(main, "interstitialAd"));
        idle(0);
        assertNotNull(field(main, "interstitialAd"));

        // Storage and audio are granted so that play starts a recording, which isRecording
        // confirms; during recording the same overdue click leaves the ad in place.
        Screens.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        view(R.id.btnPlay).performClick();
        assertTrue(field(main, "isRecording"));
        ReflectionHelpers.setField(main, "lastAdShown", minuteAgo);
        ad = field(main, "interstitialAd");
        view(R.id.btnTarget).performClick();
        assertSame(ad, field(main, "interstitialAd"));
    }
}
