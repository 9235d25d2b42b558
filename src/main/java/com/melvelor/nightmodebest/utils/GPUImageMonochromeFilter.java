package com.melvelor.nightmodebest.utils;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the image: each pixel's luminance is coloured with the filter colour and mixed with the
 * original by the intensity, so intensity 0 leaves the image as it is and 1 shows only the tint.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    /**
     * The weights add up to 1.0, so white gives luminance 1 and a tint equal to filterColor. A
     * grey of 0.5 tinted red (1, 0, 0) becomes (0.5, 0, 0); at intensity 0.5 the mix is (0.5,
     * 0.25, 0.25). Alpha is kept from the source.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec4 filterColor;\n"
            + "const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main() {\n"
            + "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
            + "    vec3 tinted = luminance * filterColor.rgb;\n"
            + "    gl_FragColor = vec4(mix(textureColor.rgb, tinted, intensity), textureColor.a);\n"
            + "}";

    private int intensityLocation;
    private int colorLocation;
    /**
     * Starts at 0, so the image passes through unchanged until a colour is chosen.
     */
    private float intensity = 0f;
    /**
     * The shader uses only the rgb part, but setFloatVec4 needs all four values.
     */
    private float[] color = {1f, 1f, 1f, 1f};

    public GPUImageMonochromeFilter() {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
        // Values set before the program existed are uploaded now.
        setIntensity(intensity);
        setColor(color);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    public void setColor(float[] color) {
        // The array is kept, not copied, so later changes by the caller are uploaded again by
        // onInit.
        this.color = color;
        setFloatVec4(colorLocation, color);
    }
}
