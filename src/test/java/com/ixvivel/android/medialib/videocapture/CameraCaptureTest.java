/*
 * Drives CameraCapture end to end: each step is posted to the capture's thread, and
 * RobolectricHost idles that thread before results are checked. The callback records events in
 * order, and the thread's private state is read through handlerField once it has settled. The
 * tests cover the camera format chosen, an open failure, on-screen preview swaps and matrix,
 * camera switching, a cover image, the filter chain's framebuffers and pixel reads, and the
 * takeover of a deprecated group filter. setUp registers the cameras and resets the static
 * recording shadows, and tearDown releases the capture and joins its thread.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.ixvivel.android.medialib.RecordingGLES20;
import com.ixvivel.android.medialib.RobolectricHost;
import com.ixvivel.android.medialib.gles.PixelsReader;
import com.ixvivel.android.medialib.videocapture.config.CameraCaptureConfig;
import com.ixvivel.android.medialib.videocapture.config.StreamConfigManager;
import com.ixvivel.android.medialib.videocapture.config.VideoConfig;
import com.ixvivel.android.medialib.videocapture.gl.GLHelper;
import com.ixvivel.android.medialib.videocapture.gl.OffScreenGLWrapper;
import com.ixvivel.android.medialib.videofilter.EditableVideoGroupFilter;
import com.ixvivel.android.medialib.videofilter.HardVideoGroupFilter;
import com.ixvivel.android.medialib.videofilter.ReadableVideoFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    private final List<String> events = new ArrayList<>();
    private CameraCapture capture;

    private final CameraCapture.CameraCaptureCallback callback = new CameraCapture.CameraCaptureCallback() {
        public void onCameraStart() {
            events.add("start");
        }

        public void onCameraStop() {
            events.add("stop");
        }

        public void onCameraError(String errorMsg) {
            events.add("error " + errorMsg);
        }

        public void onVideoOutputSize(int outWidth, int outHeight) {
            events.add("size " + outWidth + "x" + outHeight);
        }

        public void onFrameAvailable(int width, int height, int textureId, EGLContext eglContext,
                                     boolean isFrontCamera) {
            // Every frame must come with a real EGL context.
            assertNotEquals(EGL14.EGL_NO_CONTEXT, eglContext);
            events.add("frame " + width + "x" + height + (isFrontCamera ? " front" : " back"));
        }
    };

    @Before
    public void setUp() {
        RobolectricHost.addCameras();
        RecordingGLES20.reset();
        RecordingEGL14.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        capture.release();
        RobolectricHost.awaitEnd(capture);
    }

    /**
     * Settling runs the work that start posted, so the events and the handler's fields are there
     * before the test looks.
     */
    private void start(CameraCaptureConfig config) {
        capture = new CameraCapture(config, callback);
        capture.start();
        RobolectricHost.settle(capture);
    }

    private <T> T handlerField(String name) {
        return RobolectricHost.handlerField(capture, name);
    }

    @Test
    public void capturesAtClosestCameraFormat() throws InterruptedException {
        CameraCaptureConfig config = RobolectricHost.config();
        // Asks for 30 fps rather than the default 15.
        config.videoFPS = 30;
        start(config);
        RobolectricHost.frames(capture, 2);
        capture.stop();
        RobolectricHost.settle(capture);

        // "size" is reported before "start", and frames come from the front camera at the 360x640
        // output size.
        assertEquals(Arrays.asList("size 360x640", "start", "frame 360x640 front", "frame 360x640 front", "stop"),
                events);
        // The parameters read back through the shadow show a 640x480 preview for the 360x640
        // output, and a range of 10000 to 30000 in thousandths of fps, which covers the 30 asked
        // for.
        Camera.Parameters parameters = Camera.open(1).getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{10000, 30000}, range);

        capture.release();
        // awaitEnd returns the joined thread, which must have ended once release has run.
        assertFalse(RobolectricHost.awaitEnd(capture).isAlive());
    }

    @Test
    @Config(shadows = Camera1SessionTest.FrontlessCamera.class)
    public void cameraThatCannotOpenReportsError() {
        start(RobolectricHost.config());

        // Errors reach the callback with the message from the camera session.
        assertTrue(events.toString(), events.contains("error open camera failed!"));
    }

    /**
     * Records the share context of each created EGL context, and counts swaps without drawing
     * anything.
     */
    @Implements(EGL14.class)
    public static class RecordingEGL14 extends ShadowEGL14 {
        static final List<EGLContext> sharedContexts = new ArrayList<>();
        static int swaps;

        static void reset() {
            sharedContexts.clear();
            swaps = 0;
        }

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                                     int[] attributes, int offset) {
            sharedContexts.add(shareContext);
            return ShadowEGL14.eglCreateContext(display, config, shareContext, attributes, offset);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            swaps++;
            return true;
        }
    }

    @Test
    @Config(shadows = RecordingEGL14.class)
    public void previewSwapsEachFrameOnSharedContext() {
        start(RobolectricHost.config());
        Surface screen = new Surface(new SurfaceTexture(0));
        capture.startPreview(screen);
        capture.updatePreviewSize(1080, 1920);
        RobolectricHost.frames(capture, 2);
        // One swap per frame on the screen surface.
        assertEquals(2, RecordingEGL14.swaps);
        OffScreenGLWrapper offScreen = handlerField("mOffScreenGLWrapper");
        // The first context is created unshared, and the screen's context shares the off-screen
        // one.
        assertEquals(Arrays.asList(EGL14.EGL_NO_CONTEXT, offScreen.mEglBase.getEglBaseContext().getEGLContext()),
                RecordingEGL14.sharedContexts);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // 1080x1920 has the output's 9:16 aspect, so the screen matrix is identity.
        assertArrayEquals(identity, handlerField("mScreenMVPMatrix"), 0f);

        capture.stopPreview();
        RobolectricHost.frames(capture, 1);
        // After stopPreview, frames no longer swap.
        assertEquals(2, RecordingEGL14.swaps);

        // Auto-adapt: the 360x640 output fills a square view and its height overflows.
        capture.startPreview(new SurfaceTexture(0), 1080, 1080);
        RobolectricHost.frames(capture, 1);
        assertEquals(3, RecordingEGL14.swaps);
        float[] matrix = handlerField("mScreenMVPMatrix");
        assertEquals(1f, matrix[0], 1e-4f);
        // Width fits first: 1080 / 360 = 3, so the height becomes 640 * 3 = 1920 against 1080, a
        // ratio of 1920 / 1080 = 640 / 360 on the y scale.
        assertEquals(640f / 360f, matrix[5], 1e-4f);
        screen.release();
    }

    @Test
    public void switchCameraTurnsFramesToOtherCamera() {
        start(RobolectricHost.config());
        RobolectricHost.frames(capture, 1);
        VideoConfig video = StreamConfigManager.getInstance().getVideoConfig();
        // The first frame sets the flag to the front camera's direction mode with its lowest bit
        // flipped.
        assertEquals(video.getFrontCameraDirectionMode() ^ 1, (int) handlerField("directionFlag"));

        capture.swithCamera();
        RobolectricHost.frames(capture, 1);

        // A switch reports stop, then size and start for the new session, and the next frame comes
        // from the back camera.
        assertEquals(Arrays.asList("size 360x640", "start", "frame 360x640 front", "stop", "size 360x640", "start",
                "frame 360x640 back"), events);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(video.getBackCameraDirectionMode(), (int) handlerField("directionFlag"));
        // The camera texture vertices are rebuilt for the back camera's direction mode and the
        // crop ratio.
        assertBuffer(GLHelper.getCamera2DTextureVerticesBuffer(video.getBackCameraDirectionMode(), video.getCropRatio()),
                handlerField("camera2dTextureVerticesBuffer"));
    }

    @Test
    public void coverReplacesCameraFrameUntilCleared() {
        start(RobolectricHost.config());
        RecordingFilter filter = new RecordingFilter();
        capture.addFilter(filter);
        capture.showImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        RobolectricHost.frames(capture, 1);

        // The cover filter is set up on the capture thread during the frame.
        assertTrue(ReflectionHelpers.<Boolean>getField(handlerField("coverFilter"), "mIsInitialized"));
        // No preview is shown: the square cover is cropped to the 360x640 output.
        FloatBuffer vertex = ReflectionHelpers.getField(handlerField("coverFilter"), "bitmapVertex");
        // Fitting the 64x64 square to cover the 360x640 output puts its left edge at -640 / 360,
        // about -1.78, past the clip edge at -1.
        assertEquals(-640f / 360f, vertex.get(0), 1e-4f);
        assertEquals("frame 360x640 front", events.get(events.size() - 1));
        // The frame is still delivered, but the added filter is not drawn while the cover shows.
        assertEquals(0, filter.draws.size());

        capture.showImage(null);
        RobolectricHost.frames(capture, 1);
        assertNull(handlerField("coverFilter"));
        // Clearing drops coverFilter and the filter draws again; its count is 2 after this single
        // frames call.
        assertEquals(2, filter.draws.size());
    }

    /**
     * Records what it is drawn with and reads the frame's pixels before the draw.
     */
    public static class RecordingFilter extends ReadableVideoFilter {
        /**
         * Each draw is stored as a pair: input texture, target framebuffer.
         */
        final List<int[]> draws = new ArrayList<>();
        byte[] pixels;
        boolean destroyed;

        @Override
        public void onDrawBefore(int cameraTexture, PixelsReader pixelsReader) {
            // Reads the input texture's pixels before drawing and keeps the buffer for the test.
            pixelsReader.readPixels(cameraTexture);
            pixels = pixelsReader.get();
        }

        @Override
        public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
            draws.add(new int[]{cameraTexture, targetFrameBuffer});
        }

        @Override
        public void onDestroy() {
            // The base class's cleanup still runs before the flag is set.
            super.onDestroy();
            destroyed = true;
        }
    }

    public static class SecondFilter extends RecordingFilter {
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void filtersDrawInTurnIntoOutput() {
        CameraCaptureConfig config = RobolectricHost.config();
        // OpenGL ES 2 keeps the pixel reader off the PBO path, so reads come from
        // RecordingGLES20's glReadPixels.
        config.openGLVersion = 0x20000;
        start(config);
        RecordingFilter first = new RecordingFilter();
        SecondFilter second = new SecondFilter();
        capture.addFilter(first);
        capture.addFilter(second);
        RecordingGLES20.pixelColor = new byte[]{10, 20, 30, 40};
        RobolectricHost.frames(capture, 1);

        int sample = handlerField("sample2DFrameBufferTexture");
        int output = handlerField("frameBuffer");
        EditableVideoGroupFilter editable = handlerField("editableFilter");
        List<int[]> groupBuffers = ReflectionHelpers.getField(editable.getInnerVideoFilter(), "frameBuffers");
        // The first filter draws from the sampled camera texture into element 0 of the group's
        // first frameBuffers entry, and the second reads element 1 of that entry and writes into
        // the capture's frameBuffer.
        assertArrayEquals(new int[]{sample, groupBuffers.get(0)[0]}, first.draws.get(0));
        assertArrayEquals(new int[]{groupBuffers.get(0)[1], output}, second.draws.get(0));
        // The first filter read the whole 360x640 output, 921600 bytes, filled with the shadow's
        // colour.
        assertEquals(360 * 640 * 4, first.pixels.length);
        assertArrayEquals(new byte[]{10, 20, 30, 40}, Arrays.copyOf(first.pixels, 4));

        capture.removeFilter(second);
        RobolectricHost.frames(capture, 1);
        assertTrue(second.destroyed);
        // After the removal the second filter is destroyed, and the first draws straight from the
        // sample texture into the output.
        assertArrayEquals(new int[]{sample, output}, first.draws.get(first.draws.size() - 1));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedGroupIsTakenOverOnFirstDraw() {
        start(RobolectricHost.config());
        HardVideoGroupFilter group = new HardVideoGroupFilter();
        RecordingFilter filter = new RecordingFilter();
        group.addFilter(filter);
        // The group is set through the deprecated setBeautyFilter rather than addFilter.
        capture.setBeautyFilter(group);
        RobolectricHost.frames(capture, 1);

        int output = handlerField("frameBuffer");
        assertEquals(output, filter.draws.get(0)[1]);
        // After the first frame the group's filter draws into the output, and the delegate no
        // longer holds the group.
        assertNull(ReflectionHelpers.getField(RobolectricHost.delegate(capture), "videoFilter"));
    }

    private static void assertBuffer(FloatBuffer expected, FloatBuffer actual) {
        // FloatBuffer.equals compares only the remaining elements, so the actual buffer is rewound
        // first.
        actual.position(0);
        assertEquals(expected, actual);
    }
}
