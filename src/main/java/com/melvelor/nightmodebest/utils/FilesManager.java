/*
 * Static helpers that create timestamped video files in an app folder under the public Pictures
 * directory, and manage a "temp" subfolder of video segments that can be listed in recording order
 * and wiped. The folder name is the app's folder_name string with its spaces removed. folderName
 * is read when the class loads, so NVApplication's context must exist before any method here is
 * first used.
 */
package com.melvelor.nightmodebest.utils;

import android.os.Environment;

import com.melvelor.nightmodebest.NVApplication;
import com.melvelor.nightmodebest.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilesManager {

    private static String folderName = NVApplication.getContext().getString(R.string.folder_name);


    private static File getExternalFilesPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static File getExternalFilesPathForApp() {
        // Spaces are removed, so a folder_name of "My App" gives a folder named "MyApp".
        return new File(getExternalFilesPath(), folderName.replace(" ", ""));
    }

    private static File getExternalTempFilesPath() {
        // mkdir creates only the last level, so if the app folder is missing, the returned temp
        // folder does not exist yet. createExternalTempVideoFile covers that with mkdirs.
        File dir = new File(getExternalFilesPathForApp(), "temp");
        if (dir.exists()) {
            return dir;
        } else {
            dir.mkdir();
        }
        return dir;
    }

    public static File createExternalVideoFile() {
        File mediaStorageDir = getExternalFilesPathForApp();
        if(!mediaStorageDir.exists()) {
            if(! mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Names have one-second resolution, so two calls within the same second produce the same
        // name. Locale.US keeps the digits in Western form on every device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Returns only a File object; createExternalVideoFileAndGetPath is what creates the file
        // on disk.
        return new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
    }

    private static File[] getExternalTempFilesList() {
        File file = getExternalTempFilesPath();
        if (!file.exists()) {
            // getExternalTempFilesPath has already tried mkdir, so this branch tries once more and
            // reports no files.
            file.mkdir();
            return new File[0];
        }
        // listFiles returns null if the folder cannot be read, which counts as no files.
        File[] files = file.listFiles();
        return files != null ? files : new File[0];
    }

    public static File createExternalTempVideoFile() {
        File mediaStorageDir = getExternalTempFilesPath();
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File tempFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        try {
            // createNewFile returns false if a file made in the same second already exists. An
            // IOException is only printed, and the File is returned either way.
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempFile;
    }

    public static String createExternalVideoFileAndGetPath() {
        File videoFile = createExternalVideoFile();
        if (videoFile != null) {
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                // An IO failure returns "", as a folder that cannot be created does, so callers
                // check for an empty string.
                return "";
            }
        }
        return (videoFile != null) ? videoFile.getAbsolutePath() : "";
    }

    public static List<String> getExternalTempFilesStringList() {
        File files[] = getExternalTempFilesList();
        List<String> stringFiles = new ArrayList<>();
        for (File file : files) {
            stringFiles.add(file.getAbsolutePath());
        }
        // Segments are named VID_yyyyMMdd_HHmmss, so name order is the order they were recorded in.
        Collections.sort(stringFiles);
        return stringFiles;
    }

    public static void removeExternalTempFiles() {
        File file = getExternalTempFilesPath();
        if (!file.exists()) {
            file.mkdir();
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only direct children are deleted. A non-empty subfolder remains, because
                // File.delete removes only empty directories.
                f.delete();
            }
        }
    }
}
