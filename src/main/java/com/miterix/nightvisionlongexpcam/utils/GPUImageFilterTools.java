/*
 * Turns a 0 to 100 slider value into a setting on the wrapped filter, picking the setter by the
 * filter's runtime type.
 */
package com.miterix.nightvisionlongexpcam.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    /**
     * Maps a seek bar's 0..100 onto the filter's range: exposure 0.0 to 10.0, saturation 0.0 to
     * 2.0. Other filters are left as they are.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }

        public void adjust(int percentage) {
            if (mFilter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) mFilter).setExposure(range(percentage, 0.0f, 10.0f));
            } else if (mFilter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) mFilter).setSaturation(range(percentage, 0.0f, 2.0f));
            }
        }

        private float range(int percentage, float start, float end) {
            // The mapping is linear: 50 gives (10.0 - 0.0) * 50 / 100 = 5.0 exposure, or 1.0
            // saturation. Values outside 0 to 100 are not clamped, so 120 gives an exposure of
            // 12.0.
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
