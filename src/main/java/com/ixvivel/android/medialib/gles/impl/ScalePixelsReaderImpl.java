/*
 * Wraps a PixelsReaderImpl so frames are read at a reduced size: each readPixels draws the given
 * texture through a ScaleFilter into the filter's own framebuffer, and the inner reader reads that
 * framebuffer. Every other call is passed to the inner reader, whose logging is turned off, so
 * only this wrapper's timing is logged, and that timing includes the scaling draw.
 */
package com.ixvivel.android.medialib.gles.impl;

import com.ixvivel.android.medialib.entity.PixelsBuffer;
import com.ixvivel.android.medialib.gles.PixelsReader;
import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videofilter.ScaleFilter;

public class ScalePixelsReaderImpl implements PixelsReader {
    public static PixelsReader create(int glVersion, int width, int height, int destSize) {
        return new ScalePixelsReaderImpl(glVersion, width, height, destSize);
    }

    private PixelsReader reader;
    private ScaleFilter filter;

    /**
     * Scales the shorter side to destSize, keeps the aspect ratio and truncates. Example: 1280x720
     * with destSize 360 gives width 1280 / 720 * 360 = 640 and height 360.
     */
    private ScalePixelsReaderImpl(int glVersion, int width, int height, int destSize) {
        if(height > width) {
            height = (int) ((float) height / width * destSize);
            width = destSize;
        } else {
            width = (int) ((float) width / height * destSize);
            height = destSize;
        }
        ZLog.i("ScalePixelsReaderImpl dest " + width + "x" + height);
        reader = PixelsReaderImpl.create(glVersion, width, height);
        reader.showLog(false);
        filter = ScaleFilter.create();
        filter.onInit(width, height);
    }

    /**
     * Only the inner reader is reconfigured; the filter keeps the size set at construction.
     */
    @Override
    public void config(int glVersion, int width, int height) {
        reader.config(glVersion, width, height);
    }

    @Override
    public void start() {
        reader.start();
    }

    @Override
    public void stop() {
        reader.stop();
        if (null != filter) {
            filter.onDestroy();
        }
    }

    @Override
    public void showLog(boolean show) {
        this.show = show;
    }

    @Override
    public void recycleBuffer() {
        reader.recycleBuffer();
    }

    @Override
    public void shoot(String path) {
        reader.shoot(path);
    }

    @Override
    public byte[] get() {
        return reader.get();
    }

    private int count = 0;
    private long timeCount = 0;
    private boolean show = true;
    @Override
    public void readPixels(int textureId) {
        long time = System.currentTimeMillis();
        // Draws into the filter's framebuffer, whose id is then given to the inner reader to bind
        // and read.
        filter.onDraw(textureId, 0, null, null);
        reader.readPixels(filter.getFrameBuffer()[0]);
        count++;
        timeCount += (System.currentTimeMillis() - time);
        // Logs the mean every 20 calls, covering both the scaling draw and the read.
        if (show && 0 == count % 20) {
            ZLog.i(String.format("readPixels average cost(%d / %d) %.2f", timeCount, count, (float) timeCount / count));
        }
    }

    @Override
    public PixelsBuffer getPixelsBuffer() {
        return reader.getPixelsBuffer();
    }

    @Override
    public boolean enablePBO() {
        return reader.enablePBO();
    }

    @Override
    public int currentIndex() {
        return reader.currentIndex();
    }

    @Override
    public int getWidth() {
        return null == reader ? 0 : reader.getWidth();
    }

    @Override
    public int getHeight() {
        return null == reader ? 0 : reader.getHeight();
    }
}
