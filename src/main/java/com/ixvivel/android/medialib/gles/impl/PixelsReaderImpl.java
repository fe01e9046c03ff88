/*
 * Copies RGBA pixels of an OpenGL framebuffer into CPU memory in one of two ways. One is a plain
 * glReadPixels into a PixelsBuffer; the other uses two pixel-pack buffers in turn, where each call
 * starts a read into one and maps the one filled by the previous call. While a PBOTester is active
 * it picks the path per frame and finally fixes enablePBO. readPixels fills the buffer only once
 * recycleBuffer has marked the previous frame invalid, get copies into the reusable data array,
 * and shoot encodes that array as a JPEG. config comes before start, and start, readPixels and
 * stop issue GL calls on the thread holding the current context.
 */
package com.ixvivel.android.medialib.gles.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.ixvivel.android.medialib.entity.PixelsBuffer;
import com.ixvivel.android.medialib.gles.PixelsReader;
import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.util.PBOTester;
import com.ixvivel.android.medialib.util.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 得到 PixelsBuffer 方式
 *
 */

public class PixelsReaderImpl implements PixelsReader {

    public static PixelsReaderImpl create(int glVersion, int width, int height) {
        return new PixelsReaderImpl(glVersion, width, height);
    }

    private int width;
    private int height;

    private boolean supportPBO = false;
    private boolean enablePBO = false;

    /**
     * Two buffers alternate: index receives the new read while nextIndex, filled one call earlier,
     * is mapped.
     */
    private static final int PBO_COUNT = 2;
    private int[] pbos;
    private PBOTester pboTester;
    private PixelsBuffer pixelsBuffer;

    /**
     * The two always differ by one modulo PBO_COUNT, and both advance after each PBO read.
     */
    private int index = 0;
    private int nextIndex = 1;

    /**
     * True when pixelsBuffer holds bytes not yet copied into data; get clears it after copying.
     */
    private boolean shouldRead = true;
    /**
     * Reused output of get, sized width * height * 4, and handed to callers without copying.
     */
    private byte[] data;

    private int count = 0;
    private long timeCount = 0;

    private PixelsReaderImpl(int glVersion, int width, int height) {
        config(glVersion, width, height);
    }

    /**
     * Sizes are in pixels at 4 bytes each, so 640x480 gives 1,228,800-byte buffers. A tester is
     * made only when the GL version supports PBOs and PBO mode has not yet been chosen; the PBOs
     * themselves are made later, in start.
     */
    @Override
    public void config(int glVersion, int width, int height) {
        this.width = width;
        this.height = height;
        supportPBO = GlUtil.supportPBO(glVersion);
        if (supportPBO && !enablePBO) {
            pboTester = PBOTester.test();
        }
        ZLog.e("OpenGL Version: " + Integer.toHexString(glVersion));
        pixelsBuffer = PixelsBuffer.allocate(width * height * 4);
        data = new byte[width * height * 4];
    }

