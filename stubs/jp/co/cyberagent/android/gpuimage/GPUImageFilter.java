/*
 * Stand-in for GPUImage's filter base class: the GPU renderer is not served here. No GL is set up,
 * so nothing is compiled or drawn; a filter only keeps its shaders and the values that it is given.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private String vertexShader;
    private String fragmentShader;

    public GPUImageFilter() {
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Called on the GL thread once the program is built; the stand-in builds none.
     */
    public void onInit() {
    }

    /**
     * Always 0 here; the real filter returns its linked GL program.
     */
    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float value) {
    }

    protected void setFloatVec4(int location, float[] value) {
    }
}
