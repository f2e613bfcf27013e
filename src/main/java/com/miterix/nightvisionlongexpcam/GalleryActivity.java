/*
 * Shows the files FileManager lists as a three-column grid of square thumbnails, loaded through
 * ImageLoader. The adapter reads the count and the files from the FileManager singleton on every
 * call. A tap sends the grid position as the "pos" extra, which PhotoViewActivity uses to index
 * the same list.
 */
package com.miterix.nightvisionlongexpcam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.miterix.nightvisionlongexpcam.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A grid of the saved photos and videos; a tap opens one in PhotoViewActivity.
 */
public class GalleryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ThumbnailAdapter());
        grid.setOnItemClickListener(this);
        setContentView(grid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PhotoViewActivity.class);
        // The position points at the right file only while FileManager's list keeps its order and
        // length until the viewer reads it.
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public Object getItem(int position) {
            return FileManager.getInstance().getFile(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is always an ImageView this adapter already sized and cropped, so
            // only a new one needs that setup.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(GalleryActivity.this);
                // One third of the screen width, to match the three columns: a screen 1080 pixels
                // wide gives cells of 360 by 360.
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            ImageLoader.getInstance().displayImage(
                    Uri.fromFile(FileManager.getInstance().getFile(position)).toString(), image);
            return image;
        }
    }
}
