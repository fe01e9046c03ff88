package com.ixvivel.android.medialib.videocapture.gl;

import com.ixvivel.android.medialib.gles.egl.EglBase;

/**
 * Holds the off-screen EGL context and the two camera programs with their attribute and uniform
 * locations: cam draws the flat 2D camera texture, cam2d samples the camera's OES texture.
 */
public class OffScreenGLWrapper {
    public EglBase mEglBase;
    /**
     * Each location belongs to the program with the same prefix and means nothing once that
     * program is deleted.
     */
    public int camProgram;
    public int camTextureLoc;
    public int camPostionLoc;
    public int camTextureCoordLoc;
    public int cam2dProgram;
    public int cam2dTextureLoc;
    public int cam2dPostionLoc;
    public int cam2dTextureCoordLoc;
    public int cam2dTextureMatrix;
}
