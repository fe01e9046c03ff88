/*
 * Runs Camera1Session on ShadowCamera and records each callback as a string, in order.
 * FrontlessCamera, the class-wide shadow, throws when the front camera is opened;
 * ParameterlessCamera throws from getParameters once a camera has been opened through it. The
 * tests check that asking for the front camera falls back to the only camera, that a front camera
 * that cannot open is reported, and that a camera whose parameters cannot be read is reported and
 * released without previewing.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.ixvivel.android.medialib.RobolectricHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera1SessionTest.FrontlessCamera.class)
public class Camera1SessionTest {

    /**
     * A device whose front camera cannot be opened.
     */
    @Implements(Camera.class)
    public static class FrontlessCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // The shadow keys cameras by facing, so the front camera's id equals
            // CAMERA_FACING_FRONT.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw new RuntimeException("no front camera");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * A device whose camera parameters cannot be read.
     */
    @Implements(Camera.class)
    public static class ParameterlessCamera extends ShadowCamera {
        /**
         * Last camera opened through this shadow; the test reads it to check the camera's state.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // opened is null while ShadowCamera.open runs, so any getParameters call made during
            // the open still works; only later calls throw.
            opened = null;
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            if (opened != null) {
                throw new RuntimeException("no parameters");
            }
            return super.getParameters();
        }
    }

    private final List<String> events = new ArrayList<>();

    private final BaseCameraSession.CreateSessionCallback callback = new BaseCameraSession.CreateSessionCallback() {
        public void onCameraStart(int cameraId) {
            events.add("start " + cameraId);
        }

        public void onCameraStop() {
            events.add("stop");
        }

        public void onCameraPreviewSize(int width, int height) {
            events.add("preview " + width + "x" + height);
        }

        public void onFailure(BaseCameraSession.FailureType error, String errorDescription) {
            events.add(error + " " + errorDescription);
        }
    };

    @Test
    public void frontFallsBackToOnlyCamera() {
        RobolectricHost.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The session asks for camera 1, the front one, which this test has not registered.
        Camera1Session session = new Camera1Session(1, callback);
        session.start(new SurfaceTexture(0), 1, 640, 360, 15);
        // The second stop adds no event; only one "stop" is expected.
        session.stop();
        session.stop();

        // The session falls back to camera 0, and the preview size reported is the camera's
        // 640x480, not the 640x360 asked for.
        assertEquals(Arrays.asList("preview 640x480", "start 0", "stop"), events);
    }

    @Test
    public void frontThatCannotOpenIsReported() {
        RobolectricHost.addCameras();
        // Both cameras are registered, but FrontlessCamera throws when id 1 is opened.
        new Camera1Session(1, callback).start(new SurfaceTexture(0), 1, 640, 360, 15);

        // The error is reported first, and "start 1" is still reported after it.
        assertEquals(Arrays.asList("ERROR open camera failed!", "start 1"), events);
    }

    @Test
    @Config(shadows = ParameterlessCamera.class)
    public void cameraWithoutParametersIsReleased() {
        RobolectricHost.addCameras();
        // ParameterlessCamera takes the place of the class-wide FrontlessCamera for this test, so
        // camera 0 opens but its parameters cannot be read.
        new Camera1Session(0, callback).start(new SurfaceTexture(0), 0, 640, 360, 15);

        assertEquals(Arrays.asList("ERROR fail to set camera params", "start 0"), events);
        // After the failure the camera is released and its preview never started.
        assertTrue(Shadows.shadowOf(ParameterlessCamera.opened).isReleased());
        assertFalse(Shadows.shadowOf(ParameterlessCamera.opened).isPreviewing());
    }
}
