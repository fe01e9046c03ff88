package com.ixvivel.android.medialib;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import com.ixvivel.android.medialib.videocapture.CameraCapture;
import com.ixvivel.android.medialib.videocapture.CameraTextureDelegate;
import com.ixvivel.android.medialib.videocapture.config.CameraCaptureConfig;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * What the Android host does for the example and the tests under Robolectric: its Camera shadow
 * gets the device's cameras, and camera frames arrive through the SurfaceTexture's own
 * frame-available path.
 */
public final class RobolectricHost {

    private RobolectricHost() {
    }

    /**
     * A back camera mounted at 90 degrees (id 0) and a front one at 270 (id 1).
     */
    public static void addCameras() {
        // ShadowCamera is keyed by facing here, so the back camera (CAMERA_FACING_BACK, 0) gets id
        // 0 and the front one (CAMERA_FACING_FRONT, 1) gets id 1.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    public static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Facing doubles as the camera id, so a second camera with the same facing takes the same
        // id.
        ShadowCamera.addCameraInfo(facing, info);
    }

    /**
     * Portrait, 360x640 at 15 fps, OpenGL ES 3.
     */
    public static CameraCaptureConfig config() {
        CameraCaptureConfig config = new CameraCaptureConfig();
        config.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        config.desireOutputWidth = 360;
        config.desireOutputHeight = 640;
        config.videoFPS = 15;
        config.openGLVersion = 0x30000;
        return config;
    }

    /**
     * Signals count camera frames on the capture's SurfaceTexture, one frame duration apart on
     * Robolectric's clock, and lets the capture draw each.
     */
    public static void frames(CameraCapture capture, int count) {
        for (int i = 0; i < count; i++) {
            // Runs whatever was posted earlier, so the capture's texture exists before a frame is
            // signalled on it.
            settle(capture);
            // Read on every pass rather than once, so whichever texture the capture holds at that
            // moment is the one signalled.
            SurfaceTexture texture = ReflectionHelpers.getField(capture, "mSurfaceTexture");
            // postEventFromNative is the static hook SurfaceTexture's native side uses to report a
            // new frame. Calling it reaches the frame listener the capture set.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            settle(capture);
            // Under Robolectric this moves the fake clock rather than blocking. 1000 / 15 is 66 ms
            // in integer division, so 15 frames span 990 ms.
            SystemClock.sleep(1000 / 15);
            // Runs the delayed work the clock step just made due.
            settle(capture);
        }
    }

    /**
     * Waits until the capture's thread has run all that is due.
     */
    public static void settle(CameraCapture capture) {
        // idle() runs only what is due now; delayed messages wait for the clock to reach them.
        Shadows.shadowOf(delegate(capture).getHandler().getLooper()).idle();
    }

    /**
     * Waits until the capture's thread, which release() ends, has stopped.
     */
    public static Thread awaitEnd(CameraCapture capture) throws InterruptedException {
        Thread thread = delegate(capture).getHandler().getLooper().getThread();
        // The join gives up after 5 s and returns the thread either way, so callers check
        // isAlive().
        thread.join(5000);
        return thread;
    }

    public static CameraTextureDelegate delegate(CameraCapture capture) {
        // Looked up by field name, so renaming the field breaks every caller.
        return ReflectionHelpers.getField(capture, "cameraTextureDelegate");
    }

    /**
     * A field of the capture thread's state, read once that thread has settled.
     */
    public static <T> T handlerField(CameraCapture capture, String name) {
        return ReflectionHelpers.getField(delegate(capture).getHandler(), name);
    }
}
