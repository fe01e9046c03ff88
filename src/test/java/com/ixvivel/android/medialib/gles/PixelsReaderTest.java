/*
 * Checks the PixelsReader implementations against RecordingGLES20, whose glReadPixels fills the
 * buffer with one RGBA colour and counts its calls. The tests cover a read that happens only once
 * until recycleBuffer, JPEG shooting, the GLES 3 choice between PBO and plain reads made by timed
 * trials, the PBO path through a mapped buffer, the scaled reader's output size, and the singleton
 * reader's configuration lifetime. The shadow's state is static, so setUp resets it before each
 * test.
 */
package com.ixvivel.android.medialib.gles;

import android.opengl.GLES30;

import com.ixvivel.android.medialib.RecordingGLES20;
import com.ixvivel.android.medialib.gles.impl.PixelsReaderImpl;
import com.ixvivel.android.medialib.gles.impl.ScalePixelsReaderImpl;
import com.ixvivel.android.medialib.gles.impl.SinglePixelsReader;
import com.ixvivel.android.medialib.util.PBOTester;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class PixelsReaderTest {

    /**
     * Version value that create takes for OpenGL ES 2; 0x30000 is used for ES 3.
     */
    private static final int GLES2 = 0x20000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Without this, the colour and the read count would carry over from earlier tests.
        RecordingGLES20.reset();
    }

    @Test
    public void readsOnceUntilRecycledAndShootsThePixels() throws IOException {
        // An 8x4 RGBA buffer holds 8 * 4 * 4 = 128 bytes.
        PixelsReader reader = PixelsReaderImpl.create(GLES2, 8, 4);
        reader.start();
        RecordingGLES20.pixelColor = new byte[]{(byte) 200, 40, 40, (byte) 255};
        // The argument is the texture to read; a second read before recycleBuffer reuses the held
        // pixels, so the count stays at 1.
        reader.readPixels(7);
        reader.readPixels(7);
        assertEquals(1, RecordingGLES20.readPixelsCount);
        assertEquals(8 * 4 * 4, reader.get().length);
        assertArrayEquals(new byte[]{(byte) 200, 40, 40, (byte) 255}, Arrays.copyOf(reader.get(), 4));

        File jpeg = new File(folder.getRoot(), "shot.jpg");
        // JPEG is lossy, so the channels of interior pixel (3, 2) are compared within 8 of the
        // written colour.
        reader.shoot(jpeg.getPath());
        BufferedImage image = ImageIO.read(jpeg);
        assertEquals(8, image.getWidth());
        int rgb = image.getRGB(3, 2);
        assertEquals(200, (rgb >> 16) & 0xff, 8);
        assertEquals(40, (rgb >> 8) & 0xff, 8);
        assertEquals(40, rgb & 0xff, 8);

        // Recycling frees the held pixels, so the next read calls glReadPixels again.
        reader.recycleBuffer();
        reader.readPixels(7);
        assertEquals(2, RecordingGLES20.readPixelsCount);
        reader.stop();
    }

    @Test
    public void glesThreeTimesBothReadsThenKeepsOne() {
        // Nine rounds of read then recycle, so every round is a real read.
        PixelsReader reader = PixelsReaderImpl.create(0x30000, 8, 4);
        reader.start();
        for (int i = 0; i < 9; i++) {
            reader.readPixels(7);
            reader.recycleBuffer();
        }
        // Four timed PBO reads, then four plain ones, then the kept one.
        assertNull(ReflectionHelpers.getField(reader, "pboTester"));
        // Only the Buffer form of glReadPixels is counted, and the PBO reads are expected not to
        // use it: the four plain trials always count, and the ninth read adds a fifth only when
        // the plain read is kept.
        assertEquals(reader.enablePBO() ? 4 : 5, RecordingGLES20.readPixelsCount);
        reader.stop();
    }

    /**
     * Maps each pixel pack buffer as one filled with RecordingGLES20's colour.
     */
    @Implements(GLES30.class)
    public static class MappingGLES30 {
        /**
         * Hands back a heap buffer of the asked length, filled with the colour and rewound, so the
         * reader sees the colour from position 0.
         */
        @Implementation
        protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            while (buffer.hasRemaining()) {
                buffer.put(RecordingGLES20.pixelColor);
            }
            buffer.rewind();
            return buffer;
        }
    }

    @Test
    @Config(shadows = MappingGLES30.class)
    public void pboReadFillsPixelsBuffer() {
        PixelsReader reader = PixelsReaderImpl.create(0x30000, 8, 4);
        reader.start();
        RecordingGLES20.pixelColor = new byte[]{10, 20, 30, 40};
        reader.readPixels(7);
        // The reader reports PBO enabled right after its first read, so this read went through
        // glMapBufferRange above.
        assertTrue(reader.enablePBO());
        byte[] pixels = new byte[4];
        // The PBO pixels buffer and get() start with the same pixel.
        reader.getPixelsBuffer().getBuffer().get(pixels);
        assertArrayEquals(new byte[]{10, 20, 30, 40}, pixels);
        assertArrayEquals(pixels, Arrays.copyOf(reader.get(), 4));
        reader.stop();
    }

    /**
     * Drives a PBOTester by hand: each true from testPBOReadPixels asks for one timed PBO trial,
     * closed by countPBOTime, and then the plain trials run the same way; after both loops
     * testFinish is true and enablePBO tells which path was kept.
     */
    private static boolean pboChosen(int pboMillis, int plainMillis) throws InterruptedException {
        PBOTester tester = PBOTester.test();
        while (tester.testPBOReadPixels()) {
            Thread.sleep(pboMillis);
            tester.countPBOTime();
        }
        while (tester.testReadPixels()) {
            Thread.sleep(plainMillis);
            tester.countTime();
        }
        assertTrue(tester.testFinish());
        return tester.enablePBO();
    }

    @Test
    public void pboTesterKeepsFasterRead() throws InterruptedException {
        // PBO trials of 1 ms against plain ones of 10 ms keep PBO; swapping the times keeps the
        // plain read.
        assertTrue(pboChosen(1, 10));
        assertFalse(pboChosen(10, 1));
    }

    @Test
    public void scaledReaderReadsShorterSideAtDestSize() {
        // The shorter side becomes the destination size and the other side keeps the ratio:
        // 1280x720 scaled by 360 / 720 gives 640x360, and 720x1280 gives 360x640.
        PixelsReader landscape = ScalePixelsReaderImpl.create(GLES2, 1280, 720, 360);
        assertEquals("640x360", landscape.getWidth() + "x" + landscape.getHeight());
        PixelsReader portrait = ScalePixelsReaderImpl.create(GLES2, 720, 1280, 360);
        assertEquals("360x640", portrait.getWidth() + "x" + portrait.getHeight());
        portrait.start();
        portrait.readPixels(7);
        // The read buffer is sized by the scaled size, 360 * 640 * 4 = 921600 bytes.
        assertEquals(360 * 640 * 4, portrait.get().length);
        portrait.stop();
    }

    @Test
    public void singleReaderKeepsFirstConfigUntilStop() {
        // The singleton holds no pixels before any configuration or read.
        SinglePixelsReader reader = SinglePixelsReader.instance();
        assertNull(reader.get());
        reader.config(GLES2, 8, 4);
        // While the first configuration holds, this one is ignored, so reads stay 8x4.
        reader.config(GLES2, 16, 16);
        reader.start();
        reader.readPixels(7);
        assertEquals(8 * 4 * 4, reader.get().length);

        // After stop, the next config takes effect, so the height becomes 16.
        reader.stop();
        reader.config(GLES2, 16, 16);
        assertEquals(16, reader.getHeight());
        reader.stop();
    }
}
