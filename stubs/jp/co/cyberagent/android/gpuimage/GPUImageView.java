// Stand-in for the GPU renderer (GPUImage), which no registry serves in this variant and which
// cannot render here. It holds what the app hands it and draws nothing.
// A saved picture is a plain JPEG the size of the view, since no GPU output exists here.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends FrameLayout {
    private final GPUImage mGPUImage = new GPUImage();
    GPUImageFilter mFilter;

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setFilter(GPUImageFilter filter) {
        // Only stores the filter, while the real view also hands it to its GPUImage and redraws.
        mFilter = filter;
    }

    /**
     * Empty here, while the real view pauses its GL surface.
     */
    public void onPause() {
    }

    /**
     * Writes the picture to Pictures/folderName/fileName off the main thread, then calls the
     * listener on the main thread. A quarter turn swaps the width and height.
     */
    public void saveToPictures(final String folderName, final String fileName, int degree,
                               final OnPictureSavedListener listener) {
        final boolean turned = degree == 90 || degree == 270;
        final int width = turned ? getHeight() : getWidth();
        final int height = turned ? getWidth() : getHeight();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), folderName);
                folder.mkdirs();
                final File file = new File(folder, fileName);
                // A new bitmap is blank, so the saved JPEG holds no camera image.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e("GPUImageView", "cannot save " + file, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPictureSaved(file);
                    }
                });
            }
        }).start();
    }
}
