/*
 * Checks the camera texture coordinates GLHelper builds for each direction flag and crop ratio,
 * reading the four corners back as s,t pairs.
 */
package com.ixvivel.android.medialib.videocapture.gl;

import com.ixvivel.android.medialib.videocapture.config.CameraConfig.DirectionMode;

import org.junit.Test;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertArrayEquals;

public class GLHelperTest {

    /**
     * Texture coordinates of the top-left, bottom-left, bottom-right and top-right corners.
     */
    private static float[] coords(int directionFlag, float cropRatio) {
        FloatBuffer buffer = GLHelper.getCamera2DTextureVerticesBuffer(directionFlag, cropRatio);
        // The capacity here is 8 floats, one s,t pair for each of the four corners.
        float[] values = new float[buffer.capacity()];
        buffer.get(values);
        return values;
    }

    @Test
    public void cameraCoordinatesTurnAndFlipPerDirection() {
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 0, 1, 1}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_0, 0), 0);
        // Each quarter turn starts the rotation-0 corner list one pair later and wraps round. For
        // example, 90 reads (0,0),(1,0),(1,1),(0,1), which is the second rotation-0 corner onward.
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1, 0, 1}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_90, 0), 0);
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 1, 0, 0}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_180, 0), 0);
        assertArrayEquals(new float[]{1, 1, 0, 1, 0, 0, 1, 0}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_270, 0), 0);
        // With either flip in these two cases, each t becomes 1 - t of the unflipped list; for
        // example, the first corner (0,0) at 90 becomes (0,1).
        assertArrayEquals(new float[]{0, 1, 1, 1, 1, 0, 0, 0}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_90
                | DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL, 0), 0);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 1, 1, 0}, coords(DirectionMode.FLAG_DIRECTION_ROATATION_0
                | DirectionMode.FLAG_DIRECTION_FLIP_VERTICAL, 0), 0);
    }

    /**
     * A crop of 0.125 pulls each t that was 0 in to 0.125 and each t that was 1 in to 0.875, at
     * either turn, while s stays at 0 or 1.
     */
    @Test
    public void cameraCoordinatesCutCropRatioOfEachSide() {
        // Positive: the preview is taller than the output, so top and bottom are cut.
        assertArrayEquals(new float[]{0, 0.875f, 0, 0.125f, 1, 0.125f, 1, 0.875f},
                coords(DirectionMode.FLAG_DIRECTION_ROATATION_0, 0.125f), 1e-6f);
        // Negative: wider, so left and right are cut, here of a camera turned into portrait.
        assertArrayEquals(new float[]{0, 0.125f, 1, 0.125f, 1, 0.875f, 0, 0.875f},
                coords(DirectionMode.FLAG_DIRECTION_ROATATION_90, -0.125f), 1e-6f);
    }
}
