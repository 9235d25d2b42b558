/*
 * Exercises photo capture and video recording on MainActivity with Robolectric, starting each test
 * with CAMERA granted, one camera and a fresh FileManager. Tests click the on-screen buttons and
 * answer the permission requests the activity makes. They then check the app's Pictures subfolder,
 * FileManager's list and the MediaStore inserts. idle() advances the paused main looper's virtual
 * clock, while waitFor() polls in real time for work that runs outside the looper. The last test
 * checks FilesManager's ordering of temp segments on its own, without recording.
 */
package com.melvelor.nightmodebest;

import static com.melvelor.nightmodebest.Screens.camera;
import static com.melvelor.nightmodebest.Screens.idle;
import static com.melvelor.nightmodebest.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melvelor.nightmodebest.utils.FileManager;
import com.melvelor.nightmodebest.utils.FilesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndVideoTest {

    private MainActivity main;
    /**
     * The app's folder under public Pictures, named by the folder_name string; photos, videos and
     * the temp segment folder are all checked against it.
     */
    private File folder;

    @Before
    public void setUp() {
        // Only CAMERA is granted up front, so storage and audio still raise runtime requests in
        // the first two tests.
        Screens.grant(Manifest.permission.CAMERA);
        Screens.addCameras(1);
        main = Screens.startMain().get();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                main.getString(R.string.folder_name));
    }

    /**
     * Takes a photo when storage is already granted: the click starts autofocus, the shadow camera
     * reports focus success, and 100 ms of looper time is run before the caller checks the folder.
     */
    private void capture() {
        main.findViewById(R.id.btnCapture).performClick();
        shadowOf(camera(main)).invokeAutoFocusCallback(true, camera(main));
        idle(100);
    }

    /**
     * Answers the activity's latest request as granted. The request code is checked first so that
     * a wrong flow fails here, and the shadow grant keeps later permission checks consistent. One
     * second of looper time then lets the posted work run.
     */
    private void grantLastRequest(int requestCode) {
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        Screens.grant(asked);
        // A new int array holds PERMISSION_GRANTED (0) for each.
        main.onRequestPermissionsResult(requestCode, asked, new int[asked.length]);
        idle(1000);
    }

    /**
     * Returns the first track's length as duration over timescale, after checking that it is a
     * video track; for example, 20 samples of duration 1 at timescale 10 give 2.0 seconds.
     */
    private static double seconds(File video) throws Exception {
        Track track = MovieCreator.build(video.getPath()).getTracks().get(0);
        assertEquals("vide", track.getHandler());
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void captureAsksForStorageThenSavesAJpegShownNewestFirst() throws Exception {
        main.findViewById(R.id.btnCapture).performClick();
        // Code 100 is the request the capture click must raise; focus is reported only after
        // storage has been granted.
        grantLastRequest(100);
        shadowOf(camera(main)).invokeAutoFocusCallback(true, camera(main));
        View flash = main.findViewById(R.id.viewAnim);
        float brightest = 0;
        // Running single tasks, instead of idling, samples the flash view's alpha between
        // animation steps, so a peak above 0.5 can be caught before it fades back to 0.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            brightest = Math.max(brightest, flash.getAlpha());
        }
        assertTrue(brightest > 0.5f);

        File photo = new File(FileManager.getInstance().getPath(0));
        assertEquals(folder, photo.getParentFile());
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(photo.length() > 0);
        assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());
        ImageView gallery = main.findViewById(R.id.imgGallery);
        // The thumbnail is polled in real time; by the time it is a bitmap, the flash alpha must
        // be back at exactly 0.
        waitFor(() -> gallery.getDrawable() instanceof BitmapDrawable);
        assertEquals(0f, flash.getAlpha(), 0f);

        // The real one-second sleep gives the second photo a different digits-only name; with
        // equal-length names, the later one compares greater, as the last assertion expects.
        Thread.sleep(1000);
        capture();
        assertEquals(2, folder.list().length);
        assertEquals(2, FileManager.getInstance().getFilesCount());
        assertTrue(FileManager.getInstance().getPath(0).compareTo(photo.getPath()) > 0);
    }

    @Test
    public void recordingAsksForAudioAndStorageThenStopSavesTheSegmentAsTheNewestVideo() throws Exception {
        // Recording asks for both permissions together, in this order, under request code 200.
        main.findViewById(R.id.btnPlay).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        grantLastRequest(200);
        assertFalse(main.findViewById(R.id.imgGallery).isEnabled());
        // Two seconds of looper time is the recorded length that seconds() later measures, within
        // 0.2.
        idle(2000);
        main.findViewById(R.id.btnStop).performClick();
        idle(1000);

        File video = new File(FileManager.getInstance().getPath(0));
        assertEquals(folder, video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
        assertEquals(2.0, seconds(video), 0.2);
        // The temp folder remains but holds no segments once the video has been saved.
        assertEquals(0, new File(folder, "temp").list().length);
        assertTrue(main.findViewById(R.id.imgGallery).isEnabled());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void pausedRecordingIsJoinedIntoOneVideoAsLongAsItsSegments() throws Exception {
        // With both permissions granted up front, the first click is expected to record without a
        // request.
        Screens.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TextView duration = main.findViewById(R.id.txtDuration);
        main.findViewById(R.id.btnPlay).performClick();
        assertFalse(main.findViewById(R.id.btnSwitchCamera).isEnabled());
        // The duration text does not change by looper idling alone, so waitFor polls it in real
        // time.
        waitFor(() -> !"00:00:00".equals(duration.getText().toString()));
        assertEquals("00:00:0 1", duration.getText().toString());
        idle(2000);
        // Pausing makes camera switching available again; it was disabled while recording.
        main.findViewById(R.id.btnPause).performClick();
        assertTrue(main.findViewById(R.id.btnSwitchCamera).isEnabled());
        // Segment files are named to the second.
        Thread.sleep(1000);
        // Resuming starts a second segment; the 2 s before the pause and the 3 s after it add up
        // to the 5 s checked below, within 0.3.
        main.findViewById(R.id.btnPlay).performClick();
        idle(3000);
        main.findViewById(R.id.btnStop).performClick();
        // Stop resets the text at once, but the joined file appears later, so the file count is
        // polled.
        assertEquals("00:00:00", duration.getText().toString());
        idle(1000);
        waitFor(() -> FileManager.getInstance().getFilesCount() == 1);

        assertEquals(5.0, seconds(new File(FileManager.getInstance().getPath(0))), 0.3);
        assertEquals(0, new File(folder, "temp").list().length);
        assertTrue(main.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(main.findViewById(R.id.btnSwitchCamera1).isEnabled());
    }

    @Test
    public void segmentsReachTheMergeInTimeOrder() throws Exception {
        // Segment names are created directly in the temp folder, without recording, so only the
        // listing order is tested.
        File temp = new File(folder, "temp");
        assertTrue(temp.mkdirs());
        // The twelve names differ only in their last two digits, zero-padded so that string order
        // equals numeric order (3 becomes 03).
        for (int second : new int[]{16, 25, 3, 18, 40, 21, 9, 33, 12, 58, 27, 44}) {
            assertTrue(new File(temp, String.format("VID_20261212_0929%02d.mp4", second)).createNewFile());
        }
        List<String> segments = FilesManager.getExternalTempFilesStringList();
        List<String> sorted = new ArrayList<>(segments);
        Collections.sort(sorted);
        assertEquals(12, segments.size());
        // Equality with its own sorted copy proves ascending name order, whatever order the file
        // system returns.
        assertEquals(sorted, segments);
    }
}
