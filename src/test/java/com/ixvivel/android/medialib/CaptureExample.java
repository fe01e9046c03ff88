/*
 * Drives one whole capture session the way an app would: configure the output, attach a beauty
 * filter, open the camera, show a preview on a surface, feed frames, switch camera, show and clear
 * a cover image, then tear everything down. No frame arrives by itself: each
 * RobolectricHost.frames call posts frames to the capture's SurfaceTexture and idles the capture
 * thread, and the callback prints while that runs. Teardown stops the preview before its Surface
 * is released, then stops and releases the capture, and awaitEnd joins the thread that release()
 * ends.
 */
package com.ixvivel.android.medialib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.util.SparseArray;
import android.view.Surface;

import com.ixvivel.android.medialib.videocapture.CameraCapture;
import com.ixvivel.android.medialib.videocapture.config.CameraCaptureConfig;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyParams;
import com.ixvivel.android.medialib.videofilter.beauty.EffectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used the way an app uses it, with Robolectric as the Android host: its Camera
 * shadow is the camera and its EGL14/GLES20 shadows stand in for the GPU.
 * Run with: mvn -B -q test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void run() throws InterruptedException {
        // The cameras must be registered with the Camera shadow before the capture opens one; the
        // shadow keys them by facing, so the back camera is id 0 and the front one id 1.
        RobolectricHost.addCameras();

        // These values match RobolectricHost.config(): portrait, 360x640 output at 15 fps, OpenGL
        // ES 3.
        CameraCaptureConfig config = new CameraCaptureConfig();
        config.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        config.desireOutputWidth = 360;
        config.desireOutputHeight = 640;
        config.videoFPS = 15;
        config.openGLVersion = 0x30000;
        CameraCapture capture = new CameraCapture(config, new CameraCapture.CameraCaptureCallback() {
            public void onCameraStart() {
                System.out.println("camera started");
            }

            public void onCameraStop() {
                System.out.println("camera stopped");
            }

            public void onCameraError(String errorMsg) {
                System.out.println("camera error: " + errorMsg);
            }

            public void onVideoOutputSize(int outWidth, int outHeight) {
                System.out.println("output size " + outWidth + "x" + outHeight);
            }

            // As CameraCaptureTest checks, width and height are the 360x640 output size, and the
            // flag tells which camera produced the frame.
            public void onFrameAvailable(int width, int height, int textureId, EGLContext eglContext,
                                         boolean isFrontCamera) {
                System.out.println("frame " + width + "x" + height + ", texture " + textureId
                        + (isFrontCamera ? ", front camera" : ", back camera"));
            }
        });

        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Effects are keyed by pattern; the Custom pattern gets two levels, each built from a
        // vertex shader and a fragment shader in raw resources, and the proxy made below at High
        // picks the custom_beauty_plus pair from this map.
        SparseArray<EffectWrapper> effects = new SparseArray<>();
        effects.put(BeautyFilterProxy.EffectPattern.Custom, EffectWrapper.build(BeautyParams.getLocalDefaultParams())
                .add(BeautyFilterProxy.EffectLevel.High, resources, R.raw.beauty_vertex, R.raw.custom_beauty_plus)
                .add(BeautyFilterProxy.EffectLevel.Medium, resources, R.raw.beauty_vertex, R.raw.custom_beauty_minus));
        capture.addFilter(BeautyFilterProxy.create(BeautyFilterProxy.EffectLevel.High,
                BeautyFilterProxy.EffectPattern.Custom, effects));

        // start opens the camera; only after that is the screen Surface added, and 1080x1920 has
        // the same 9:16 aspect as the 360x640 output, so the preview fills the view without
        // scaling.
        capture.start();
        Surface screen = new Surface(new SurfaceTexture(0));
        capture.startPreview(screen);
        capture.updatePreviewSize(1080, 1920);
        // Each of the 3 frames is one frame duration (1000 / 15 ms) apart on Robolectric's clock.
        RobolectricHost.frames(capture, 3);

        System.out.println("switching camera");
        // Frames after the switch come from the back camera, id 0.
        capture.swithCamera();
        RobolectricHost.frames(capture, 3);

        System.out.println("showing a cover image");
        // While the cover is shown it replaces the camera image in the output; passing null clears
        // it.
        capture.showImage(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        RobolectricHost.frames(capture, 1);
        capture.showImage(null);

        capture.stopPreview();
        screen.release();
        capture.stop();
        capture.release();
        RobolectricHost.awaitEnd(capture);
    }
}
