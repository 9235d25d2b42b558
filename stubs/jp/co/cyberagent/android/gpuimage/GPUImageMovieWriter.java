/*
 * Stand-in for GPUImage's movie writer: the GPU renderer is not served here. Nothing is rendered,
 * so a recording is a real mp4 written through mp4parser: one video track of plain mid-grey JPEG
 * frames at FRAME_RATE for the time between startRecording and stopRecording, turned by the degree
 * given.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.util.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPUImageMovieWriter extends GPUImageFilter {

    private static final int FRAME_RATE = 10;

    private String path;
    private int width, height, degree;
    private long startTime;

    public void startRecording(String path, int width, int height, int degree) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.degree = degree;
        startTime = SystemClock.elapsedRealtime();
    }

    public void stopRecording() {
        if (path == null) return;
        // Unlike the real writer, the length comes from elapsed time, not from frames drawn. For
        // example, 2000 ms gives 20 frames, which is 2.0 s at timescale 10.
        int frames = (int) Math.max(1, (SystemClock.elapsedRealtime() - startTime) * FRAME_RATE / 1000);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, frame);
        Movie movie = new Movie();
        movie.addTrack(new BlankTrack(frames, ByteBuffer.wrap(frame.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } catch (IOException e) {
            e.printStackTrace();
        }
        path = null;
    }

    private class BlankTrack extends AbstractTrack {

        private final SampleDescriptionBox sampleDescriptionBox = new SampleDescriptionBox();
        private final TrackMetaData trackMetaData = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final long[] sampleDurations;

        BlankTrack(int frames, ByteBuffer frame) {
            super("blank");
            VisualSampleEntry entry = new VisualSampleEntry("jpeg");
            entry.setDataReferenceIndex(1);
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setDepth(24);
            entry.setFrameCount(1);
            entry.setHorizresolution(72);
            entry.setVertresolution(72);
            sampleDescriptionBox.addBox(entry);
            trackMetaData.setTimescale(FRAME_RATE);
            trackMetaData.setWidth(width);
            trackMetaData.setHeight(height);
            trackMetaData.setMatrix(degree == 90 ? Matrix.ROTATE_90
                    : degree == 180 ? Matrix.ROTATE_180
                    : degree == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
            sampleDurations = new long[frames];
            Arrays.fill(sampleDurations, 1);
            for (int i = 0; i < frames; i++) {
                samples.add(new SampleImpl(frame.duplicate()));
            }
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return sampleDescriptionBox;
        }

        @Override
        public long[] getSampleDurations() {
            return sampleDurations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return trackMetaData;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
