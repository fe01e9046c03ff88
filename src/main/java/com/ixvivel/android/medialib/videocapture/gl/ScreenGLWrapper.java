/*
 * Holds an EGL context together with a shader program handle and the locations of its position,
 * texture-coordinate, texture and matrix inputs.
 */
package com.ixvivel.android.medialib.videocapture.gl;

import com.ixvivel.android.medialib.gles.egl.EglBase;

public class ScreenGLWrapper {
    public EglBase      mEglBase;
    public int drawProgram;
    public int drawPostionLoc;
    public int drawTextureCoordLoc;
    public int drawTextureLoc;
    public int mvpMatrix;
}
