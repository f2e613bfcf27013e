/*
 * Drives MainActivity through Robolectric and checks what the user sees and what the shadow camera
 * was asked to do. Each test grants storage or audio itself. The helpers read MainActivity's
 * private fields by name (mCamera, exposureFilter, saturationFilter, duration, mIsRecording,
 * myOrientationEventListener), so renaming any of those breaks the tests. FileManager is a
 * singleton over the real Pictures folder, so counts are compared with a value taken after launch.
 * idle runs delayed work on the main thread, and waitFor covers work done on other threads.
 */
package com.miterix.nightvisionlongexpcam;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miterix.nightvisionlongexpcam.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's features, started from the manifest's launcher intent, with a back and a
 * front camera declared to Robolectric's camera shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private Application app;
    /**
     * Kept so that a test can move the activity through pause, resume and destroy after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Declares a back camera at id 0 with orientation 90 and a front camera at id 1 with
     * orientation 270, and grants only the camera permission, so storage and audio start refused.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * camera is already open when launch returns.
     */
    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Reads the open Camera through MainActivity's mCamera and then its mCameraInstance; the value
     * is null when opening failed, as the busy-camera test shows.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads a float field of one of MainActivity's filter fields, for example
     * exposureFilter.exposure.
     */
    private float filterValue(String filter, String value) {
        return (Float) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, filter), value);
    }

    /**
     * Advances the main looper's clock by the given time, running anything posted with a delay up
     * to that point, such as hide timers and rotations.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (saving, image loading) that posts back to the main thread. */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Allows ten seconds of real time, checked before each pause, so a step that never
        // completes fails instead of hanging.
        long end = SystemClock.uptimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
            // Runs whatever the background work has posted to the main thread since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.folder_name));
    }

    /**
     * The preview is layRoot's first child. The zoom row stays hidden for the plain shadow camera
     * but shows for ShadowZoomCamera, which reports zoom.
     */
    @Test
    public void launcherIntentOpensCameraIntoPreview() {
        launch();
        assertTrue(((android.view.ViewGroup) view(R.id.layRoot)).getChildAt(0) instanceof GPUImageView);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.btnSwitchCamera).getVisibility());
        assertEquals(View.GONE, view(R.id.layZoom).getVisibility());
    }

    @Test
    public void withoutCameraPermissionHandsOverToPermissionsScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // As the system does for an activity that finishes in onResume: it is never shown.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void exposureBarDrivesLabelAndExposureFilter() {
        launch();
        SeekBar bar = view(R.id.seekBarExposure);
        assertEquals("1%", text(R.id.txtPercent));
        assertEquals(0f, filterValue("exposureFilter", "exposure"), 0.001f);
        bar.setProgress(100);
        assertEquals("100%", text(R.id.txtPercent));
        assertEquals(10f, filterValue("exposureFilter", "exposure"), 0.001f);
        bar.setProgress(0);
        assertEquals("1%", text(R.id.txtPercent));
        assertEquals(0f, filterValue("exposureFilter", "exposure"), 0.001f);
    }

    @Test
    public void colourBarDrivesSaturation() {
        launch();
        SeekBar bar = view(R.id.seekBarColor);
        assertEquals(50, bar.getProgress());
        assertEquals(1f, filterValue("saturationFilter", "saturation"), 0.001f);
        bar.setProgress(100);
        assertEquals(2f, filterValue("saturationFilter", "saturation"), 0.001f);
        bar.setProgress(0);
        assertEquals(0f, filterValue("saturationFilter", "saturation"), 0.001f);
    }

    /** A camera that reports zoom, with three steps. */
    @Implements(Camera.class)
    public static class ShadowZoomCamera extends ShadowCamera {
        /**
         * Adds zoom keys to what the base shadow returns. max-zoom 2 allows zoom indexes 0 to 2,
         * one per entry of zoom-ratios. The ratios are in hundredths, so 150 means 1.5 times.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "2");
            parameters.set("zoom-ratios", "100,150,200");
            return parameters;
        }
    }

    @Test
    @Config(shadows = ShadowZoomCamera.class)
    public void zoomBarZoomsACameraThatSupportsIt() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.layZoom).getVisibility());
        SeekBar bar = view(R.id.seekBarZoom);
        assertEquals(2, bar.getMax());
        bar.setProgress(1);
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals("x 1.5", text(R.id.txtZoom));
    }

    /** A camera held by another app: opening it throws, as Camera.open does then. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraHeldElsewhereLeavesTheScreenUsable() {
        launch();
        assertEquals(null, camera());
        view(R.id.layChangeCameraType).performClick();
        assertEquals(View.VISIBLE, view(R.id.btnRecord).getVisibility());
        controller.pause().resume();
    }

    /**
     * Sends a down and an up 50 ms apart, moved 10 and 5 pixels, straight to the target view.
     */
    private void tap(View target) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 110, 105, 0));
    }

    @Test
    public void tapOnPreviewFocusesAndShowsTheOutcome() {
        launch();
        View preview = ((android.view.ViewGroup) view(R.id.layRoot)).getChildAt(0);
        View focus = view(R.id.imgFocus);
        for (boolean success : new boolean[]{true, false}) {
            tap(preview);
            assertEquals(View.VISIBLE, focus.getVisibility());
            assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
            shadowOf(camera()).invokeAutoFocusCallback(success, camera());
            assertEquals(success ? R.drawable.focus_succeed : R.drawable.focus_failed,
                    shadowOf(((android.widget.ImageView) focus).getDrawable()).getCreatedFromResId());
            idle(1000);
            assertEquals(View.GONE, focus.getVisibility());
        }
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        view(R.id.btnFlash).performClick();
        assertEquals("ON ", text(R.id.txtFlash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        view(R.id.txtFlash).performClick();
        assertEquals("OFF", text(R.id.txtFlash));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void flashOnADeviceWithoutOneOnlyTellsSo() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        launch();
        view(R.id.btnFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", text(R.id.txtFlash));
        assertEquals("auto", camera().getParameters().getFlashMode());
    }

    @Test
    public void switchCameraCyclesCameras() {
        launch();
        Camera back = camera();
        view(R.id.btnSwitchCamera).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        view(R.id.btnSwitchCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void photoVideoSwitchSwapsButtonsAndFocusMode() {
        launch();
        shadowOf(camera().getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        view(R.id.layChangeCameraType).performClick();
        assertEquals(View.VISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnCapture).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera().getParameters().getFocusMode());
        view(R.id.layChangeCameraType).performClick();
        assertEquals(View.VISIBLE, view(R.id.btnCapture).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());
    }

    @Test
    public void captureSavesAPhotoAndShowsItsThumbnail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        final int before = FileManager.getInstance().getFilesCount();
        final Drawable empty = ((android.widget.ImageView) view(R.id.imgGallery)).getDrawable();
        view(R.id.btnCapture).performClick();
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        waitFor(() -> FileManager.getInstance().getFilesCount() == before + 1);
        File photo = FileManager.getInstance().getFile(before);
        assertEquals(folder(), photo.getParentFile());
        assertTrue(photo.getName().matches("\\d+\\.jpg") && photo.length() > 0);
        waitFor(() -> ((android.widget.ImageView) view(R.id.imgGallery)).getDrawable() != empty);
    }

    @Test
    public void captureWithoutStorageAsksThenPointsToSettings() {
        launch();
        view(R.id.btnCapture).performClick();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
        activity.btnTurnOn_Click(null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
    }

    @Test
    public void recordWritesAVideoWithTimerAndLocksControls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        int before = FileManager.getInstance().getFilesCount();
        view(R.id.layChangeCameraType).performClick();
        view(R.id.btnRecord).performClick();
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.layChangeCameraType).isEnabled());
        assertFalse(view(R.id.btnSwitchCamera).isEnabled());
        waitFor(() -> text(R.id.txtDuration).equals("00:01"));
        ReflectionHelpers.setField(activity, "duration", 3724L);
        waitFor(() -> text(R.id.txtDuration).equals("01:02:05"));
        ReflectionHelpers.setField(activity, "duration", 599L);
        waitFor(() -> text(R.id.txtDuration).equals("10:00"));

        // Stopping adds the file at once, with no waitFor, named VID_ followed by eight digits, an
        // underscore and six digits. It also enables the controls again and resets the label to
        // 00:00:00.
        view(R.id.btnRecord).performClick();
        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        File video = FileManager.getInstance().getFile(before);
        assertTrue(video.exists() && video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(folder(), video.getParentFile());
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.layChangeCameraType).isEnabled());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
        assertEquals("00:00:00", text(R.id.txtDuration));
    }

    @Test
    public void recordWithoutPermissionsExplains() {
        launch();
        view(R.id.layChangeCameraType).performClick();
        view(R.id.btnRecord).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[0], new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
    }

    @Test
    public void thumbnailOpensGalleryWithTheNewestItemOnTop() throws Exception {
        launch();
        folder().mkdirs();
        new File(folder(), "1.jpg").createNewFile();
        new File(folder(), "2.jpg").createNewFile();
        FileManager.getInstance().initPhotosPaths();
        view(R.id.imgGallery).performClick();
        // The viewer, started last, stands on top of the grid.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsTurnWithTheDevice() {
        launch();
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        int[][] cases = {{100, -90}, {260, 90}, {350, 0}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            idle(400);
            assertEquals(c[1], view(R.id.layChangeCameraType).getRotation(), 0.01f);
            assertEquals(c[1], view(R.id.imgGallery).getRotation(), 0.01f);
            assertEquals(c[1], view(R.id.topBar).getRotation(), 0.01f);
            assertEquals(c[1] + 270, view(R.id.layColor).getRotation(), 0.01f);
        }
    }

    @Test
    public void backClosesTheInfoPanelFirst() {
        launch();
        view(R.id.layInfo).setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsRecordingAndTorchAndReleasesCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        int before = FileManager.getInstance().getFilesCount();
        view(R.id.layChangeCameraType).performClick();
        view(R.id.btnRecord).performClick();
        view(R.id.btnFlash).performClick();
        Camera open = camera();
        controller.pause();
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "mIsRecording"));
        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        assertEquals("OFF", text(R.id.txtFlash));
        assertTrue(shadowOf(open).isReleased());
        controller.resume();
        assertNotSame(open, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
