package com.ixvivel.android.medialib.videocapture.helper;

import android.graphics.ImageFormat;

import java.util.List;

/**
 * Picks the camera's supported preview size and fps range closest to a request.
 */
public class CameraEnumerationAndroid {

    public static class CaptureFormat {
        /**
         * In thousandths of a frame per second, as the camera lists them.
         */
        public static class FrameRateRange {
            public final int min;
            public final int max;

            public FrameRateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FrameRateRange framerate;
        /**
         * Fixed at NV21 for every format.
         */
        public final int imageFormat = ImageFormat.NV21;

        public CaptureFormat(int width, int height, FrameRateRange framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    /**
     * The size with the smallest sum of width and height differences.
     */
    public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth, int requestedHeight) {
        // Null when supportedSizes is empty; on a tie the earlier size wins. Example for 1280x720:
        // 1280x960 scores 240 and 1920x1080 scores 1000.
        Size closest = null;
        int closestDiff = Integer.MAX_VALUE;
        for (Size size : supportedSizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < closestDiff) {
                closest = size;
                closestDiff = diff;
            }
        }
        return closest;
    }

    /**
     * Prefers a range that holds requestedFps, then the maximum closest to it, then the lower
     * minimum; null for an empty list.
     */
    public static CaptureFormat.FrameRateRange getClosestSupportedFramerateRange(
            List<CaptureFormat.FrameRateRange> supportedFramerates, int requestedFps) {
        // The camera lists ranges in thousandths, so 30 fps becomes 30000.
        int requested = requestedFps * 1000;
        CaptureFormat.FrameRateRange closest = null;
        long closestPenalty = Long.MAX_VALUE;
        for (CaptureFormat.FrameRateRange range : supportedFramerates) {
            boolean holds = range.min <= requested && requested <= range.max;
            // For max differences below 2^20, the 2^40 term outranks the max term, which outranks
            // the min. Example for 30000: [15000,30000] scores 15000, so it beats [30000,30000] at
            // 30000.
            long penalty = (holds ? 0L : 1L << 40) + ((long) Math.abs(range.max - requested) << 20) + range.min;
            if (penalty < closestPenalty) {
                closest = range;
                closestPenalty = penalty;
            }
        }
        return closest;
    }
}
