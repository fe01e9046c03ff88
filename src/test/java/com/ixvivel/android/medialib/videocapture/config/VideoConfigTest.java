/*
 * Checks how VideoConfig derives its output size, crop ratio and camera direction modes from the
 * screen orientation and the cameras registered with Robolectric. Each case registers cameras
 * first, calls init with an orientation before any setter, and then reads the resolved values.
 * Calling init again on the same config re-derives the direction modes for the new orientation.
 */
package com.ixvivel.android.medialib.videocapture.config;

import android.content.res.Configuration;
import android.hardware.Camera;

import com.ixvivel.android.medialib.RobolectricHost;
import com.ixvivel.android.medialib.videocapture.config.CameraConfig.DirectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoConfigTest {

    private static VideoConfig resolve(int screenOrientation, boolean crop, int width, int height) {
        VideoConfig config = new VideoConfig();
        config.init(screenOrientation);
        // The preview is fixed at 640x480, so each crop ratio below follows from the requested
        // shape alone.
        config.setVideoCrop(crop).setDesireOutputSize(width, height).setPreviewSize(640, 480);
        return config;
    }

    private static void assertOutput(int width, int height, VideoConfig config) {
        // Comparing one WxH string shows both sides together when an assertion fails.
        assertEquals(width + "x" + height, config.getOutputWidth() + "x" + config.getOutputHeight());
    }

    @Test
    public void portraitOutputIsCroppedToAlignedNineBySixteen() {
        RobolectricHost.addCameras();
        VideoConfig config = resolve(Configuration.ORIENTATION_PORTRAIT, true, 360, 640);
        // The crop ratio is the fraction cut from each edge. The target 9:16 is 0.5625 and the
        // turned 480:640 preview is 0.75, so 0.5625 / 0.75 keeps 0.75 of the width and 0.125 goes
        // from each side, with the sign marking sides rather than top and bottom. In the aligned
        // case, 700 floors to 688, and 688 × 9 / 16 = 387 rounds up to 400.
        assertOutput(360, 640, config);
        // The 480x640 portrait preview is wider than 9:16: its sides are cut.
        assertEquals(-0.125f, config.getCropRatio(), 1e-6f);
        // Height floored to 16, width from 9:16 rounded up to 16.
        assertOutput(400, 688, resolve(Configuration.ORIENTATION_PORTRAIT, true, 400, 700));
        // Listed sizes skip the alignment.
        assertOutput(540, 960, resolve(Configuration.ORIENTATION_PORTRAIT, true, 540, 960));
        // Without crop, the requested 400x700 is kept as given, unaligned.
        assertOutput(400, 700, resolve(Configuration.ORIENTATION_PORTRAIT, false, 400, 700));
    }

    @Test
    public void landscapeOutputSwapsSides() {
        RobolectricHost.addCameras();
        VideoConfig config = resolve(Configuration.ORIENTATION_LANDSCAPE, false, 360, 640);
        assertFalse(config.isPortrait());
        // The requested 360x640 comes out as 640x360. The crop ratio is positive 0.125 because
        // 16:9 is about 1.778 against 1.333 for the 640:480 preview, which keeps 0.75 of the
        // height.
        assertOutput(640, 360, config);
        // The 640x480 preview is taller than 16:9: top and bottom are cut.
        assertEquals(0.125f, config.getCropRatio(), 1e-6f);
        // Cropped, the landscape output keeps the 16:9 shape.
        assertOutput(640, 360, resolve(Configuration.ORIENTATION_LANDSCAPE, true, 360, 640));
    }

    @Test
    public void directionDefaultsFollowCamerasAndOrientation() {
        RobolectricHost.addCameras();
        VideoConfig config = new VideoConfig();
        config.init(Configuration.ORIENTATION_PORTRAIT);
        assertTrue(config.isPortrait());
        assertEquals(DirectionMode.FLAG_DIRECTION_ROATATION_90, config.getBackCameraDirectionMode());
        // In portrait both cameras turn 90 degrees and the front one is also mirrored; landscape
        // keeps the same mirroring with no turn.
        assertEquals(DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL | DirectionMode.FLAG_DIRECTION_ROATATION_90,
                config.getFrontCameraDirectionMode());

        config.init(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(DirectionMode.FLAG_DIRECTION_ROATATION_0, config.getBackCameraDirectionMode());
        assertEquals(DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL | DirectionMode.FLAG_DIRECTION_ROATATION_0,
                config.getFrontCameraDirectionMode());
    }

    @Test
    public void singleCameraFollowsOrientation() {
        // Only one back-facing camera is registered here. The front direction mode then carries no
        // mirroring flag and turns 270 in portrait and 180 in landscape.
        RobolectricHost.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        VideoConfig config = new VideoConfig();
        config.init(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(DirectionMode.FLAG_DIRECTION_ROATATION_270, config.getFrontCameraDirectionMode());
        config.init(Configuration.ORIENTATION_LANDSCAPE);
        assertFalse(config.isPortrait());
        assertEquals(DirectionMode.FLAG_DIRECTION_ROATATION_180, config.getFrontCameraDirectionMode());
    }
}
