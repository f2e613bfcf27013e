/*
 * Checks the screens outside the camera screen and the helpers beneath them: PermissionsActivity's
 * two outcomes, the hand-off from gallery to viewer, FileManager's filtering and order, and
 * CameraHelper's rotation sums. Files are written to the Pictures subfolder FileManager scans,
 * with chosen modification times. initPhotosPaths is called after each batch so the singleton sees
 * them.
 */
package com.miterix.nightvisionlongexpcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miterix.nightvisionlongexpcam.utils.CameraHelper;
import com.miterix.nightvisionlongexpcam.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens the camera screen opens, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
    }

    /**
     * Creates the folder if needed and then an empty file, and sets the file's modification time,
     * which decides FileManager's order.
     */
    private static void save(String name, long modified) throws IOException {
        File file = new File(folder(), name);
        folder().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
    }

    /**
     * Returns the single view that each of these activities passes to setContentView.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void permissionsScreenOpensCameraOnlyWhenGranted() {
        // A fresh activity for each answer, given the same request code it asked with.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
            assertEquals(Manifest.permission.CAMERA,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{result});
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (result == PackageManager.PERMISSION_GRANTED) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertNull(next.getComponent()); // only the permission request itself
                assertTrue(ShadowToast.getTextOfLatestToast().contains("camera permission is needed"));
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void galleryTapOpensThatItemInTheViewer() throws IOException {
        save("1.jpg", 1000);
        save("2.jpg", 2000);
        save("VID_20260101_000000.mp4", 3000);
        FileManager.getInstance().initPhotosPaths();
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        GridView grid = (GridView) content(gallery);
        assertEquals(3, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));

        assertTrue(content(Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get())
                instanceof ImageView);
        viewer.putExtra("pos", 2);
        VideoView video = (VideoView) content(Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get());
        assertTrue(video.isPlaying());
    }

    @Test
    public void fileManagerListsOnlyPhotosAndVideosOldestFirst() throws IOException {
        FileManager.getInstance().initPhotosPaths();
        assertEquals(0, FileManager.getInstance().getFilesCount());
        assertNull(FileManager.getInstance().getLastPhotoUri());
        save("b.jpg", 1000);
        save("a.mp4", 3000);
        save("c.jpg", 2000);
        save("notes.txt", 4000);
        FileManager.getInstance().initPhotosPaths();
        assertEquals(3, FileManager.getInstance().getFilesCount());
        assertEquals("b.jpg", FileManager.getInstance().getFile(0).getName());
        assertEquals("c.jpg", FileManager.getInstance().getFile(1).getName());
        assertEquals("file://" + new File(folder(), "a.mp4").getAbsolutePath(),
                FileManager.getInstance().getLastPhotoUri());
    }

    @Test
    public void previewOrientationFollowsCameraAndDisplay() {
        CameraScreenTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraScreenTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.setupActivity(Activity.class);
        CameraHelper helper = new CameraHelper(activity);
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 0));
        // The front camera's preview is mirrored, so its turn is taken back.
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 1));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 1));
    }
}
