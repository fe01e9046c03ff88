package com.ixvivel.android.medialib.gles.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.ixvivel.android.medialib.util.ZLog;

/**
 * GL helpers shared by the filters, the pixel readers and the capture delegate. They act on the
 * current context, and a GL failure is thrown as a RuntimeException.
 */
public class GlUtil {

    /**
     * Passed to loadTexture as usedTexId to have a new texture created.
     */
    public static final int NO_TEXTURE = -1;

    /**
     * OpenGL ES 3.0 in ConfigurationInfo.reqGlEsVersion form, the first version with pixel pack
     * buffers.
     */
    private static final int GLES_VERSION_3 = 0x30000;

    /**
     * Throws with the GL info log on a compile or link failure. The returned program already has
     * both shaders flagged for deletion.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        checkNoGLES2Error("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The shaders stay attached to the program until it is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // The log is read before the program is deleted, because a deleted program has no log
            // left.
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        checkNoGLES2Error("glCreateShader type=" + type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    /**
     * Uploads the bitmap into a new texture when usedTexId is NO_TEXTURE, else into usedTexId.
     */
    public static int loadTexture(Bitmap img, int usedTexId) {
        // An existing texture keeps its filter and wrap settings; only its image is replaced.
        int textureId = usedTexId == NO_TEXTURE ? generateTexture(GLES20.GL_TEXTURE_2D) : usedTexId;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Level 0 only; the internal format and type follow the bitmap's config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Creates a linear, edge-clamped texture and leaves it bound to target.
     */
    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkNoGLES2Error("generateTexture");
        return textures[0];
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * The single element is the largest width or height a texture may have.
     */
    public static int[] getMaxTextureSize() {
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        return maxTextureSize;
    }

    /**
     * Each glGetError call returns and clears one flag, so only one error is reported per call.
     */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String message = msg + ": GLES20 error: 0x" + Integer.toHexString(error);
            ZLog.e(message);
            throw new RuntimeException(message);
        }
    }

    /**
     * Major version in the upper 16 bits: 0x20000 (2.0) gives false, while 0x30000 or 0x30002
     * gives true.
     */
    public static boolean supportPBO(int glVersion) {
        return glVersion >= GLES_VERSION_3;
    }

    /**
     * Reads into the buffer bound to GL_PIXEL_PACK_BUFFER, at offset 0.
     */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type) {
        // Needs an ES 3 context and a bound pack buffer large enough for the read; 1280 x 720 RGBA
        // bytes needs 3,686,400. The call may return before the copy ends.
        GLES30.glReadPixels(x, y, width, height, format, type, 0);
    }
}
