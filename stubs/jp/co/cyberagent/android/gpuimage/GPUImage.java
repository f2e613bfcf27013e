// Stand-in for the GPU renderer (GPUImage), which no registry serves in this variant and which
// cannot render here. It holds what the app hands it and draws nothing.
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImage {
    /**
     * Starts the camera's preview; the frames are not rendered here.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // The degrees and both flip flags are ignored here, unlike the real class, which uses them
        // to rotate and mirror frames.
        camera.startPreview();
    }
}
