// Stand-in for the GPU renderer (GPUImage), which no registry serves in this variant and which
// cannot render here. It holds what the app hands it and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    /**
     * Holds no shader program, unlike the real base filter.
     */
    public GPUImageFilter() {
    }
}
