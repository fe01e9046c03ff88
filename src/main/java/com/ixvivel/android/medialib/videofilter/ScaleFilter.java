/*
 * Downsamples a texture by drawing it with a fixed full-screen quad into an offscreen frame buffer
 * of SIZE_WIDTH by SIZE_HEIGHT. onInit builds the screen program and the frame buffer with its
 * texture, onDraw renders into them, and callers read the result through getFrameTexture.
 * onDestroy frees all three GL objects.
 */
package com.ixvivel.android.medialib.videofilter;

import android.opengl.GLES20;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.videocapture.gl.GLHelper;

import java.nio.FloatBuffer;

/**
 * 该类主要是对之前传给推流器的数据做二次采样,从而降低分辨率
 */

public class ScaleFilter extends BaseHardVideoFilter {

  private int program;
  private int positionLoc;
  private int textureCoordLoc;
  private int textureLoc;

  /**
   * Full-screen quad in triangle-strip order (bottom-left, bottom-right, top-left, top-right), two
   * floats per vertex.
   */
  private FloatBuffer verticesBuffer =
      GLHelper.getShapeVerticesBuffer(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });

  private FloatBuffer textureVerticesBuffer =
      GLHelper.getShapeVerticesBuffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });

  private int[] frameBuffer;
  private int[] frameTexture;

  public static ScaleFilter create() {
    return new ScaleFilter();
  }

  private ScaleFilter() {

  }

  @Override public void onInit(int VWidth, int VHeight) {
    // Setup runs only while SIZE_WIDTH or SIZE_HEIGHT is not positive, so later calls skip it; the
    // frame buffer takes the size held after super.onInit.
    if (SIZE_WIDTH <= 0 || SIZE_HEIGHT <= 0) {
      super.onInit(VWidth, VHeight);
      initProgram();
      initFrameBuffer();
    }
  }

  private void initProgram() {
    this.program = GLHelper.createScreenProgram();
    GLES20.glUseProgram(program);
    textureLoc = GLES20.glGetUniformLocation(program, "uTexture");
    positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
    textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
    GLES20.glUseProgram(0);
  }

  private void initFrameBuffer() {
    frameBuffer = new int[1];
    frameTexture = new int[1];
    GLHelper.createCamFrameBuff(frameBuffer, frameTexture, SIZE_WIDTH, SIZE_HEIGHT);
  }

  @Override public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer,
      FloatBuffer textrueBuffer) {
    // Draws into this filter's own frame buffer; targetFrameBuffer and the passed-in shape and
    // texture buffers go unused here.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
    GLES20.glUniform1i(textureLoc, 0);
    GLHelper.enableVertex(positionLoc, textureCoordLoc, verticesBuffer, textureVerticesBuffer);
    // Viewport of the output size makes the GPU resample the whole input, e.g. a 1280x720 texture
    // into 640x360 pixels.
    GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glFinish();
    GLHelper.disableVertex(positionLoc, textureCoordLoc);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLES20.glUseProgram(0);

    GlUtil.checkNoGLES2Error("ScaleFilter onDraw");
  }

  /**
   * Must follow onInit, as frameBuffer and frameTexture stay null until initFrameBuffer runs.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    GLES20.glDeleteTextures(1, frameTexture, 0);
    GLES20.glDeleteProgram(program);
  }

  public int[] getFrameBuffer() {
    return frameBuffer;
  }

  public int[] getFrameTexture() {
    return frameTexture;
  }
}
