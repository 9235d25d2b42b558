/*
 * Opens the file at the extra "pos" in FileManager's list. The path's ".mp4" ending selects
 * between a VideoView, which starts playing at once, and an ImageView filled by the image loader,
 * and the other view is hidden. The delete button removes the file from disk and from FileManager,
 * broadcasts SHOW_AD and closes the screen.
 */
package com.melvelor.nightmodebest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvelor.nightmodebest.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the file at the extra "pos" of FileManager: a photo, or a video that plays at once. Its
 * button deletes the file.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        // Without the extra, the first file in FileManager's list is shown.
        final int pos = getIntent().getIntExtra("pos", 0);
        final String path = FileManager.getInstance().getPath(pos);
        ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // Only an exact lower-case ".mp4" ending counts as video; every other file is handled as a
        // photo.
        if (path.endsWith(".mp4")) {
            imgPhoto.setVisibility(View.GONE);
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(FileManager.getInstance().getUriForPosition(pos), imgPhoto);
        }
        findViewById(R.id.btnDelete).setOnClickListener(view -> {
            // The entry is removed from FileManager whatever File.delete returns, and before
            // finish, so the gallery already sees the shorter list when it resumes.
            new File(path).delete();
            FileManager.getInstance().deleteFile(pos);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            finish();
        });
    }
}
