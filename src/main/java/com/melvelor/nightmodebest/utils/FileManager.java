/*
 * A singleton, created on first use, that holds absolute paths of the files in an app-named folder
 * under the public Pictures directory, with index 0 as the most recent entry. initPhotosPaths
 * rebuilds the list from disk, addPhoto and addVideo put new files at the front, and the getters
 * read entries by position. deleteFile sets fileDeleted, and nothing here resets it.
 */
package com.melvelor.nightmodebest.utils;

import android.content.Context;
import android.os.Environment;

import com.melvelor.nightmodebest.NVApplication;
import com.melvelor.nightmodebest.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileManager {

    private static FileManager instance;

    private ArrayList<String> arrFiles = new ArrayList<>();

    public boolean fileDeleted = false;

    public static FileManager getInstance() {
        if(instance == null)
            instance = new FileManager();
        return instance;
    }

    public String getFilesPath() {
        Context context = NVApplication.getContext().getApplicationContext();
        return context.getFilesDir().toString();
    }

    public static String createFileNameFromUrl(String url) {
        if(url == null)
            return "";
        // Keeps only ASCII letters and digits, so "a/b-1.jpg" becomes "ab1jpg".
        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public void initPhotosPaths() {
        arrFiles.clear();
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), NVApplication.getContext().getString(R.string.folder_name));
        // A missing folder is created and the list is left empty. If mkdirs fails, the list also
        // stays empty.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs())
                return;
        } else {
            File f[] = mediaStorageDir.listFiles();
            if (f == null)
                return;
            for (File file : f) {
                // Only plain files are listed; subfolders are skipped.
                if (file.isFile()) {
                    arrFiles.add(file.getAbsolutePath());
                }
            }

            // Sorts the full paths in reverse text order, so file names that sort by time come out
            // newest first.
            Collections.sort(arrFiles, Collections.reverseOrder());
        }
    }

    public void addPhoto(File file) {
        arrFiles.add(0, file.toString());
    }

    public void addVideo(File mediaFile) {
        arrFiles.add(0, mediaFile.getAbsolutePath());
    }

    public void deleteFile(int filePosition) {
        fileDeleted = true;
        // Removes only the list entry; the file on disk is untouched. The position must be in
        // range, or remove throws IndexOutOfBoundsException.
        arrFiles.remove(filePosition);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    public String getUriForPosition(int position) {
        // An empty list gives null, but an out-of-range position in a non-empty list still throws.
        if (arrFiles.isEmpty())
            return null;
        return "file:///" + arrFiles.get(position);
    }

    public String getPath(int position) {
        if (arrFiles.isEmpty())
            return null;
        return arrFiles.get(position);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
