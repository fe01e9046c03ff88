/*
 * Builds the direct, native-order vertex, texture-coordinate and index buffers for the capture's
 * quad, compiles the capture's shader programs through GlUtil, and creates the frame buffers that
 * filters render into. getCamera2DTextureVerticesBuffer derives texture coordinates for a camera
 * frame from a direction flag and a crop ratio. A draw is bracketed by enableVertex, which
 * attaches a shape buffer and a texture buffer to a program's position and texture-coordinate
 * attributes as two floats per vertex, and disableVertex. The GL methods act on the context
 * current on the calling thread.
 */
package com.ixvivel.android.medialib.videocapture.gl;

import android.opengl.GLES20;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.videocapture.config.CameraConfig.DirectionMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Vertex data, programs and frame buffers of the capture. A quad lists its corners as top-left,
 * bottom-left, bottom-right, top-right, drawn as the two triangles of the draw indices.
 */
public class GLHelper {

    /**
     * Clip-space x,y pairs covering the whole viewport.
     */
    private static final float[] SquareVertices = {-1f, 1f, -1f, -1f, 1f, -1f, 1f, 1f};

    /**
     * The quad turned counter-clockwise by 90, 180 and 270 degrees.
     */
    public static final float[] SquareVertices90 = {-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f};
    /**
     * Corner i of each turned list is corner (i + turns) mod 4 of SquareVertices; for 180 that is
     * two turns, so the first corner is bottom-right (1,-1).
     */
    public static final float[] SquareVertices180 = {1f, -1f, 1f, 1f, -1f, 1f, -1f, -1f};
    public static final float[] SquareVertices270 = {1f, 1f, -1f, 1f, -1f, -1f, 1f, -1f};

    /**
     * Texture coordinates that show a texture upright on the quad.
     */
    private static final float[] TextureVertices = {0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f};

    /**
     * Short indices into the four corners; the triangles (0,1,2) and (0,2,3) share the diagonal
     * from top-left to bottom-right.
     */
    private static final short[] drawIndices = {0, 1, 2, 0, 2, 3};

    /**
     * Passes position and texture coordinate through unchanged.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";

    /**
     * Multiplies the position by uMVPMatrix, so a scale matrix can make the quad overflow the
     * viewport.
     */
    private static final String VERTEX_SHADER_MATRIX = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";

    /**
     * Leaves the position alone and transforms only the texture coordinate, as (s, t, 0, 1), by
     * the 4x4 uTextureMatrix.
     */
    private static final String VERTEX_SHADER_CAMERA2D = ""
            + "uniform mat4 uTextureMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTextureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * An external OES texture can only be read through samplerExternalOES, which needs the
     * extension directive on the first line.
     */
    private static final String FRAGMENT_SHADER_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "}\n";

    public static FloatBuffer getShapeVerticesBuffer() {
        return getShapeVerticesBuffer(SquareVertices);
    }

    public static FloatBuffer getShapeVerticesBuffer(float[] vertices) {
        // Four bytes per float, in native order, in direct memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; rewinding to 0 makes GL read from the first vertex.
        buffer.put(vertices).position(0);
        return buffer;
    }

