/*
 * An ImageView that has only the constructor taking a context and attributes, the one used when a
 * view is inflated from a layout.
 */
package com.miterix.nightvisionlongexpcam.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The gallery thumbnail; the camera screen turns it with animate().rotation().
 */
public class RotateImageViewN extends ImageView {

    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
