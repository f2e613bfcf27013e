/*
 * A full-screen viewer for one entry of FileManager's list, chosen by the "pos" extra, which is 0
 * when the extra is absent. A file ending in ".mp4" goes to a VideoView that starts playing at
 * once; any other file is shown as an image on black through ImageLoader.
 */
package com.miterix.nightvisionlongexpcam;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miterix.nightvisionlongexpcam.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the saved item at the extra "pos" full screen: a photo, or a video that plays.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Nothing here checks the position against the list's size, so a position out of range
        // throws from the list lookup.
        File file = FileManager.getInstance().getFile(getIntent().getIntExtra("pos", 0));
        if (file.getName().endsWith(".mp4")) {
            VideoView video = new VideoView(this);
            setContentView(video);
            video.setVideoURI(Uri.fromFile(file));
            video.start();
        } else {
            ImageView image = new ImageView(this);
            image.setBackgroundColor(Color.BLACK);
            setContentView(image);
            ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), image);
        }
    }
}