    private void initPBOs() {
        if (!supportPBO) {
            return;
        }
        // Each PBO holds one full RGBA frame; GL_DYNAMIC_READ with no data only reserves the
        // storage.
        int size = width * height * 4;
        pbos = new int[PBO_COUNT];
        GLES30.glGenBuffers(PBO_COUNT, pbos, 0);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[0]);
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_DYNAMIC_READ);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[1]);
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_DYNAMIC_READ);

        // Unbinding leaves plain glReadPixels calls writing to client memory rather than to a PBO.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

        ZLog.e("initPBOs(" + pbos[0] + ", " + pbos[1] + ")");
    }

    @Override
    public void readPixels(int textureId) {
        // A frame still held by the caller is not overwritten: reading resumes only once
        // recycleBuffer has marked the buffer invalid.
        if (null != pixelsBuffer && null != pixelsBuffer.getBuffer() && !pixelsBuffer.isInvalid()) {
            return;
        }
        long time = System.currentTimeMillis();
        // While the tester runs it chooses the path per frame; once it is dropped, enablePBO alone
        // decides.
        if (null != pboTester && !pboTester.testFinish()) {
            testPBO(textureId);
        } else {
            if (!enablePBO) {
                readPixelsFromFBO(textureId);
            } else {
                readPixelsFromPBO(textureId);
            }
        }
        if (null == pixelsBuffer || null == pixelsBuffer.getBuffer()) {
            ZLog.e("rgbaBuffer is null(" + pbos[0] + ", " + pbos[1] + ")");
            return;
        }
        // Rewinds so consumers of getPixelsBuffer read from the first byte.
        pixelsBuffer.position(0);

        count++;
        timeCount += (System.currentTimeMillis() - time);
        // Logs the running mean every 20 calls; for example, 300 ms over 20 calls prints 15.00.
        if (show && 0 == count % 20) {
            ZLog.i(String.format("readPixels average cost(%d / %d) %.2f", timeCount, count, (float) timeCount / count));
        }
    }

    private void stopPBO() {
    }

    /**
     * The tester first reports PBO test frames, read through PBOs, then plain test frames. When it
     * finishes during a plain frame, its verdict sets enablePBO and the tester is released, which
     * ends testing.
     */
    private void testPBO(int textureId) {
        if (pboTester.testPBOReadPixels()) {
            enablePBO = true;
            readPixelsFromPBO(textureId);
            ZLog.e("Testing PBO read pixel cost " + pboTester.countPBOTime());
        } else if (!pboTester.testPBOReadPixels() && pboTester.testReadPixels()) {
            enablePBO = false;
            readPixelsFromFBO(textureId);
            ZLog.e("Testing normal read pixel cost " + pboTester.countTime());
            if (pboTester.testFinish()) {
                enablePBO = pboTester.enablePBO();
                if (!enablePBO) stopPBO();
                pboTester = null;
                ZLog.e("Selected " + (enablePBO ? "PBO read pixels" : "normal read pixels"));
            }
        }
    }

    private void readPixelsFromFBO(int textureId) {
        if (pixelsBuffer == null || null == pixelsBuffer.getBuffer()) {
            return;
        }
        // Reset before reading so the buffer position is zero for glReadPixels.
        pixelsBuffer.clear();
        if (pixelsBuffer.getBuffer().capacity() != width * height * 4) {
            ZLog.e("readPixelsFromFBO allocate  , old capacity " + pixelsBuffer.getBuffer().capacity());
            pixelsBuffer = PixelsBuffer.allocate(width * height * 4);
        }
        try {
            // A GL error left pending from earlier work aborts this frame and leaves the buffer
            // invalid.
            GlUtil.checkNoGLES2Error("bindFBO1");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The id passed in is bound as a framebuffer, and glReadPixels reads width x height pixels
        // from its origin.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureId);

        try {
            GlUtil.checkNoGLES2Error("bindFBO2");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelsBuffer.getBuffer());//GPU->CPU
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if(null != pixelsBuffer) {
            pixelsBuffer.valid();
            // Marks the bytes as fresh so the get call below copies them into data.
            shouldRead = true;
        }
        get();
    }

    private void readPixelsFromPBO(int textureId) {
        // Starts the read into pbos[index], which returns without waiting because a pack buffer is
        // bound, then maps pbos[nextIndex], whose read began on the previous call. The bytes
        // returned therefore trail the bound framebuffer by one call, and on the first call the
        // mapped buffer has not yet received a read.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, textureId);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[index]);
        GlUtil.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[nextIndex]);
        PixelsBuffer buffer = PixelsBuffer.wrap((ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * 4, GLES30.GL_MAP_READ_BIT));

        boolean mapped = false;
        try{
            buffer.getBuffer().get(data);
            mapped = true;
        }catch (Exception e){
            e.printStackTrace();
            ZLog.e("PixelsReaderImpl PBO read data error");
        }

        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

        // With two buffers the pair swaps: index 0 and nextIndex 1 become 1 and 0, then back.
        index = (index + 1) % PBO_COUNT;
        nextIndex = (nextIndex + 1) % PBO_COUNT;

        // A failed map leaves the buffer invalid, so the frame is not taken for a fresh read.
        if(mapped && null != pixelsBuffer) {
            // The mapped bytes are copied into pixelsBuffer too, for getPixelsBuffer.
            pixelsBuffer.clear();
            pixelsBuffer.getBuffer().put(data);
            pixelsBuffer.valid();
            // data already holds the frame, so get returns it without copying again.
            shouldRead = false;
        }
        get();
    }

    private void releasePBO() {
        if (null == pbos) return;
        ZLog.e("releasePBO");
        if (pixelsBuffer != null) {
            pixelsBuffer.clear();
        }
        // Deletes both PBOs; start must run again before another PBO read.
        GLES20.glDeleteBuffers(pbos.length, pbos, 0);
        pbos = null;
    }

    @Override
    public PixelsBuffer getPixelsBuffer() {
        return pixelsBuffer;
    }

    @Override
    public boolean enablePBO() {
        return enablePBO;
    }

    @Override
    public int currentIndex() {
        return index;
    }

    /**
     * Needs a prior config with positive sizes; PBOs are created here, so the GL context must be
     * current.
     */
    @Override
    public void start() {
        if(width < 1 || height < 1 || null == pixelsBuffer) {
            throw new RuntimeException("You must config before start!");
        }

        initPBOs();
    }

    @Override
    public void stop() {
        releasePBO();
        data = null;
    }

    private boolean show = true;
    @Override
    public void showLog(boolean show) {
        this.show = show;
    }

    /**
     * Releases the current frame so the next readPixels may overwrite it.
     */
    @Override
    public void recycleBuffer() {
        if (null != pixelsBuffer && !pixelsBuffer.isInvalid()) {
            pixelsBuffer.invalid();
        }
    }

    /**
     * Copies at most once per fresh FBO frame; later calls return the same array, which the next
     * read overwrites, so callers copy what they keep.
     */
    @Override
    public byte[] get() {
        if (shouldRead) {
            shouldRead = false;
            pixelsBuffer.getBuffer().rewind();
            try{
                pixelsBuffer.getBuffer().get(data);
            }catch (Exception e){
                e.printStackTrace();
                ZLog.e("PixelsReaderImpl read data error");
            }
        }
        return data;
    }

    @Override
    public void shoot(String path) {
        // Copied first because save converts the bytes in place, which would otherwise change the
        // shared data array.
        byte[] src = get();
        byte[] dest = new byte[width * height * 4];
        System.arraycopy(src, 0, dest, 0, dest.length);
        save(dest, path);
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
     * Packs each 4 bytes into one int, first byte highest; adding 256 undoes sign extension.
     * Example: bytes FF 10 20 30 give 0xFF102030. Returns null when the length is not a multiple
     * of 4.
     */
    private int[] btoi(byte[] btarr) {
        if (btarr.length % 4 != 0) {
            return null;
        } else {
            int intarr[] = new int[btarr.length / 4];
            for (int i = 0, k = 0; i < intarr.length; i++, k += 4) {
                int b0 = btarr[k], b1 = btarr[k + 1], b2 = btarr[k + 2],b3 = btarr[k + 3];
                if (b0 < 0) {
                    b0 += 256;
                }
                if (b1 < 0) {
                    b1 += 256;
                }
                if (b2 < 0) {
                    b2 += 256;
                }
                if (b3 < 0) {
                    b3 += 256;
                }
                intarr[i] = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
            }
            return intarr;
        }
    }
    private BitmapFactory.Options opts = new BitmapFactory.Options();

    // RGBA -> ARGB in place
    private void convertARGB(byte[] data) {
        // Rotates each pixel's bytes right by one, so R G B A becomes A R G B and btoi yields the
        // ARGB ints that Bitmap.createBitmap expects.
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int index = width * 4 * j + i * 4;
                byte temp = data[index + 3];//A
                data[index + 3] = data[index + 2];//B
                data[index + 2] = data[index + 1];//G
                data[index + 1] = data[index];//R
                data[index] = temp;//A
            }
        }
    }

    private void save(byte[] data, String path) {
        convertARGB(data);
        // The bitmap is compressed as JPEG at quality 80; an IOException while opening or writing
        // the file is rethrown unchecked.
        Bitmap bitmap = Bitmap.createBitmap(btoi(data), width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (IOException e){
            throw new RuntimeException("Fail to save " + path, e);
        }
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
