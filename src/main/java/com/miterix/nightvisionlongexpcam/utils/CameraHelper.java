/*
 * Wraps the static android.hardware.Camera calls that count and open cameras, check which way a
 * camera faces and work out the preview rotation. Camera details are copied into the plain
 * CameraInfo2 holder, which hasCamera reuses across its scan of the ids.
 */
package com.miterix.nightvisionlongexpcam.utils;

import android.app.Activity;
import android.hardware.Camera;

public class CameraHelper {

    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 info = new CameraInfo2();
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * The preview rotation for Camera.setDisplayOrientation. The front camera's result is turned
     * back, because its preview is mirrored.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        // getRotation gives 0 to 3 quarter turns, so multiplying by 90 gives degrees: ROTATION_270
        // becomes 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera with orientation 270 at rotation 270: (270 + 270) % 360 = 180,
            // and 360 - 180 = 180. The outer % 360 turns a sum of 0 into 0 rather than 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For a back camera with orientation 90: rotation 0 gives 90, and rotation 270 gives (90 -
        // 270 + 360) % 360 = 180. Adding 360 keeps the value positive before the modulo.
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