    public static ShortBuffer getDrawIndecesBuffer() {
        // Two bytes per short, for the six indices.
        ShortBuffer buffer = ByteBuffer.allocateDirect(drawIndices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(drawIndices).position(0);
        return buffer;
    }

    public static FloatBuffer getScreenTextureVerticesBuffer() {
        return getShapeVerticesBuffer(TextureVertices);
    }

    /**
     * Same coordinates as the screen buffer, but a separate buffer each call, so moving one
     * buffer's position leaves the others alone.
     */
    public static FloatBuffer getCameraTextureVerticesBuffer() {
        return getShapeVerticesBuffer(TextureVertices);
    }

    /**
     * Coordinates that sample the camera texture turned clockwise by the rotation flag, then
     * flipped, with cropRatio of each side cut off: top and bottom when it is positive, left and
     * right when it is negative.
     */
    public static FloatBuffer getCamera2DTextureVerticesBuffer(int directionFlag, float cropRatio) {
        // Only the first set rotation bit counts, tested in the order 90, 180, 270; with none,
        // turns stays 0 and the coordinates equal TextureVertices.
        int turns = 0;
        if ((directionFlag & DirectionMode.FLAG_DIRECTION_ROATATION_90) != 0) {
            turns = 1;
        } else if ((directionFlag & DirectionMode.FLAG_DIRECTION_ROATATION_180) != 0) {
            turns = 2;
        } else if ((directionFlag & DirectionMode.FLAG_DIRECTION_ROATATION_270) != 0) {
            turns = 3;
        }
        // Turned clockwise, each corner shows what the corner after it showed.
        float[] coords = new float[8];
        // With turns 1, top-left gets corner 1's (0,0), bottom-left corner 2's (1,0), bottom-right
        // corner 3's (1,1), top-right corner 0's (0,1): {0,0, 1,0, 1,1, 0,1}.
        for (int corner = 0; corner < 4; corner++) {
            int from = (corner + turns) % 4;
            coords[corner * 2] = TextureVertices[from * 2];
            coords[corner * 2 + 1] = TextureVertices[from * 2 + 1];
        }
        // Top-left 0, bottom-left 1, bottom-right 2, top-right 3.
        if ((directionFlag & DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL) != 0) {
            // A horizontal flip swaps left with right corners, applied to the already turned
            // coordinates.
            swapCorners(coords, 0, 3);
            swapCorners(coords, 1, 2);
        }
        if ((directionFlag & DirectionMode.FLAG_DIRECTION_FLIP_VERTICAL) != 0) {
            // A vertical flip swaps top with bottom corners; with both flags set both swaps apply.
            swapCorners(coords, 0, 1);
            swapCorners(coords, 2, 3);
        }
        // Deltas are read from the uncropped coords and written into the copy.
        float[] cropped = coords.clone();
        // Edges 0-1 and 3-2 run down the quad's left and right sides, so moving along them trims
        // top and bottom; with no turn or flip and ratio 0.1, corner 0 (0,1) becomes (0,0.9) and
        // corner 1 (0,0) becomes (0,0.1). Edges 0-3 and 1-2 are the top and bottom sides, trimming
        // left and right.
        if (cropRatio > 0) {
            cropCorners(cropped, coords, 0, 1, cropRatio);
            cropCorners(cropped, coords, 3, 2, cropRatio);
        } else if (cropRatio < 0) {
            cropCorners(cropped, coords, 0, 3, -cropRatio);
            cropCorners(cropped, coords, 1, 2, -cropRatio);
        }
        return getShapeVerticesBuffer(cropped);
    }

    private static void swapCorners(float[] coords, int a, int b) {
        for (int i = 0; i < 2; i++) {
            float temp = coords[a * 2 + i];
            coords[a * 2 + i] = coords[b * 2 + i];
            coords[b * 2 + i] = temp;
        }
    }

    /**
     * Moves corners a and b of one edge toward each other by ratio of the edge.
     */
    private static void cropCorners(float[] cropped, float[] coords, int a, int b, float ratio) {
        for (int i = 0; i < 2; i++) {
            // delta is ratio times the vector from a to b on this axis; a moves toward b and b
            // toward a by it, so the edge shrinks by twice the ratio and 0.5 collapses it to its
            // midpoint.
            float delta = (coords[b * 2 + i] - coords[a * 2 + i]) * ratio;
            cropped[a * 2 + i] = coords[a * 2 + i] + delta;
            cropped[b * 2 + i] = coords[b * 2 + i] - delta;
        }
    }

    /**
     * A plain sampler2D texture drawn with pass-through vertices.
     */
    public static int createCameraProgram() {
        return GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
    }

    /**
     * The camera's OES texture, with its coordinates transformed by uTextureMatrix.
     */
    public static int createCamera2DProgram() {
        return GlUtil.createProgram(VERTEX_SHADER_CAMERA2D, FRAGMENT_SHADER_OES);
    }

    /**
     * Same shader pair as the camera program, but compiled and linked as a separate program.
     */
    public static int createScreenProgram() {
        return createCameraProgram();
    }

    /**
     * Pass-through coordinates with positions scaled by uMVPMatrix, sampling a sampler2D texture.
     */
    public static int createScreenMatrixProgram() {
        return GlUtil.createProgram(VERTEX_SHADER_MATRIX, FRAGMENT_SHADER_2D);
    }

    /**
     * One frame buffer with only a colour texture, written into index 0 of each array.
     */
    public static void createCamFrameBuff(int[] frameBuffer, int[] texture, int width, int height) {
        createFrameBufferWithDepth(frameBuffer, texture, null, 1, width, height);
    }

    /**
     * Creates count frame buffers, each with an RGBA colour texture and, when depth is not null,
     * a depth texture.
     */
    public static void createFrameBufferWithDepth(int[] frameBuffer, int[] texture, int[] depth, int count,
                                                  int width, int height) {
        // Each array needs at least count entries, and depth as well when it is not null.
        GLES20.glGenFramebuffers(count, frameBuffer, 0);
        for (int i = 0; i < count; i++) {
            // Each frame buffer stays bound while its textures are attached, since
            // glFramebufferTexture2D acts on the bound one.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[i]);
            texture[i] = createImageTexture(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, width, height);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture[i], 0);
            if (depth != null) {
                depth[i] = createImageTexture(GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_SHORT, width, height);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_TEXTURE_2D, depth[i], 0);
            }
        }
        // Unbinds back to the default frame buffer, then reports any GL error raised anywhere in
        // the loop.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkNoGLES2Error("createFrameBuffer");
    }

    /**
     * Storage is allocated with null data, so the contents are undefined until drawn into; the
     * internal format equals the format, as OpenGL ES 2 requires.
     */
    private static int createImageTexture(int format, int type, int width, int height) {
        int texture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, type, null);
        // generateTexture left the texture bound; unbinding keeps it from being changed by later
        // texture calls.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * Each buffer is rewound first, since the client-array pointer starts at the buffer's current
     * position; the stride is 2 floats of 4 bytes.
     */
    public static void enableVertex(int positionLoc, int textureCoordLoc, FloatBuffer shapeBuffer,
                                    FloatBuffer textureBuffer) {
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        shapeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, shapeBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
    }

    /**
     * Call after the draw with the same locations passed to enableVertex.
     */
    public static void disableVertex(int positionLoc, int textureCoordLoc) {
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
    }
}
