/*
 * Shows FileManager's files as a grid of square thumbnails and opens the tapped one in
 * PhotoViewActivity. The adapter keeps no list of its own: count, item and image are read from the
 * FileManager singleton on every call, so the grid shows whatever that singleton holds at the
 * time. A tap passes the position as the extra "pos" and broadcasts SHOW_AD through
 * LocalBroadcastManager. onResume checks FileManager's fileDeleted flag, clears it and refreshes
 * the grid.
 */
package com.melvelor.nightmodebest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvelor.nightmodebest.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A grid of the saved photos and videos, newest first; a tap opens the file in PhotoViewActivity.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onResume can refresh the same adapter the grid holds; it is null
     * until onCreate has run.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        final GridView gridView = (GridView) findViewById(R.id.gridView);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return FileManager.getInstance().getFilesCount();
            }

            @Override
            public Object getItem(int position) {
                return FileManager.getInstance().getPath(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids shift whenever a file is removed;
                // BaseAdapter reports unstable ids by default.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is; only a newly made one gets its scale type,
                // background and size.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(GalleryActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundColor(Color.DKGRAY);
                    // Setting the height to the column width makes each cell square, and
                    // CENTER_CROP fills it.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, gridView.getColumnWidth()));
                }
                // Runs for new and recycled cells alike, so a reused view is given the image for
                // its new position.
                ImageLoader.getInstance().displayImage(FileManager.getInstance().getUriForPosition(position), imageView);
                return imageView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, PhotoViewActivity.class);
            // PhotoViewActivity reads this same key, with 0 as its default, so the two names must
            // match.
            intent.putExtra("pos", position);
            startActivity(intent);
            // Sent after startActivity; whichever receiver handles SHOW_AD decides whether an ad
            // appears.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A file deleted in PhotoViewActivity leaves the grid one cell too long until it is
        // refreshed.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
    }
}
