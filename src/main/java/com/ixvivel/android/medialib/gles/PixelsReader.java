package com.ixvivel.android.medialib.gles;

import com.ixvivel.android.medialib.entity.PixelsBuffer;

/**
 * 将 GPU 中的纹理数据读到 bytebuffer 中;
 * <p>
 * 考虑采用 PBO（pixel buffer object），更快更节省 CPU
 */

public interface PixelsReader {

    /**
     * Sets the frame size and sizes the RGBA buffers to width * height * 4 bytes, e.g. 1280x720
     * gives 3686400 bytes.
     */
    void config(int glVersion, int width, int height);

    int getWidth();

    int getHeight();

    void start();

    void stop();

    void showLog(boolean show);

    /**
     * Marks the current pixel buffer invalid so that the next readPixels call reads a new frame.
     */
    void recycleBuffer();

    void shoot(String path);

    /**
     * Get the data. You must use it quickly once you have got it.
     * PBO Usage: You may get the data after you use next bind PBO.
     * FBO Usage: You may get the data after next the function call: {@link #readPixels(int)}
     *
     * @return RGBA data.
     */
    byte[] get();

    /**
     * read pixel data from mFrameBuffer.
     * disposable: It means you can't read repeatedly util call readPixels(..) again
     * quickly: It means you must read quickly.
     * read : It means you can read it repeatedly.
     *
     * @param textureId from fbo
     */
    void readPixels(int textureId);

    /**
     * Returns the buffer that readPixels fills; it stays in use until recycleBuffer is called.
     */
    PixelsBuffer getPixelsBuffer();

    boolean enablePBO();

    /**
     * @return index of the PBO used for the next read
     */
    int currentIndex();
}
