/*
 * Stand-in for GPUImage's view: the GPU renderer is not served here. It shows nothing of the
 * camera; a saved picture is a plain mid-grey JPEG of the view's size, turned by the degree given.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage = new GPUImage();
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        // Only stored; the library also applies it to the renderer.
        this.filter = filter;
    }

    public void onPause() {
    }

    /**
     * Writes the picture to Pictures/folderName/fileName and calls the listener on the main thread.
     */
    public void saveToPictures(String folderName, String fileName, int degree,
                               final OnPictureSavedListener listener) {
        // Saves on the calling thread, unlike the library's background task.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        final File file = new File(folder, fileName);
        boolean turned = degree % 180 != 0;
        Bitmap bitmap = Bitmap.createBitmap(turned ? getHeight() : getWidth(),
                turned ? getWidth() : getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPictureSaved(file));
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
