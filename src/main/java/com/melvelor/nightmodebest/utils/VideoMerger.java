/*
 * An AsyncTask that joins several MP4 files into one with mp4parser. Before execute, the caller
 * sets files in the order to join, newFile as the output path, and callback. doInBackground
 * appends all audio tracks into one track and all video tracks into another, then writes the
 * result to newFile. onPostExecute passes newFile to the callback on the main thread.
 */
package com.melvelor.nightmodebest.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger extends AsyncTask<String, Integer, String> {

    public List<String> files = new ArrayList<>();
    public String newFile = "";
    public Callback callback;

    public interface Callback {
        void onCompleted(String newFile);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        // Arguments passed to execute are ignored; the inputs come only from the files field.
        int clipsCount = files.size();

        try {

            List<Movie> ms_video_list = new ArrayList<Movie>();
            for (int i = 0; i < clipsCount; i++) {
                // A file that cannot be parsed is skipped, and the merge continues with the rest.
                try {
                    Movie video = MovieCreator.build(files.get(i));
                    ms_video_list.add(video);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : ms_video_list) {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types for audio and video. Tracks of
                    // any other handler are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // Audio is added before video. An empty list adds no track, so input with only video
            // produces output with only a video track.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);
            // The "rw" mode creates the output file if it does not exist.
            RandomAccessFile randomAccessFile = new RandomAccessFile(newFile, "rw");
            FileChannel fc = randomAccessFile.getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                // Closing the channel also closes the file.
                fc.close();
            }

        } catch (IOException e) {
            // An IOException is only logged, and newFile is still returned, so the callback runs
            // even when writing failed.
            Log.d("VideoMerger", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return newFile;
    }

    @Override
    protected void onPostExecute(String newFile) {
        super.onPostExecute(newFile);
        // newFile defaults to "" rather than null, so the callback also fires when no output path
        // was set.
        if (callback != null && newFile != null) {
            callback.onCompleted(newFile);
        }
    }
}
