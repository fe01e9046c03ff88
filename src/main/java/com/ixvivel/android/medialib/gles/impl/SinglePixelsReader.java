/*
 * Process-wide single PixelsReader that forwards to one PixelsReaderImpl. config creates the inner
 * reader only when none exists and stop drops it, so a new size takes effect only after stop.
 * Until the inner reader exists, every call is a no-op or returns null, false or -1.
 */
package com.ixvivel.android.medialib.gles.impl;

import com.ixvivel.android.medialib.entity.PixelsBuffer;
import com.ixvivel.android.medialib.gles.PixelsReader;

public class SinglePixelsReader implements PixelsReader {
    private PixelsReader pixelsReaderImpl;
    private int width;
    private int height;

    @Override
    public void config(int glVersion, int width, int height) {
        // Later config calls are ignored while a reader exists, even with other sizes.
        if(null == pixelsReaderImpl) {
            pixelsReaderImpl = PixelsReaderImpl.create(glVersion, width, height);
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public void start() {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.start();
    }

    @Override
    public void stop() {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.stop();
        // Cleared so the next config builds a fresh reader; width and height keep the old values
        // until then.
        pixelsReaderImpl = null;
    }

    @Override
    public void showLog(boolean show) {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.showLog(show);
    }

    @Override
    public void recycleBuffer() {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.recycleBuffer();
    }

    @Override
    public void shoot(String path) {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.shoot(path);
    }

    @Override
    public byte[] get() {
        if(null == pixelsReaderImpl) {
            return null;
        }
        return pixelsReaderImpl.get();
    }

    @Override
    public void readPixels(int textureId) {
        if(null == pixelsReaderImpl) {
            return;
        }
        pixelsReaderImpl.readPixels(textureId);
    }

    @Override
    public PixelsBuffer getPixelsBuffer() {
        if(null == pixelsReaderImpl) {
            return null;
        }
        return pixelsReaderImpl.getPixelsBuffer();
    }

    @Override
    public boolean enablePBO() {
        if(null == pixelsReaderImpl) {
            return false;
        }
        return pixelsReaderImpl.enablePBO();
    }

    @Override
    public int currentIndex() {
        if(null == pixelsReaderImpl) {
            return -1;
        }
        return pixelsReaderImpl.currentIndex();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * The holder class is loaded only on first use, so the instance is made lazily, and class
     * loading makes that creation happen once.
     */
    private static class SinglePixelsReaderHolder {
        static SinglePixelsReader instance = new SinglePixelsReader();
    }

    public static SinglePixelsReader instance() {
        return SinglePixelsReaderHolder.instance;
    }

    private SinglePixelsReader() {
    }



}
