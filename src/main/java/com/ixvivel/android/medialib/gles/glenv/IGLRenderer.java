package com.ixvivel.android.medialib.gles.glenv;

import com.ixvivel.android.medialib.gles.egl.EglBase;

/**
 * All callbacks run on the GL thread while its EGL context is current.
 */
public interface IGLRenderer {
    /**
     * 在构建 EGL 环境之后调用
     * @param eglHelper Eglcontent
     */
    void onEglEnvCreate(EglBase eglHelper);

    /**
     * 在 EGL 环境被销毁前调用
     */
    void onEglEnvDestroy();

    /**
     * 在绘制每一帧时调用
     */
    void onDrawFrame();
}
