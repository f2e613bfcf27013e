// Stand-in for the GPU renderer (GPUImage), which no registry serves in this variant and which
// cannot render here. It holds what the app hands it and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        // Only stores the value; no shader uniform is updated, unlike the real filter.
        this.exposure = exposure;
    }
}
