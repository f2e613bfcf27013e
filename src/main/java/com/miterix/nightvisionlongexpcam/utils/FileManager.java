/*
 * Keeps one process-wide list of the .jpg and .mp4 files in the app's Pictures subfolder, reached
 * through a lazily made singleton. The first getInstance scans the folder, and that scan needs
 * NVApplication's context to be set already. initPhotosPaths rescans and replaces the list.
 * addPhoto and addVideo only append, so an index handed out earlier still points at the same file
 * until the next rescan.
 */
package com.miterix.nightvisionlongexpcam.utils;

import android.net.Uri;
import android.os.Environment;

import com.miterix.nightvisionlongexpcam.NVApplication;
import com.miterix.nightvisionlongexpcam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's photos and videos in Pictures/folder_name, oldest first.
 */
public class FileManager {

    private static FileManager instance;
    private final List<File> mFiles = new ArrayList<>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    private FileManager() {
        initPhotosPaths();
    }

    public void initPhotosPaths() {
        // Clearing first keeps a rescan from doubling entries. When the folder is missing,
        // listFiles gives null and the list stays empty.
        mFiles.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), NVApplication.getContext().getString(R.string.folder_name));
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Sorts by modification time, oldest first, with the name breaking ties: 1.jpg and 2.jpg
        // saved in the same millisecond keep that order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) {
                mFiles.add(file);
            }
        }
    }

    public int getFilesCount() {
        return mFiles.size();
    }

    public File getFile(int position) {
        return mFiles.get(position);
    }

    /**
     * Returns the URI of the last entry, which may be a video, or null when the list is empty.
     */
    public String getLastPhotoUri() {
        if (mFiles.isEmpty()) {
            return null;
        }
        return Uri.fromFile(mFiles.get(mFiles.size() - 1)).toString();
    }

    public void addPhoto(File file) {
        mFiles.add(file);
    }

    public void addVideo(File file) {
        mFiles.add(file);
    }
}
