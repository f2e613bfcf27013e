// Stand-in for the GPU renderer (GPUImage), which no registry serves in this variant and which
// cannot render here. It holds what the app hands it and draws nothing.
// No frames are encoded: a recording is an empty file, opened at start and closed at stop.
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream mOutput;

    public void startRecording(String path, int width, int height, int degree) {
        try {
            mOutput = new FileOutputStream(path);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "cannot create " + path, e);
        }
    }

    public void stopRecording() {
        try {
            if (mOutput != null) {
                mOutput.close();
                mOutput = null;
            }
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "cannot close the recording", e);
        }
    }
}
