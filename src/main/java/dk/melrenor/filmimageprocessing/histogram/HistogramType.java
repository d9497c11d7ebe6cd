/*
 * Lists the histogram kinds and maps each single-channel kind to the raw resource of its sampling
 * vertex shader.
 */
package dk.melrenor.filmimageprocessing.histogram;

import dk.melrenor.filmimageprocessing.R;

public enum HistogramType {
    RED(R.raw.histogram_red_sampling_vertex_shader),
    GREEN(R.raw.histogram_green_sampling_vertex_shader),
    BLUE(R.raw.histogram_blue_sampling_vertex_shader),
    LUMINOSITY(R.raw.histogram_luminosity_sampling_vertex_shader),
    /**
     * Holds -1 because HistogramGenerator loads the three per-channel shaders itself and never
     * reads this value for RGB.
     */
    RGB(-1);

    private int samplingVertexShader;

    HistogramType(int samplingVertexShader) {
        this.samplingVertexShader = samplingVertexShader;
    }

    public int getSamplingVertexShader() {
        return this.samplingVertexShader;
    }

}
