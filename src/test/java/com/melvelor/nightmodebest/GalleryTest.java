/*
 * Robolectric tests of the gallery path: the camera screen's thumbnail, the grid, the photo and
 * video viewer, and the interstitial that a gallery tap triggers on the camera screen. Before each
 * test, setUp writes two files into the app's folder under the public Pictures directory: a video
 * whose name carries the time 10:00 and an 8×8 JPEG whose name carries 11:00. The photo is
 * therefore expected at position 0 and the video at 1. Tests that read the grid clear
 * FileManager's static instance by reflection and call initPhotosPaths, so the list is rebuilt
 * from those two files and not carried over from an earlier test.
 */
package com.melvelor.nightmodebest;

import static com.melvelor.nightmodebest.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.melvelor.nightmodebest.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Rewritten by setUp before each test; assertions compare against these paths and, after a
     * delete, check whether the file still exists.
     */
    private File photo, video;

    @Before
    public void setUp() throws Exception {
        Screens.grant(Manifest.permission.CAMERA);
        Screens.addCameras(1);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
        folder.mkdirs();
        // The photo's later time in its name is what the newest-first checks below rely on to put
        // it ahead of the video.
        video = VideoMergerTest.clip("clip1.mp4", new File(folder, "20260101_100000.mp4"));
        photo = new File(folder, "20260101_110000.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×8 bitmap compressed as JPEG gives the image loader a file it can decode;
            // try-with-resources closes the stream before any test reads the file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Builds a launch intent carrying the same "pos" extra that a gallery tap puts on its intent.
     */
    private static Intent at(Class<?> screen, int pos) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("pos", pos);
    }

    @Test
    public void cameraScreenShowsTheNewestThumbnailAndOpensTheGalleryAtIt() {
        MainActivity main = Screens.startMain().get();
        ImageView thumbnail = main.findViewById(R.id.imgGallery);
        // The image loader sets the thumbnail asynchronously, so the test waits for a
        // BitmapDrawable before it clicks.
        Screens.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        thumbnail.performClick();
        // The photo view opens last, on top of the gallery.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(0, view.getIntExtra("pos", -1));
        assertEquals(GalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryListsTheFilesNewestFirstAndATapOpensThatOne() {
        // Clearing the static instance drops any list left by an earlier test before
        // initPhotosPaths reads the folder again.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        FileManager.getInstance().initPhotosPaths();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // The two files from setUp; item 0 is the photo, whose name carries the later time.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(photo.getPath(), grid.getAdapter().getItem(0));
        // Runs the grid's click listener as a tap on the second cell, the video, and expects that
        // position in the "pos" extra.
        grid.performItemClick(null, 1, 1);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(1, view.getIntExtra("pos", -1));
    }

    @Test
    public void photoViewShowsAPhotoPlaysAVideoAndDeletesIt() {
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        FileManager.getInstance().initPhotosPaths();
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();

        // Position 0 is the JPEG, so the video view must be hidden and the image must arrive
        // asynchronously.
        PhotoViewActivity photoView = Robolectric.buildActivity(PhotoViewActivity.class, at(PhotoViewActivity.class, 0)).setup().get();
        assertEquals(View.GONE, photoView.findViewById(R.id.videoView).getVisibility());
        ImageView image = photoView.findViewById(R.id.imgPhoto);
        Screens.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // The gallery is paused first so that the resume below runs onResume after the delete, as
        // it would when the user returns from the viewer.
        gallery.pause();
        PhotoViewActivity videoView = Robolectric.buildActivity(PhotoViewActivity.class, at(PhotoViewActivity.class, 1)).setup().get();
        ShadowVideoView player = shadowOf((VideoView) videoView.findViewById(R.id.videoView));
        assertEquals(video.getPath(), player.getVideoPath());
        // START shows that start was called right after setVideoPath.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, videoView.findViewById(R.id.imgPhoto).getVisibility());
        // The delete must remove the video from disk and finish the viewer.
        videoView.findViewById(R.id.btnDelete).performClick();
        assertFalse(video.exists());
        assertTrue(videoView.isFinishing());

        gallery.resume();
        // After the resume the grid reports one file and the fileDeleted flag reads false.
        assertEquals(1, ((GridView) gallery.get().findViewById(R.id.gridView)).getAdapter().getCount());
        assertFalse(FileManager.getInstance().fileDeleted);
    }

    @Test
    public void aTapInTheGalleryShowsTheCameraScreensInterstitialOnceAMinuteHasPassed() {
        ActivityController<MainActivity> controller = Screens.startMain();
        MainActivity main = controller.get();
        // The current ad object is kept so the test can tell whether the camera screen replaced
        // it, and lastAdShown is moved 61 seconds back, past the one-minute gap named in the test.
        Object ad = field(main, "interstitialAd");
        ReflectionHelpers.setField(main, "lastAdShown", System.currentTimeMillis() - 61 * 1000);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ((GridView) gallery.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, not inside the
        // call, so pending work is run before the fields are read.
        Screens.idle(0);
        // A different interstitialAd object and a lastAdShown within a second of now show that the
        // camera screen acted on the gallery tap.
        assertNotSame(ad, field(main, "interstitialAd"));
        assertTrue(System.currentTimeMillis() - (long) field(main, "lastAdShown") < 1000);

        // A destroyed camera screen no longer answers.
        ad = field(main, "interstitialAd");
        // Once the camera screen is destroyed, the same tap with the time moved back again must
        // leave interstitialAd untouched.
        controller.pause().stop().destroy();
        ReflectionHelpers.setField(main, "lastAdShown", System.currentTimeMillis() - 61 * 1000);
        ((GridView) gallery.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Screens.idle(0);
        assertSame(ad, field(main, "interstitialAd"));
    }
}
