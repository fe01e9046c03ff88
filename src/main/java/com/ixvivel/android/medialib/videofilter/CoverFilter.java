/*
 * Draws a fixed bitmap as a full-frame cover into the target framebuffer in place of the incoming
 * camera texture. onInit computes a portrait quad from the view and bitmap sizes, compiles a
 * pass-through shader and uploads the bitmap to a GL texture, then recycles the bitmap. onDraw
 * clears the target to a fixed colour and draws that textured quad, scaled either to fit inside
 * the view or to center-crop it depending on scaleType. vertical and horizontal rebuild the quad
 * for portrait or landscape views, and onDestroy frees the texture and program.
 */
package com.ixvivel.android.medialib.videofilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.gles.utils.MatrixUtils;
import com.ixvivel.android.medialib.util.ZLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CoverFilter extends BaseHardVideoFilter {

    /**
     * 创建封面滤镜
     *
     * @param scalableType 1:crop:crop_center
     */
    public static CoverFilter create(Bitmap resource, int scalableType) {
        // scalableType is compared with MatrixUtils.TYPE_CENTERCROP; any other value selects
        // fit-inside scaling.
        return new CoverFilter(resource, scalableType);
    }

    /**
     * Interleaved x, y, s, t floats for four triangle-strip vertices, rebuilt whenever vertical or
     * horizontal runs.
     */
    private FloatBuffer bitmapVertex;

    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT;
    /**
     * 4 floats of 4 bytes each, so each vertex is 16 bytes apart in bitmapVertex.
     */
    private static final int STRIDE = TOTAL_COMPONENT_COUNT * 4;
    private int bitmapProgram;
    private int aBitmapPosition;
    private int aBitmapTextureCoord;
    private int uBitmapTexture;
    /**
     * Stays -1 until a texture is generated, and onDraw refuses to draw while it is negative.
     */
    private int bitmapTexture = -1;
    private int width;
    private int height;
    /**
     * Ratio of the view-to-bitmap scale on one axis to that on the other, set by vertical or
     * horizontal before the quad is built.
     */
    private float aspectRatio = 1.0f;

    /**
     * Positions pass through unchanged, so all fitting and cropping is done in the vertex data,
     * not in a matrix.
     */
    private static final String BITMAP_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "attribute vec4 aPosition;\n" + "attribute vec2 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n" + "void main() {\n" + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = aTextureCoord;\n" + "}\n";
    private static final String BITMAP_FRAGMENT_SHADER =
            "precision lowp float;\n" + "varying vec2 vTextureCoord;\n" + "uniform sampler2D sTexture;\n" + "void main()\n" + "{\n" + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" + "}";

    /**
     * A null or recycled bitmap is only logged, leaving cover null and width and height at 0.
     */
    private CoverFilter(Bitmap resource, int scalableType) {
        scaleType = scalableType;
        if (null != resource && !resource.isRecycled()) {
            this.cover = resource;
            this.width = resource.getWidth();
            this.height = resource.getHeight();
        } else {
            ZLog.e("initBitmapTexture failed,bitmap is null or recycled");
        }
    }

    /**
     * Set only after program and texture setup both succeed; onDraw is a no-op until then.
     */
    private boolean mIsInitialized = false;

    /**
     * The quad is built for portrait first; program and texture setup share one try so a failure
     * in either leaves the filter inert.
     */
    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);

        vertical(VWidth, VHeight);
        try {
            initProgram();
            initTexture(cover);

            mIsInitialized = true;
        } catch (Exception e) {
            mIsInitialized = false;
            e.printStackTrace();
        }
    }

    /**
     * A direct buffer in native byte order is needed because glVertexAttribPointer reads the
     * floats from native memory; 4 bytes per float.
     */
    private void initVertex(float[] vertex) {
        bitmapVertex =
                ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bitmapVertex.put(vertex).position(0);
    }

    private void initProgram() {
        bitmapProgram = GlUtil.createProgram(BITMAP_VERTEX_SHADER, BITMAP_FRAGMENT_SHADER);
        aBitmapPosition = GLES20.glGetAttribLocation(bitmapProgram, "aPosition");
        aBitmapTextureCoord = GLES20.glGetAttribLocation(bitmapProgram, "aTextureCoord");
        uBitmapTexture = GLES20.glGetUniformLocation(bitmapProgram, "sTexture");
    }

    /**
     * Nearest filtering when shrinking, linear when enlarging, and clamped edges so the border
     * pixels don't wrap; the texture is unbound afterwards.
     */
    private void initTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        bitmapTexture = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        ZLog.e("initBitmapTexture(" + bitmapTexture + "), " + bitmap.getWidth() + ", " + bitmap.getHeight());

        // Once uploaded the pixels live in the GL texture, so the Java bitmap is recycled and
        // can't be uploaded again.
        if (null != cover && !cover.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Example: a 720x1280 view and a 1080x1080 bitmap give 0.6667 / 1.1852 = 0.5625; fit mode
     * draws y from -0.5625 to 0.5625 (bands top and bottom), crop mode draws x from -1.778 to
     * 1.778 (sides cut off).
     */
    public void vertical(int viewWidth, int viewHeight) {
        ZLog.e(String.format("vertical(%d, %d)", viewWidth, viewHeight));
        aspectRatio = (float) viewWidth / width / (viewHeight / (float) height);
        initVertex(getVertexVertical());
    }

    /**
     * Same formula with the axes swapped: a 1280x720 view and a 1080x1080 bitmap give 0.5625, so
     * fit spans x to ±0.5625 and crop spans y to ±1.778.
     */
    public void horizontal(int viewWidth, int viewHeight) {
        ZLog.e(String.format("horizontal(%d, %d)", viewWidth, viewHeight));
        aspectRatio = (float) viewHeight / height / (viewWidth / (float) width);
        initVertex(getVertexHorizontal());
    }

    /**
     * cameraTexture and the shape and texture buffers are ignored; the output is the clear colour
     * plus the cover quad.
     */
    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer,
                       FloatBuffer textrueBuffer) {
        if (!mIsInitialized) {//避免滤镜在没有初始化时就draw
            return;
        }
        if (bitmapTexture < 0) {
            ZLog.e("bitmapTexture is invalid");
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glClearColor(0.114f, 0.169f, 0.184f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(bitmapProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE for the source assumes premultiplied alpha, which matches how GLUtils uploads
        // Android bitmaps.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform1i(uBitmapTexture, 0);

        GLES20.glEnableVertexAttribArray(aBitmapPosition);
        GLES20.glEnableVertexAttribArray(aBitmapTextureCoord);

        // Both attributes read from the same interleaved buffer: positions start at float 0,
        // texture coordinates at float 2, each stepping 16 bytes.
        bitmapVertex.position(0);
        GLES20.glVertexAttribPointer(
                aBitmapPosition, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, bitmapVertex);
        bitmapVertex.position(POSITION_COMPONENT_COUNT);
        GLES20.glVertexAttribPointer(aBitmapTextureCoord, TEXTURE_COORDINATES_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false, STRIDE, bitmapVertex);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aBitmapPosition);
        GLES20.glDisableVertexAttribArray(aBitmapTextureCoord);

        // Texture, program, framebuffer and blending are reset so the next filter starts from
        // default GL state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glFlush();
    }

    private float[] getVertexVertical() {
        // TYPE_CENTERCROP scales x by 1/aspectRatio to fill one axis and crop the other around the
        // centre; otherwise y is scaled by aspectRatio to fit.
        if (scaleType == MatrixUtils.TYPE_CENTERCROP) {
            // Texture t is 1 at y = -1, so the first bitmap row lands at the top of the screen;
            // vertex order suits a triangle strip.
            return new float[] {
                    -1.0f / aspectRatio, -1.0f, 0.0f, 1.0f,
                    -1.0f / aspectRatio, 1.0f, 0.0f, 0.0f,
                    1.0f / aspectRatio, -1.0f, 1.0f, 1.0f,
                    1.0f / aspectRatio, 1.0f, 1.0f, 0.0f,
            };
        } else {
            return new float[] {
                    -1.0f, -aspectRatio, 0.0f, 1.0f,
                    -1.0f, aspectRatio, 0.0f, 0.0f,
                    1.0f, -aspectRatio, 1.0f, 1.0f,
                    1.0f, aspectRatio, 1.0f, 0.0f,
            };
        }
    }

    /**
     * Landscape counterpart of getVertexVertical with the x and y roles swapped.
     */
    private float[] getVertexHorizontal() {
        if (scaleType == MatrixUtils.TYPE_CENTERCROP) {
            return new float[] {
                    -1.0f, -1.0f / aspectRatio, 0.0f, 1.0f,
                    -1.0f, 1.0f / aspectRatio, 0.0f, 0.0f,
                    1.0f, -1.0f / aspectRatio, 1.0f, 1.0f,
                    1.0f, 1.0f / aspectRatio, 1.0f, 0.0f,
            };

        } else {
            return new float[] {
                    -aspectRatio, -1.0f, 0.0f, 1.0f,
                    -aspectRatio, 1.0f, 0.0f, 0.0f,
                    aspectRatio, -1.0f, 1.0f, 1.0f,
                    aspectRatio, 1.0f, 1.0f, 0.0f,
            };
        }
    }

    private Bitmap cover;
    /**
     * Only TYPE_CENTERCROP changes the geometry; every other value fits the whole bitmap inside
     * the view.
     */
    private int scaleType;//1:crop:crop_center

    /**
     * Must run on the thread holding the GL context that created the texture and program.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[] {bitmapTexture}, 0);
        GLES20.glDeleteProgram(bitmapProgram);
    }
}
