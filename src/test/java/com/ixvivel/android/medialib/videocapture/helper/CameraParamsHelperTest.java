/*
 * Checks how CameraParamsHelper picks a preview size and a frame-rate range for a request, and
 * which range it actually writes to the camera parameters. Ranges use the Camera API's units of
 * fps times 1000, so 10000-30000 spans 10 to 30 fps.
 */
package com.ixvivel.android.medialib.videocapture.helper;

import android.hardware.Camera;

import com.ixvivel.android.medialib.RobolectricHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraParamsHelperTest {

    private static String range(CameraEnumerationAndroid.CaptureFormat format) {
        return format.framerate.min + "-" + format.framerate.max;
    }

    /**
     * Reads back the range the camera parameters hold, to tell a chosen range apart from an
     * applied one.
     */
    private static int[] appliedRange(Camera camera) {
        int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        return range;
    }

    @Test
    public void requestSnapsToClosestSupportedRange() {
        RobolectricHost.addCameras();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Replaces the supported preview ranges with three candidates, so the choices below depend
        // only on them.
        parameters.set("preview-fps-range-values", "(15000,15000),(15000,20000),(10000,30000)");
        camera.setParameters(parameters);

        // A 640x360 request resolves to the 640x480 preview size. 25 fps lies only inside 10-30,
        // so that range is both chosen and applied.
        CameraEnumerationAndroid.CaptureFormat format = CameraParamsHelper.updateCameraParams(camera, 0, 640, 360, 25, true);
        assertEquals(640 + "x" + 480, format.width + "x" + format.height);
        assertEquals("10000-30000", range(format));
        assertArrayEquals(new int[]{10000, 30000}, appliedRange(camera));

        // 18 fps lies inside both 15-20 and 10-30, and 15-20 is the one chosen and applied.
        assertEquals("15000-20000", range(CameraParamsHelper.updateCameraParams(camera, 0, 640, 360, 18, true)));
        assertArrayEquals(new int[]{15000, 20000}, appliedRange(camera));
        // A fixed range is chosen but not applied.
        assertEquals("15000-15000", range(CameraParamsHelper.updateCameraParams(camera, 0, 640, 360, 12, true)));
        assertArrayEquals(new int[]{15000, 20000}, appliedRange(camera));
        // Below 10 fps nothing is snapped and no range holds the request.
        assertEquals("15000-15000", range(CameraParamsHelper.updateCameraParams(camera, 0, 640, 360, 8, true)));
        // A request of 0 yields no range at all, and so does an empty candidate list.
        assertNull(CameraParamsHelper.updateCameraParams(camera, 0, 640, 360, 0, true).framerate);
        assertNull(CameraEnumerationAndroid.getClosestSupportedFramerateRange(
                Collections.<CameraEnumerationAndroid.CaptureFormat.FrameRateRange>emptyList(), 15));
    }
}
