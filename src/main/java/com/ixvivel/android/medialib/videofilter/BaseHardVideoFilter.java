package com.ixvivel.android.medialib.videofilter;

import android.opengl.GLES20;

import com.ixvivel.android.medialib.videocapture.gl.GLHelper;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A filter draws a texture into a target frame buffer on the GL thread. onInit and onDestroy run
 * with the GL context current; the sizes are not positive before onInit or after onDestroy.
 */
public class BaseHardVideoFilter {

    public enum FilterTarget {
        ENCODER,
    }

    protected int SIZE_WIDTH;
    protected int SIZE_HEIGHT;
    /**
     * -1 means no direction has been received yet; HardVideoGroupFilter does not pass it on in
     * that state.
     */
    protected int directionFlag = -1;
    protected ShortBuffer drawIndecesBuffer;

    /**
     * An override that skips this call leaves drawIndecesBuffer null and the sizes at 0.
     */
    public void onInit(int VWidth, int VHeight) {
        SIZE_WIDTH = VWidth;
        SIZE_HEIGHT = VHeight;
        drawIndecesBuffer = GLHelper.getDrawIndecesBuffer();
    }

    /**
     * Does nothing here; a subclass draws cameraTexture into targetFrameBuffer.
     */
    public void onDraw(final int cameraTexture, final int targetFrameBuffer, final FloatBuffer shapeBuffer,
                       final FloatBuffer textrueBuffer) {
    }

    /**
     * The target is not used here; ENCODER is its only value.
     */
    public void onDraw(FilterTarget target, int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer,
                       FloatBuffer textrueBuffer) {
        onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
    }

    public void onDirectionUpdate(int _directionFlag) {
        directionFlag = _directionFlag;
    }

    /**
     * drawIndecesBuffer is kept. The zeroed sizes let a group see that the filter needs onInit
     * again.
     */
    public void onDestroy() {
        SIZE_WIDTH = 0;
        SIZE_HEIGHT = 0;
    }

    /**
     * The texture holding the beauty filter's output, or -1 when there is none.
     */
    public int getBeautyFrameBufferTexture() {
        return -1;
    }

    /**
     * Sets a uniform of the program in use.
     */
    protected void setFloat(int location, float floatValue) {
        GLES20.glUniform1f(location, floatValue);
    }

    protected void setFloatVec2(int location, float[] arrayValue) {
        GLES20.glUniform2fv(location, 1, arrayValue, 0);
    }

    /**
     * Clears the bound frame buffer when EditableVideoGroupFilter.enableClear asks for it.
     */
    protected void clearIfNees() {
        // enableClear is static, so it applies to every filter at once.
        if (EditableVideoGroupFilter.enableClear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
