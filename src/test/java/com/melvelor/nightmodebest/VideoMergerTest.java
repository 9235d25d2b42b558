/*
 * Runs VideoMerger on two short bundled clips. It checks that the callback receives the output
 * path and that the written video track lasts as long as both inputs together.
 */
package com.melvelor.nightmodebest;

import static org.junit.Assert.assertEquals;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melvelor.nightmodebest.utils.VideoMerger;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoMergerTest {

    /** Copies a clip of the test data (black, 64x64, 10 fps, as long as its number in seconds). */
    static File clip(String name, File to) throws Exception {
        // The clips are read from the test classpath under /clips; REPLACE_EXISTING lets repeated
        // runs overwrite the copies in the cache folder.
        try (InputStream in = VideoMergerTest.class.getResourceAsStream("/clips/" + name)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    @Test
    public void joinsTwoClipsIntoOneVideoAsLongAsBoth() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        VideoMerger merger = new VideoMerger();
        merger.files = Arrays.asList(clip("clip1.mp4", new File(dir, "a.mp4")).getPath(),
                clip("clip2.mp4", new File(dir, "b.mp4")).getPath());
        merger.newFile = new File(dir, "joined.mp4").getPath();
        // A one-element array lets the lambda store the result, because locals captured by a
        // lambda must be effectively final.
        String[] result = new String[1];
        merger.callback = newFile -> result[0] = newFile;
        merger.execute("");
        // The result arrives after execute returns, so it is polled in real time for up to five
        // seconds.
        Screens.waitFor(() -> result[0] != null);

        assertEquals(merger.newFile, result[0]);
        Track track = MovieCreator.build(result[0]).getTracks().get(0);
        assertEquals("vide", track.getHandler());
        // Clips of 1 s and 2 s must join into 3.0 s, with only 0.01 s of tolerance.
        assertEquals(3.0, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.01);
    }
}
