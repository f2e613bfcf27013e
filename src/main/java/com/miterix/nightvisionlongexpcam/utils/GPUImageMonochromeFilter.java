/*
 * Keeps an intensity and the colour array passed to the constructor; the array is stored as given,
 * not copied.
 */
package com.miterix.nightvisionlongexpcam.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture with one colour at the given intensity.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    private final float mIntensity;
    private final float[] mColor;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        mIntensity = intensity;
        mColor = color;
    }
}
