/*
 * Runs a full-screen camera screen that passes the camera preview through a chain of GPU filters:
 * scale, single-color tint, contrast, saturation, exposure and, on newer platforms, a movie
 * writer. Users can take photos, record video in pausable segments, zoom, change exposure, white
 * balance and flash, and focus by tapping or by moving the device. onCreate binds views, restores
 * saved settings and starts ad loading; onResume builds a fresh GPUImageView, opens the camera and
 * rebuilds the filters; onPause releases all of it and saves settings, so the filter fields exist
 * only after a successful resume. Device orientation drives rotateViews, which animates controls
 * between portrait positions captured after the first layout and computed landscape positions.
 * Each recorded segment goes to its own temp file, and after stop the segments are renamed or
 * merged into one video that is added to the media store.
 */
package com.melvelor.nightmodebest;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvelor.nightmodebest.utils.CameraLoader;
import com.melvelor.nightmodebest.utils.FileManager;
import com.melvelor.nightmodebest.utils.FilesManager;
import com.melvelor.nightmodebest.utils.GPUImageMonochromeFilter;
import com.melvelor.nightmodebest.utils.UserDefaults;
import com.melvelor.nightmodebest.utils.VideoMerger;
import com.melvelor.nightmodebest.widgets.VerticalSeekBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own click and accelerometer listener. The SeekBar callbacks it implements have empty
 * bodies because the contrast and saturation bars get their own anonymous listeners in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Upper bound for exposure in exposureTo. The lower bound of -2 is written inline there, which
     * gives a span of 7 that the percentage display divides by.
     */
    private static final float TOTAL_EXP = 5;
    /**
     * Largest combined zoom factor that zoomTo accepts. Whatever the camera's own zoom ratios
     * cannot reach is made up by scaling in scaleFilter.
     */
    private static final float TOTAL_ZOOM = 35;
    /**
     * Minimum gap in milliseconds, one minute, between two interstitial displays; showInterstitial
     * checks it against lastAdShown.
     */
    private static final long AdInterval = 1000 * 60;
    /**
     * Null until a load succeeds and null again after the ad is dismissed; showInterstitial treats
     * null as nothing to show.
     */
    private InterstitialAd interstitialAd;

    private VerticalSeekBar contrastSeekBar, saturationSeekBar;

    private ImageView btnFlash, btnCapture, btnPlay, btnPause, btnStop;
    private ImageView imgGallery, btnNoColor, btnRed, btnGreen, btnYellow, imgFocus;
    private ImageView btnZoomPlus, btnZoomMinus, btnAmpPlus, btnAmpMinus;
    private ImageView btnAuto, btnDaylight, btnFluorescent, btnIncandescent, btnCloudy, focusButton;
    private Button btnSwitchCamera1;
    private ImageView btnSwitchCamera;
    private View viewHorizontal, viewVertical,
            layContrast, laySaturation, layDuration, layCircle, layColorRight, layColorLeft;
    private View topBar, bottomBar, btnTarget;
    private View imgTarget;
    private View layInfo;
    private TextView txtInfo;
    private TextView txtDuration;
    private View spaceDuration;
    private TextView txtZoom;
    private TextView txtExp;
    private View viewAnim;
    private ImageView imgCircle;
    private RelativeLayout layRoot;

    /**
     * Converts dp using the horizontal physical dpi over the 160 dpi baseline, then rounds. With
     * an xdpi of 480, 16 dp becomes 16 * 3 = 48 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Animates the controls for a device orientation of 0, 90 or 270 degrees. The icons turn to
     * stay upright and landscape variants of the button drawables are swapped in. The contrast,
     * saturation, target, zoom, exposure and duration views move either to landscape spots or back
     * to the portrait spots stored in the point fields.
     */
    private void rotateViews(int degree) {
        // The portrait positions are recorded only by the first global layout pass in onCreate, so
        // earlier orientation events are ignored. Returning here also leaves lastDegree unchanged,
        // so the first real call still runs.
        if (pointContrast == null) return;
        // Skips repeated events for the same orientation so animations are not restarted on every
        // sensor tick. lastDegree starts at 0, so staying in portrait from launch never triggers
        // an animation.
        if(degree == lastDegree) return;
        lastDegree = degree;
        // Maps orientation to view rotation: 270 turns views by +90, 90 turns them by -90, and 0
        // returns them to 0.
        int rotation;
        if(degree == 270){
            rotation = 90;
        } else {
            rotation = -degree;
        }
        // Every rotating view uses the same 300 ms linear animation, so the icons and the
        // repositioned panels finish moving together.
        btnSwitchCamera.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        btnFlash.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        imgGallery.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtExp.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtZoom.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layContrast.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        laySaturation.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layDuration.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        // The top margin of the switch-camera button is set on these params below: 14 dp in either
        // landscape orientation and 8 dp in portrait.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btnSwitchCamera.getLayoutParams();
        if (degree == 270)
        {
            // The spacer beside the duration panel is shown only in portrait.
            spaceDuration.setVisibility(View.GONE);
            btnAuto.setImageResource(R.drawable.selector_wb_auto_land);
            btnDaylight.setImageResource(R.drawable.selector_wb_daylight_land);
            btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent_land);
            btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent_land);
            btnCloudy.setImageResource(R.drawable.selector_wb_cloudy_land);
            imgCircle.setImageResource(R.drawable.bg_circle_land);
            btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus_land);
            btnAmpMinus.setImageResource(R.drawable.selector_amp_minus_land);
            btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus_land);
            btnAmpPlus.setImageResource(R.drawable.selector_amp_plus_land);
            btnCapture.setImageResource(R.drawable.selector_capture_land);
            btnPlay.setImageResource(R.drawable.selector_play_land);
            btnPause.setImageResource(R.drawable.selector_pause_land);
            btnStop.setImageResource(R.drawable.selector_stop_land);
            params.setMargins(0, dpToPx(14), 0, 0);
            // The contrast panel is rotated by 90 degrees, so its visible box is width tall and
            // keeps its center. Subtracting half the height and adding half the width moves that
            // box's top edge to 16 dp under the top bar. With height 400 and width 100, y = -200 +
            // 50 + top + 16 dp, and the visible top is y + 200 - 50 = top + 16 dp.
            layContrast.animate().y(-layContrast.getHeight() / 2 + layContrast.getWidth() / 2 + topBar.getHeight() + dpToPx(16))
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // Centers the panel horizontally over the camera view; x is the unrotated left edge,
            // and rotation about the center keeps the center in place.
            layContrast.animate().x((mGPUImageView.getWidth() - layContrast.getWidth()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            laySaturation.animate().x((mGPUImageView.getWidth() - laySaturation.getWidth()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // Places the saturation panel so that its rotated box ends 16 dp above the circle
            // layout, mirroring the contrast placement above.
            laySaturation.animate().y(layCircle.getY() - laySaturation.getHeight() / 2 - laySaturation.getWidth() / 2 - dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // Keeps the target toggle vertically centered on the target image and pins it 4 dp
            // from the left edge.
            btnTarget.animate().y(imgTarget.getY() + (imgTarget.getHeight() - btnTarget.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnTarget.animate().x(dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // The exposure and zoom labels are rotated too. The same half-height and half-width
            // correction puts their visible bottom 2 dp above the bottom bar and their visible
            // sides next to the left and right color columns.
            txtExp.animate().y(bottomBar.getY() - txtExp.getHeight() / 2 - txtExp.getWidth() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtExp.animate().x(layColorLeft.getWidth() + dpToPx(1) - txtExp.getWidth() / 2 + txtExp.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().y(bottomBar.getY() - txtZoom.getHeight() / 2 - txtZoom.getWidth() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().x(mGPUImageView.getWidth() - txtZoom.getWidth() / 2 - txtZoom.getHeight() / 2 - layColorRight.getWidth() - dpToPx(1)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // Puts the duration panel just below the top bar at the right edge, again corrected
            // for its rotated box.
            layDuration.animate().y(topBar.getHeight() - layDuration.getHeight() / 2 + layDuration.getWidth() / 2 + dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layDuration.animate().x(mGPUImageView.getWidth() - layDuration.getWidth() / 2 - layDuration.getHeight() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else if (degree == 90) {
            spaceDuration.setVisibility(View.GONE);
            btnAuto.setImageResource(R.drawable.selector_wb_auto_land_90);
            btnDaylight.setImageResource(R.drawable.selector_wb_daylight_land_90);
            btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent_land_90);
            btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent_land_90);
            btnCloudy.setImageResource(R.drawable.selector_wb_cloudy_land_90);
            imgCircle.setImageResource(R.drawable.bg_circle_land);
            btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus_land);
            btnAmpMinus.setImageResource(R.drawable.selector_amp_minus_land);
            btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus_land);
            btnAmpPlus.setImageResource(R.drawable.selector_amp_plus_land);
            btnCapture.setImageResource(R.drawable.selector_capture_land_90);
            btnPlay.setImageResource(R.drawable.selector_play_land_90);
            btnPause.setImageResource(R.drawable.selector_pause_land);
            btnStop.setImageResource(R.drawable.selector_stop_land);
            params.setMargins(0, dpToPx(14), 0, 0);
            // Uses the same rotated-box correction as the contrast panel in the 270 case, now for
            // the saturation panel at the top.
            laySaturation.animate().y(-laySaturation.getHeight() / 2 + laySaturation.getWidth() / 2 + topBar.getHeight() + dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            laySaturation.animate().x((mGPUImageView.getWidth() - laySaturation.getWidth()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layContrast.animate().x((mGPUImageView.getWidth() - layContrast.getWidth()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layContrast.animate().y(layCircle.getY() - layContrast.getHeight() / 2 - layContrast.getWidth() / 2 - dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnTarget.animate().y(imgTarget.getY() + (imgTarget.getHeight() - btnTarget.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnTarget.animate().x(mGPUImageView.getWidth() - dpToPx(4) - btnTarget.getWidth()).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtExp.animate().y(bottomBar.getY() - txtExp.getHeight() / 2 - txtExp.getWidth() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtExp.animate().x(layColorLeft.getWidth() + dpToPx(1) - txtExp.getWidth() / 2 + txtExp.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().y(bottomBar.getY() - txtZoom.getHeight() / 2 - txtZoom.getWidth() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().x(mGPUImageView.getWidth() - txtZoom.getWidth() / 2 - txtZoom.getHeight() / 2 - layColorRight.getWidth() - dpToPx(1)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layDuration.animate().y(topBar.getHeight() - layDuration.getHeight() / 2 + layDuration.getWidth() / 2 + dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layDuration.animate().x(mGPUImageView.getWidth() - layDuration.getWidth() / 2 - layDuration.getHeight() / 2 - dpToPx(2)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else {
            spaceDuration.setVisibility(View.VISIBLE);
            btnAuto.setImageResource(R.drawable.selector_wb_auto);
            btnDaylight.setImageResource(R.drawable.selector_wb_daylight);
            btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent);
            btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent);
            btnCloudy.setImageResource(R.drawable.selector_wb_cloudy);
            imgCircle.setImageResource(R.drawable.bg_circle);
            btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus);
            btnAmpMinus.setImageResource(R.drawable.selector_amp_minus);
            btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus);
            btnAmpPlus.setImageResource(R.drawable.selector_amp_plus);
            btnCapture.setImageResource(R.drawable.selector_capture);
            btnPlay.setImageResource(R.drawable.selector_play);
            btnPause.setImageResource(R.drawable.selector_pause);
            btnStop.setImageResource(R.drawable.selector_stop);
            params.setMargins(0, dpToPx(8), 0, 0);
            layContrast.animate().x(pointContrast.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layContrast.animate().y(pointContrast.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            laySaturation.animate().x(pointSaturation.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            laySaturation.animate().y(pointSaturation.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnTarget.animate().x(pointTarget.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnTarget.animate().y(pointTarget.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtExp.animate().x(pointExp.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtExp.animate().y(pointExp.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().x(pointZoom.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            txtZoom.animate().y(pointZoom.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layDuration.animate().x(pointDuration.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layDuration.animate().y(pointDuration.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * setFilters replaces these filter fields with new instances each time it runs, so a reference
     * is valid only for the current GPUImageView.
     */
    private GPUImageMonochromeFilter monochromeFilter;
    private GPUImageContrastFilter contrastFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;
    /**
     * Created anew in each onResume by initGpuImageView and removed from the layout in onPause;
     * null before the first successful resume.
     */
    private GPUImageView mGPUImageView;

    /**
     * Holds the temp file of the segment being recorded, then, after mergeVideos, the final video
     * file that finishRecording registers.
     */
    private File recordFile;

    /**
     * isRecording stays true across pauses. isPaused marks the gap between segments, when the
     * movie writer is stopped but the session is not finished.
     */
    private boolean isRecording;
    private boolean isPaused;
    /**
     * The last filter in the group, so it writes fully filtered frames. It is created only on
     * JELLY_BEAN_MR2 and later, the same versions on which the record buttons stay enabled.
     */
    private GPUImageMovieWriter mMovieWriter;

    private OrientationEventListener myOrientationEventListener;
    /**
     * screenDegree follows the orientation listener (0, 90 or 270). startScreenDegree freezes it
     * when recording starts so that resumed segments use the same orientation.
     */
    private int screenDegree = 0;
    private int startScreenDegree = 0;
    /**
     * Width is the display width and height is derived as width * 16 / 9 in initScreenSize. Both
     * size the GPUImageView and the recorded video.
     */
    private int screenWidth, screenHeight;
    /**
     * Seconds of recorded time shown in txtDuration. It counts only while not paused and is reset
     * by stopVideoTimer.
     */
    private long duration = 0;
    /**
     * One timer serves the whole activity. Each recording schedules a new task on it, and the
     * timer is cancelled only in onDestroy.
     */
    private Timer timerVideo;
    private TimerTask tTask;

    // The following are used for the shake detection
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * False until the first accelerometer sample, which only sets the baseline for the change
     * check.
     */
    private boolean mInitialized;
    private float mLastX = 0,
            mLastY = 0,
            mLastZ = 0;

    /**
     * While resumed, polls every 500 ms and runs autoFocus once a focus request has been quiet for
     * more than a second.
     */
    private Timer timer;
    /**
     * needFocus is a pending focus request. autoFocusEnabled chooses between movement-triggered
     * focus and tap-to-focus.
     */
    private boolean needFocus, autoFocusEnabled;
    /**
     * Time in ms of the latest focus request. Movement keeps refreshing it, so focusing waits
     * until the device has been still for more than a second.
     */
    private long lastNeedFocus;

    private float currentZoom = 1.0f; // 1f ~ 35f
    /**
     * Extra GPU scale on top of the camera's own zoom. updateZoom sets it to 1 while a camera
     * ratio can cover the zoom, and to the leftover factor past the largest ratio.
     */
    private float currentScale = 1.0f;
    /**
     * Exposure value passed to exposureFilter; exposureTo clamps it to -2 .. TOTAL_EXP.
     */
    private float currentExp = 0f;

    private CameraLoader cameraLoader;
    /**
     * hasFlash comes from the device feature check. isFlashOn is set only after the camera accepts
     * the torch mode.
     */
    private boolean hasFlash, isFlashOn;

    /**
     * White balance codes 1..5 and effect codes 0..3 are read from button tags, saved in
     * preferences, and mapped in updateWhiteBalance and updateEffect.
     */
    private int currentWhiteBalance, currentEffect;

    private boolean showTarget;

    /**
     * Portrait positions of the moved views, captured once after the first layout; rotateViews
     * returns to them in portrait.
     */
    private PointF pointTarget, pointContrast, pointSaturation, pointExp, pointZoom, pointDuration;

    /**
     * Hides the focus indicator. It is posted one second after a focus result and removed before a
     * new tap-to-focus, so an older hide cannot cut the new indicator short.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Last orientation that rotateViews handled.
     */
    private int lastDegree = 0;

    /**
     * Sets up the full-screen window and views, wires listeners, creates the orientation and
     * layout listeners, restores saved settings and starts ad loading. The camera is not opened
     * here but in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape. Phones keep whatever orientation the activity otherwise
        // has and rely on rotateViews for landscape.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // The screen size must be known before initGpuImageView sizes the camera view.
        initScreenSize();

        // Starting the ad clock now means no interstitial can show during the first minute.
        lastAdShown = System.currentTimeMillis();

        layInfo = findViewById(R.id.layInfo);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtZoom = (TextView) findViewById(R.id.txtZoom);
        txtExp = (TextView) findViewById(R.id.txtExp);
        focusButton = (ImageView) findViewById(R.id.focusButton);
        layDuration = findViewById(R.id.layDuration);
        spaceDuration = findViewById(R.id.spaceDuration);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = (RelativeLayout) findViewById(R.id.layRoot);

        imgFocus = (ImageView) findViewById(R.id.imgFocus);

        btnFlash = (ImageView) findViewById(R.id.btnFlash);
        btnCapture = (ImageView) findViewById(R.id.btnCapture);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnPause = (ImageView) findViewById(R.id.btnPause);
        btnStop = (ImageView) findViewById(R.id.btnStop);
        imgGallery = (ImageView) findViewById(R.id.imgGallery);
        btnNoColor = (ImageView) findViewById(R.id.btnNoColor);
        btnRed = (ImageView) findViewById(R.id.btnRed);
        btnGreen = (ImageView) findViewById(R.id.btnGreen);
        btnYellow = (ImageView) findViewById(R.id.btnYellow);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        layCircle = findViewById(R.id.layCircle);
        btnTarget = findViewById(R.id.btnTarget);
        imgTarget = findViewById(R.id.imgTarget);
        viewVertical = findViewById(R.id.viewVertical);
        viewHorizontal = findViewById(R.id.viewHorizontal);
        laySaturation = findViewById(R.id.laySaturation);
        layContrast = findViewById(R.id.layContrast);
        layColorRight = findViewById(R.id.layColorRight);
        layColorLeft = findViewById(R.id.layColorLeft);
        btnZoomMinus = (ImageView) findViewById(R.id.btnZoomMinus);
        btnAmpMinus = (ImageView) findViewById(R.id.btnAmpMinus);
        btnAmpPlus = (ImageView) findViewById(R.id.btnAmpPlus);
        btnZoomPlus = (ImageView) findViewById(R.id.btnZoomPlus);
        imgCircle = (ImageView) findViewById(R.id.imgCircle);
        btnAuto = (ImageView) findViewById(R.id.btnAuto);
        btnDaylight = (ImageView) findViewById(R.id.btnDaylight);
        btnFluorescent = (ImageView) findViewById(R.id.btnFluorescent);
        btnIncandescent = (ImageView) findViewById(R.id.btnIncandescent);
        btnCloudy = (ImageView) findViewById(R.id.btnCloudy);

        // The white balance, color effect, focus, flash, capture, record, gallery and target
        // buttons all go to onClick, which branches on the view id.
        btnAuto.setOnClickListener(this);
        btnDaylight.setOnClickListener(this);
        btnFluorescent.setOnClickListener(this);
        btnIncandescent.setOnClickListener(this);
        btnCloudy.setOnClickListener(this);

        btnNoColor.setOnClickListener(this);
        btnRed.setOnClickListener(this);
        btnGreen.setOnClickListener(this);
        btnYellow.setOnClickListener(this);

        focusButton.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        imgGallery.setOnClickListener(this);
        btnTarget.setOnClickListener(this);

        // The zoom and exposure buttons use touchListener instead of clicks, so holding one
        // repeats the change and speeds it up.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The loader owns the Camera object. getCamera reads it from here, and onResume and
        // onPause open and release it.
        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera1 = (Button) findViewById(R.id.btnSwitchCamera1);
        btnSwitchCamera.setOnClickListener(this);
        btnSwitchCamera1.setOnClickListener(this);

        // Hides both switch-camera buttons when fewer than two cameras exist.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
            btnSwitchCamera1.setVisibility(View.INVISIBLE);
        }

        // Buckets the raw reading into 0, 90 or 270. Readings of 315..44 and 135..224 count as 0,
        // so upside-down is treated as upright; 45..134 count as 90 and 225..314 as 270. For
        // example, a reading of 100 gives 90 and 180 gives 0.
        myOrientationEventListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {
                // The listener reports ORIENTATION_UNKNOWN when the device lies flat; returning
                // keeps the previous screenDegree and layout.
                if (i == ORIENTATION_UNKNOWN) return;
                if (i >= 315 || i < 45) {
                    screenDegree = 0;
                } else {
                    if (i >= 45 && i < 135) {
                        screenDegree = 90;
                    } else if(i >= 135 && i < 225){
                        screenDegree = 0;
                    } else if(i >= 225 && i < 315){
                        screenDegree = 270;
                    }
                }

                rotateViews(screenDegree);
            }
        };

        // Runs after the first layout, when view sizes and positions are known.
        viewHorizontal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first so that positioning and point capture
                    // happen only once; below JELLY_BEAN the older method name is required.
                    viewHorizontal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    viewHorizontal.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Centers the horizontal guide line and both slider panels vertically on the
                // target image before their positions are stored.
                viewHorizontal.setY(imgTarget.getY() + (imgTarget.getHeight() - viewHorizontal.getHeight()) / 2);
                layContrast.setY(imgTarget.getY() + (imgTarget.getHeight() - layContrast.getHeight()) / 2);
                laySaturation.setY(imgTarget.getY() + (imgTarget.getHeight() - laySaturation.getHeight()) / 2);

                // These positions become the portrait targets for rotateViews, which does nothing
                // until pointContrast is set here.
                pointContrast = new PointF(layContrast.getX(), layContrast.getY());
                pointSaturation = new PointF(laySaturation.getX(), laySaturation.getY());
                pointTarget = new PointF(btnTarget.getX(), btnTarget.getY());
                pointExp = new PointF(txtExp.getX(), txtExp.getY());
                pointZoom = new PointF(txtZoom.getX(), txtZoom.getY());
                pointDuration = new PointF(layDuration.getX(), layDuration.getY());
            }
        });
        // Checked once; onClick refuses to toggle the flash when the device lacks the feature.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // GPUImageMovieWriter is created only on JELLY_BEAN_MR2 and later, so the recording
        // buttons are disabled below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnPlay.setEnabled(false);
            btnPause.setEnabled(false);
            btnStop.setEnabled(false);
        }

        // A long press on the turn-on button shows a dialog whose title and message are hex
        // strings turned into text by bbb.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(bbb("436f7079726967687473"));
                b.setMessage(bbb("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
                b.setPositiveButton("OK", null);
                b.show();
                return true;
            }
        });

        // Shared timer for the recording duration tasks; created here and cancelled in onDestroy.
        timerVideo = new Timer();

        contrastSeekBar = (VerticalSeekBar)findViewById(R.id.contrastSeekBar);
        // Treats progress as a percentage and maps it to contrast 0.5..2.5 through range, so
        // progress 25 gives 1.0. The null check covers slider moves before setFilters has run.
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (contrastFilter != null) {
                    contrastFilter.setContrast(range(progress, 0.5f, 2.5f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        saturationSeekBar = (VerticalSeekBar)findViewById(R.id.saturationSeekBar);
        // Maps progress to saturation 0.0..2.0, so progress 50 gives 1.0. The null check covers
        // the time before setFilters has run.
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (saturationFilter != null) {
                    saturationFilter.setSaturation(range(progress, 0.0f, 2.0f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reads the values saveUserDefaults stores in onPause. The defaults mean 1x zoom, exposure
        // 0, target shown, auto focus on, effect 0 and white balance code 1.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1.0f);
        currentExp = UserDefaults.getFloat(this, "currentExp", 0.0f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1.0f);
        showTarget = UserDefaults.getBoolean(this, "showTarget", true);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
        currentWhiteBalance = UserDefaults.getInt(this, "currentWhiteBalance", 1);

        // The loader restores its own saved state here, before onResume calls openCamera.
        cameraLoader.restoreState(this);

        // Button selection mirrors the restored flags before any click.
        focusButton.setSelected(autoFocusEnabled);
        btnTarget.setSelected(showTarget);
        // The target overlay and its two guide lines share one visibility flag.
        imgTarget.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
        viewHorizontal.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
        viewVertical.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);

        CountDownTimer timer = new CountDownTimer(10 * 1000, 10 * 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();

        if (NVApplication.getInstance().isAdShowed) {
            lastAdShown = System.currentTimeMillis();
        }
        // Starts loading an interstitial and listens for the app-wide SHOW_AD local broadcast. The
        // receiver is unregistered in onDestroy.
        loadAds();
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver,
                new IntentFilter(NVApplication.SHOW_AD));
    }
    /**
     * Answers SHOW_AD. showInterstitial still applies its own recording, visibility, loaded-ad and
     * interval checks.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * True while a zoom or exposure button is held; touchedView reads it to know when to stop
     * repeating.
     */
    boolean isPressed = false;

    /**
     * Starts the hold-to-repeat on ACTION_DOWN and ends it on ACTION_UP. Returning true consumes
     * the gesture, so these buttons never fire click events.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    isPressed = true;
                    touchedView(view);
                    break;
                case MotionEvent.ACTION_UP:
                    // The pressed look is cleared 100 ms after release, so even a very short tap
                    // shows feedback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setPressed(false);
                        }
                    }, 100);
                    isPressed = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Increment for the next repeat. It grows by 0.1 every 100 ms while a button is held and
     * returns to 0.1 on release.
     */
    float step = 0.1f;

    /**
     * Applies one step and then reschedules itself every 100 ms, so holding a button accelerates
     * the change. From a zoom of 1.0, calls at 0, 100, 200 and 300 ms give 1.1, 1.3, 1.6 and 2.0.
     * The first call after release resets step and ends the loop.
     */
    private void touchedView(View view) {
        if (!isPressed) {
            step = 0.1f;
            return;
        }
        switch (view.getId()) {
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;
            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;
            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                step += 0.1;
                touchedView(view);
            }
        }, 100);
    }

    /**
     * Clamps exposure to -2..TOTAL_EXP and shows it as a percentage of that 7-unit span, truncated
     * to tenths before scaling. An exposure of 0 gives int(20) * 100 / 70 = 28.57%, and 5 gives
     * exactly 100, printed as 100.0%. The value is stored even when no filter exists yet, so
     * setFilters can apply it later.
     */
    public void exposureTo(float value) {
        currentExp = value;
        if (currentExp > TOTAL_EXP) currentExp = TOTAL_EXP;
        else if (currentExp < -2) currentExp = -2;
        if (exposureFilter == null) return;
        exposureFilter.setExposure(currentExp);
        float percentage = ((int) ((currentExp + 2) * 10)) * 100f / 70f;
        if (percentage == 100){
            txtExp.setText("100.0%");
        } else {
            txtExp.setText(String.format(Locale.US, "%.2f%%", percentage));
        }
    }

    /**
     * Clamps zoom to 1..TOTAL_ZOOM and first assumes all of it is done by scaling; updateZoom then
     * hands part of it to the camera when it can.
     */
    public void zoomTo(float value) {
        currentZoom = value;
        if (currentZoom > TOTAL_ZOOM) currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1f) currentZoom = 1f;
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Adds a new GPUImageView behind all other children (index 0), sized screenWidth by
     * screenHeight, and gives it to the camera loader. onPause removes it, so this runs on every
     * resume.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0,
                new RelativeLayout.LayoutParams(screenWidth, screenHeight));
        cameraLoader.setGpuImageView(mGPUImageView);

        // Tap-to-focus works only while auto focus is off. The focus rectangle is built from the
        // touch size around the view-relative point, while raw screen coordinates place the
        // indicator.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (autoFocusEnabled) return false;
                    float x = motionEvent.getRawX();
                    float y = motionEvent.getRawY();
                    float x1 = motionEvent.getX();
                    float y1 = motionEvent.getY();
                    float touchMajor = motionEvent.getTouchMajor();
                    float touchMinor = motionEvent.getTouchMinor();

                    Rect touchRect = new Rect(
                            (int) (x1 - touchMajor / 2),
                            (int) (y1 - touchMinor / 2),
                            (int) (x1 + touchMajor / 2),
                            (int) (y1 + touchMinor / 2));
                    touchFocus(touchRect, new Point((int) x, (int) y));
                }
                // Returning false lets the view's own touch handling see the event.
                return false;
            }
        });
    }

    /**
     * 触摸区域
     */
    private void touchFocus(Rect rect, Point point) {
        // Converts the view rectangle into the camera's focus-area space of -1000..1000 per axis
        // using x * 2000 / width - 1000. On a 1080-px-wide view, x = 540 maps to 0 and x = 0 to
        // -1000. After setting one area of weight 1000 with FOCUS_MODE_AUTO, it shows the
        // indicator and files a focus request, which the 500 ms timer turns into autoFocus a
        // second later.
        if (getCamera() == null) return;
        try {
            // Cancels a pending hide from an earlier focus so the new indicator stays up until its
            // own result arrives.
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);
            Camera.Parameters parameters = getCamera().getParameters();
            // Focus areas are only applied when the camera supports them
            if (parameters.getMaxNumFocusAreas() != 0) {
                Rect focusRect = new Rect();
                focusRect.set(rect.left * 2000 / mGPUImageView.getWidth() - 1000,
                        rect.top * 2000 / mGPUImageView.getHeight() - 1000,
                        rect.right * 2000 / mGPUImageView.getWidth() - 1000,
                        rect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 1000));

                // Auto mode is what lets autoFocus, called later from the timer, actually start a
                // focus pass.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusAreas(focusAreas);

                getCamera().setParameters(parameters);

                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageLayoutParams.setMargins(point.x - imgFocus.getWidth() / 2, point.y - imgFocus.getHeight() / 2, 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(imageLayoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
        needFocus();
    }

    /**
     * Builds the filter chain in the order scale, tint, contrast, saturation, exposure and, where
     * available, the movie writer. Each filter takes the previous one's output, so zoom and all
     * effects are already in the frames the writer records. The saved zoom, exposure and slider
     * values are then applied to the new instances.
     */
    private void setFilters() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        monochromeFilter = new GPUImageMonochromeFilter();
        filters.add(monochromeFilter);
        contrastFilter = new GPUImageContrastFilter(1.0f);
        filters.add(contrastFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        exposureFilter = new GPUImageExposureFilter(0f);
        filters.add(exposureFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMovieWriter = new GPUImageMovieWriter();
            filters.add(mMovieWriter);
        }
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(filterGroup);

        zoomTo(currentZoom);
        exposureTo(currentExp);
        updateSeekBars();
    }

    /**
     * Sets the tint intensity to 0. The color methods below set it to 1 together with an RGBA tint
     * color.
     */
    private void setStandardFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(0f);
        }
    }

    private void setRedFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            monochromeFilter.setColor(new float[]{1, 0, 0, 1});
        }
    }

    private void setGreenFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            monochromeFilter.setColor(new float[]{0, 1, 0, 1});
        }
    }

    private void setYellowFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            monochromeFilter.setColor(new float[]{1, 210/255f, 0, 1});
            // FFD200
        }
    }

    /**
     * Tears down in order: turns the flash off while the camera is still open, stops the sensor
     * listener, the focus timer and any recording, then releases the camera, pauses and detaches
     * the GPU view, and saves settings.
     */
    @Override
    protected void onPause() {
        super.onPause();
        turnOffFlash();
        mSensorManager.unregisterListener(MainActivity.this);
        stopTimer();
        // Stopping here closes the current segment before the camera is released; the merge runs a
        // second later from a posted task.
        stopRecording();
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            // Removing the view lets the next onResume add a fresh GPUImageView without stacking
            // views.
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    /**
     * Releases the ad receiver and the video timer that onCreate made.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        // Cancels the shared duration timer along with any task still scheduled on it.
        timerVideo.cancel();
    }

    /**
     * Sends the user to PermissionsActivity and finishes when camera permission is denied.
     * Otherwise it creates the view and opens the camera, then rebuilds the filters and applies
     * the saved effect, buttons, sliders and white balance, all of which need the open camera and
     * the new filters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        imgFocus.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        setFilters();
        updateEffect();
        updateLightButtons();
        updateSeekBars();
        updateWhiteBalance();
        // The orientation listener is enabled only when the device can report orientation;
        // otherwise the layout stays in portrait.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        startTimer();
        // SENSOR_DELAY_UI delivers accelerometer samples often enough for onSensorChanged to
        // notice movement between frames.
        mSensorManager.registerListener(MainActivity.this, mAccel, SensorManager.SENSOR_DELAY_UI);
        // Rescans the saved photo paths and shows the newest in the gallery thumbnail without the
        // flash animation.
        FileManager.getInstance().initPhotosPaths();
        displayImage(false);
    }

    /**
     * Loads the newest saved file into the gallery thumbnail when there is one. With animation,
     * the viewAnim overlay fades to fully opaque over 200 ms and then snaps back to transparent,
     * giving a capture flash.
     */
    private void displayImage(boolean isWithAnimation) {
        String pathPhotos = FileManager.getInstance().getNewPhotoUri();
        if (pathPhotos != null) ImageLoader.getInstance().displayImage(pathPhotos, imgGallery);
        if (isWithAnimation) {
            viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewAnim.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        }
    }

    /**
     * Handles each button click by id and then offers an interstitial. The flash branch returns
     * early on devices without flash, which skips the ad.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSwitchCamera:
            case R.id.btnSwitchCamera1:
                // Switching is skipped when no camera is open. The flash is turned off first
                // because it belongs to the old camera, and the zoom, exposure and slider values
                // are reapplied to the new one.
                if (getCamera() != null) {
                    if (isFlashOn) turnOffFlash();
                    cameraLoader.switchCamera();
                    zoomTo(currentZoom);
                    exposureTo(currentExp);
                    updateSeekBars();
                }
                break;
            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(),
                            "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.btnCapture:
                // Photo mode is requested only when not recording, so a photo can be taken during
                // a video without changing the camera mode.
                if (!isRecording) {
                    cameraLoader.changeToPhoto();
                }
                capture();
                break;
            case R.id.btnPlay:
                // While recording, Play only resumes a paused session; otherwise it switches the
                // camera to video mode and starts a new recording.
                if (isRecording) {
                    if (isPaused) {
                        togglePause();
                    }
                } else {
                    cameraLoader.changeToVideo();
                    startRecording();
                }
                break;
            case R.id.btnPause:
                togglePause();
                break;
            case R.id.btnStop:
                stopRecording();
                break;
            case R.id.focusButton:
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setSelected(autoFocusEnabled);
                break;
            case R.id.btnTarget:
                showTarget = !showTarget;
                btnTarget.setSelected(showTarget);
                imgTarget.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                viewHorizontal.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                viewVertical.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                break;
            // The four effect buttons act as a radio group: all are cleared, the tapped one is
            // selected, and its tag is parsed as the effect code for updateEffect.
            case R.id.btnNoColor:
            case R.id.btnRed:
            case R.id.btnGreen:
            case R.id.btnYellow:
                btnNoColor.setSelected(false);
                btnRed.setSelected(false);
                btnGreen.setSelected(false);
                btnYellow.setSelected(false);
                view.setSelected(true);
                currentEffect = Integer.parseInt((String) view.getTag());
                updateEffect();
                break;
            case R.id.btnAuto:
            case R.id.btnDaylight:
            case R.id.btnFluorescent:
            case R.id.btnIncandescent:
            case R.id.btnCloudy:
                // The tag holds the white balance code that updateWhiteBalance maps to a camera
                // mode; a code outside 1..5 selects no button and sets no mode.
                currentWhiteBalance = Integer.parseInt((String) view.getTag());
                updateWhiteBalance();
                break;
            case R.id.imgGallery:
                // Opens the gallery and, when any file exists, also opens the photo viewer at
                // position 0 on top of it.
                startActivity(new Intent(this, GalleryActivity.class));
                int count = FileManager.getInstance().getFilesCount();
                if (count > 0) {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
        }
        showInterstitial();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sets torch mode and marks the flash on only after the camera accepts it. Errors, including
     * having no open camera, are printed and leave isFlashOn false.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless isFlashOn is set; called from onPause and before switching cameras.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Replaces any previous task with one that fires every second after a one-second delay,
     * counting and displaying elapsed recorded time.
     */
    void startVideoTimer() {
        if (tTask != null) tTask.cancel();
        tTask = new TimerTask() {
            @Override
            public void run() {
                // While paused the task keeps firing but skips the count, so the display shows
                // only recorded time. Once stopVideoTimer has reset the count, this task no longer
                // adds to it.
                synchronized (MainActivity.this) {
                    if (isPaused || tTask != this) return;
                    duration++;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5,
                        // shown as 01:02:05 before the text replace. Minutes and seconds are
                        // zero-padded to two digits, and hours get a literal leading 0.
                        long hour = duration / 3600;
                        long min = (duration - hour * 3600) / 60;
                        long sec = duration - (hour * 3600 + min * 60);
                        String strMin = min < 10 ? String.format(Locale.US, "0%d", min) : String.valueOf(min);
                        String strSec = sec < 10 ? String.format(Locale.US, "0%d", sec) : String.valueOf(sec);
                        txtDuration.setText(String.format(Locale.US, "0%d:%s:%s", hour, strMin, strSec).replace("1", " 1"));
                    }
                });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Synchronized with the task's check, so once this clears tTask, a task already running cannot
     * add another second. Resets the counter and display, and does nothing if no task is running.
     */
    synchronized void stopVideoTimer() {
        if (tTask == null) return;
        duration = 0;
        txtDuration.setText("00:00:00");
        tTask.cancel();
        tTask = null;
    }

    /**
     * Requires storage permission, requesting it and returning when missing, and an open camera.
     * During recording the picture is taken at once. Otherwise it waits for an autofocus pass
     * unless continuous-picture focus is active, and it takes the picture whatever the focus
     * result and on any error.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) {
            return;
        }
        if (getCamera() == null) return;
        if (isRecording) {
            takePicture();
            return;
        }
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            String focusMode = parameters.getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                // The callback ignores success, so a failed focus still produces a picture.
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            takePicture();
        }
    }

    /**
     * Needs storage and audio permissions and an open camera, and does nothing if already
     * recording. Starts the first segment in a new temp file at the current orientation, locks the
     * gallery and camera switch, and starts the duration timer.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) {
            return;
        }
        if (isRecording) return;
        if (getCamera() == null) return;

        recordFile = FilesManager.createExternalTempVideoFile();
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        // Orientation is frozen here so that every later segment and the merged file share it.
        startScreenDegree = screenDegree;
        isRecording = true;
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, startScreenDegree);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        btnSwitchCamera1.setEnabled(false);
        startVideoTimer();
    }

    /**
     * Pausing stops the writer, which closes the current segment, and unlocks camera switching.
     * Resuming starts a new temp file with the original orientation; if no file can be created,
     * the whole recording is stopped and merged.
     */
    private void togglePause() {
        if (!isRecording) return;
        if (isPaused) {
            isPaused = false;
            recordFile = FilesManager.createExternalTempVideoFile();
            if (recordFile == null) {
                Toast.makeText(this, "Unable to continue recording. Could not create a file.", Toast.LENGTH_LONG).show();
                stopRecording();
                return;
            }
            btnSwitchCamera1.setEnabled(false);
            btnSwitchCamera.setEnabled(false);
            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, startScreenDegree);
        } else {
            isPaused = true;
            btnSwitchCamera1.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
            mMovieWriter.stopRecording();
        }
    }

    /**
     * Ends the session, closes the current segment and resets the timer. The merge of the temp
     * segments is posted to run one second later.
     */
    private void stopRecording() {
        if (!isRecording) return;

        isRecording = false;
        isPaused = false;
        mMovieWriter.stopRecording();
        stopVideoTimer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mergeVideos();
            }
        }, 1000);
    }

    /**
     * Saves the filtered frame as a JPEG named from the current date and time to the second, under
     * the app's folder name and rotated by screenDegree. Once saved, the file is added to the file
     * list, the thumbnail flashes, and the file is registered in the images collection.
     */
    private void takePicture() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date curDate = new Date(System.currentTimeMillis());
        final String filename = formatter.format(curDate) + ".jpg";

        mGPUImageView.saveToPictures(getString(R.string.folder_name), filename,
                screenDegree,
                new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File file) {
                FileManager.getInstance().addPhoto(file);
                displayImage(true);
                ContentValues values = new ContentValues();

                values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

                // The bucket id is the hash of the lowercased full path and the bucket name is the
                // lowercased file name; finishRecording fills the same fields for videos.
                values.put(MediaStore.Video.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                addToGallery(file, values, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
        });
    }

    /**
     * Registers the file in the media store collection given. The media scanner is asked to index
     * it only if the direct insert throws.
     */
    private void addToGallery(File file, ContentValues values, Uri collection) {
        boolean isAdded = false;
        try {
            getContentResolver().insert(collection, values);
            isAdded = true;
        } catch (Exception ignored) {
        }
        if (isAdded) return;
        try {
            MediaScannerConnection.scanFile(this,
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the loader holds, which may be null; callers either check for null or let
     * the resulting exception fall into their catch block.
     */
    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    /**
     * Stores the values that onCreate reads back under the same keys, then lets the loader save
     * its own state.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentExp", currentExp);
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "showTarget", showTarget);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        UserDefaults.putInt(this, "currentWhiteBalance", currentWhiteBalance);

        cameraLoader.saveState(this);
    }

    /**
     * Clears all five buttons and selects the one for currentWhiteBalance, then sets the matching
     * camera mode and records in the loader the mode the camera reports. Without a camera only the
     * buttons change; camera errors are printed and ignored.
     */
    private void updateWhiteBalance() {
        btnAuto.setSelected(false);
        btnDaylight.setSelected(false);
        btnFluorescent.setSelected(false);
        btnIncandescent.setSelected(false);
        btnCloudy.setSelected(false);

        switch (currentWhiteBalance) {
            case 1:
                btnAuto.setSelected(true);
                break;
            case 2:
                btnDaylight.setSelected(true);
                break;
            case 3:
                btnFluorescent.setSelected(true);
                break;
            case 4:
                btnIncandescent.setSelected(true);
                break;
            case 5:
                btnCloudy.setSelected(true);
                break;
        }
        try {
            if (getCamera() != null) {
                Camera.Parameters parameters = getCamera().getParameters();
                if (parameters != null) {
                    switch (currentWhiteBalance) {
                        case 1:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            break;
                        case 2:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                            break;
                        case 3:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                            break;
                        case 4:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                            break;
                        case 5:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                            break;
                    }
                    getCamera().setParameters(parameters);
                    cameraLoader.setCurrentWhiteBalance(parameters.getWhiteBalance());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a percentage linearly onto start..end: range(50, 0.5, 2.5) = 2 * 50 / 100 + 0.5 = 1.5.
     */
    private float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * Splits currentZoom between the camera's zoom ratios, given in hundredths so 200 means 2x,
     * and GPU scaling. With ratios 100, 200, 400, a zoom of 3 falls between index 1 and 2, picks
     * index 1 and keeps a scale of 1. A zoom of 5 passes the last ratio, picks index 2 and scales
     * by 5 / 4 = 1.25. With no camera or no zoom support, currentScale keeps the value zoomTo set,
     * so all of the zoom is done by scaling.
     */
    private void updateZoom() {
        try {
            Camera camera = getCamera();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // An empty ratio list is treated as a single 1x ratio, which makes index 0 the
                // last one and hands everything above 1x to scaling.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int currentZoomIndex = getCurrentZoomIndex(zoomRatios);
                // Writes camera parameters only when the index changes.
                if (parameters.getZoom() != currentZoomIndex) {
                    parameters.setZoom(currentZoomIndex);
                    getCamera().setParameters(parameters);
                }
                // Beyond the camera's largest ratio the rest of the zoom is done by scaling the image
                if (currentZoomIndex < zoomRatios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    float currentProportion = zoomRatios.get(currentZoomIndex) / 100.0f;
                    currentScale = currentZoom / currentProportion;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Applies the scale as a uniform 4x4 matrix; scaleFilter is null only before the first
        // setFilters.
        if (scaleFilter != null) {
            float[] mat = new float[16];
            Matrix.setIdentityM(mat, 0);
            Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(mat);
        }
        txtZoom.setText(String.format(Locale.US, "%.2fX", currentZoom));
    }

    /**
     * Returns the first index i whose ratio and the next one enclose currentZoom. When none do,
     * including zooms past the largest ratio, it returns the last index. A one-element list skips
     * the loop and returns 0.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double currentProportion = zoomRatios.get(i) / 100.0;
            double nextProportion = zoomRatios.get(i + 1) / 100.0;
            if (currentProportion <= currentZoom && currentZoom <= nextProportion) {
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }

    /**
     * Reads the string two hex digits at a time and appends each value as a char; an odd trailing
     * digit is dropped.
     */
    public String bbb(String s) {
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.length() - 1; i += 2) {
            char ch = (char) Integer.parseInt(s.substring(i, i + 2), 16);
            o.append(ch);
        }
        return o.toString();
    }

    /**
     * Reapplies both slider positions to the current filters with the same mappings as the slider
     * listeners; setFilters must have run first.
     */
    private void updateSeekBars() {
        contrastFilter.setContrast(range(contrastSeekBar.getProgress(), 0.5f, 2.5f));
        saturationFilter.setSaturation(range(saturationSeekBar.getProgress(), 0.0f, 2.0f));
    }

    /**
     * Applies effect code 0 (no tint), 1 (red), 2 (green) or 3 (yellow) to the monochrome filter;
     * any other code leaves it unchanged.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
        }
    }

    /**
     * Keeps the effect buttons' selection in step with the restored currentEffect.
     */
    private void updateLightButtons() {
        btnNoColor.setSelected(false);
        btnRed.setSelected(false);
        btnGreen.setSelected(false);
        btnYellow.setSelected(false);

        switch (currentEffect) {
            case 0:
                btnNoColor.setSelected(true);
                break;
            case 1:
                btnRed.setSelected(true);
                break;
            case 2:
                btnGreen.setSelected(true);
                break;
            case 3:
                btnYellow.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the focus timer only when none is running, so repeated resumes do not stack timers.
     * The check is moved onto the UI thread, where the other camera calls in this class run.
     */
    private void startTimer() {
        if (timer != null) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long now = new Date().getTime();
                        if (needFocus && now - lastNeedFocus > 1000) {
                            autoFocus();
                        }
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * Cancels and drops the focus timer so that startTimer can create a new one.
     */
    private void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Marks that focus is wanted and restarts the one-second quiet period the timer waits for.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Starts an autofocus pass only in auto or macro focus mode, and clears the request only then;
     * in other modes the request stays set and is checked again every 500 ms. The callback shows
     * the success or failure image and hides it a second later.
     */
    private void autoFocus() {
        if (getCamera() == null)
            return;

        try {
            Camera.Parameters parameters = getCamera().getParameters();
            String focusMode = parameters.getFocusMode();

            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                        focusHandler.postDelayed(focusRunnable, 1000);
                    }
                });
                needFocus = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares each accelerometer axis with the previous sample. A change above 0.5 m/s² on any
     * axis while auto focus is on files a focus request, so ongoing movement keeps pushing focus
     * back until the device settles.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
            return;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if (autoFocusEnabled && (deltaX > .5 || deltaY > .5 || deltaZ > .5)) {
            needFocus();
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Takes the display width and derives a 16:9 height from it, not from the real display height:
     * a 1080-px-wide display gives 1080 * 16 / 9 = 1920.
     */
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = screenWidth * 16 / 9;
    }

    /**
     * Returns true when storage write permission is granted. Otherwise it requests the permission
     * with code 100 and returns false; onRequestPermissionsResult retries capture if it is
     * granted.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }
    }

    /**
     * Needs both storage and audio permissions. Otherwise it requests both with code 200, which
     * leads back to startRecording when granted.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        }
    }

    /**
     * An empty result array is treated as a denial and shows the capture message. When every
     * requested permission is granted, the original action is retried a second later if the camera
     * view exists; otherwise the info panel explains which permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            txtInfo.setText(getString(R.string.capture_permission));
            layInfo.setVisibility(View.VISIBLE);
            return;
        }

        boolean allGranted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (allGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (allGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                startRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's system settings page, where permissions can be
     * granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Back first closes the info panel if it is showing, and leaves the activity only when the
     * panel is hidden.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Collects the temp segments and does nothing if there are none. A single segment is renamed
     * into a new final video file and finished at once, with another thumbnail refresh a second
     * later. Several segments are merged by VideoMerger into a new file; on completion the temp
     * files are deleted, the result is announced to the media scanner, and the recording is
     * finished.
     */
    private void mergeVideos() {
        List<String> files = FilesManager.getExternalTempFilesStringList();
        if (files.isEmpty()) return;
        if (files.size() == 1) {
            File file = FilesManager.createExternalVideoFile();
            recordFile.renameTo(file);
            recordFile = file;
            finishRecording();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
        } else {
            VideoMerger videoMerger = new VideoMerger();
            videoMerger.files = files;
            videoMerger.newFile = FilesManager.createExternalVideoFileAndGetPath();
            videoMerger.callback = new VideoMerger.Callback() {
                @Override
                public void onCompleted(String result) {
                    FilesManager.removeExternalTempFiles();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(result))));
                    recordFile = new File(result);
                    finishRecording();
                }
            };
            videoMerger.execute("");
        }

    }

    /**
     * Adds the finished video to the file list, refreshes the thumbnail, unlocks the gallery and
     * camera switch that startRecording locked, and registers the file in the video collection.
     */
    private void finishRecording() {
        FileManager.getInstance().addVideo(recordFile);
        displayImage(false);
        imgGallery.setEnabled(true);
        btnSwitchCamera1.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        ContentValues values = new ContentValues();

        values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", recordFile.getAbsolutePath());
        addToGallery(recordFile, values, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Loads one interstitial with the app's ad unit id. After it is shown and dismissed, the
     * callback clears it and loads the next one; a failed load is retried after 10 seconds.
     */
    private void loadAds() {
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitialAd = null;
                        loadAds();
                    }
                };

        InterstitialAd.load(this, getResources().getString(R.string.ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The callback is attached only when the ad is loaded, so only a displayed ad
                // triggers a reload on dismissal.
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                new Handler().postDelayed(() -> loadAds(), 10000);
            }
        });
    }

    /**
     * Time of the last ad display, first set at activity creation, used for the one-minute gap.
     */
    private long lastAdShown;

    /**
     * Shows the loaded interstitial only when not recording, when some activity of the app is
     * visible, and when more than AdInterval has passed. The clock is reset just before showing.
     */
    private void showInterstitial() {
        if (isRecording) return;
        if (!NVApplication.isAnyActivityVisible()) return;
        if (interstitialAd == null) return;
        if (System.currentTimeMillis() - lastAdShown > AdInterval) {
            lastAdShown = System.currentTimeMillis();
            interstitialAd.show(MainActivity.this);
        }
    }
}
