/*
 * Applies one set of legacy Camera parameters for capture: it rounds the requested frame rate to a
 * nearby value, picks preview and picture sizes close to the request, then sets frame range,
 * sizes, format, focus, exposure, scene, flash, antibanding and stabilization in one setParameters
 * call. updateCameraParams is the entry point and returns the chosen CaptureFormat, or null when
 * the camera is null or its parameters can't be read. The private helpers only convert platform
 * lists to library types and ask CameraEnumerationAndroid for the closest match.
 */
package com.ixvivel.android.medialib.videocapture.helper;

import android.hardware.Camera;
import android.text.TextUtils;

import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videocapture.helper.CameraEnumerationAndroid.CaptureFormat;

import java.util.ArrayList;
import java.util.List;

public final class CameraParamsHelper {

    /**
     * Returns the chosen preview format even when applying the parameters throws, since that
     * failure is only logged, so callers can't tell whether the camera actually uses it.
     */
    public static CaptureFormat updateCameraParams(Camera camera, int cameraId, int cameraWidth,
        int cameraHeight, int targetFps, boolean mEncodeFromGl) {
        if (camera == null) {
            return null;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
            ZLog.i("camera params=" +  parameters.flatten());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // 由于不同手机对fps取值的支持不一致，这里选择接近的fps值（15，20，30）来设置
        int fps = targetFps;
        if (targetFps >= 20 && targetFps < 30) {
            fps = 30;
        } else if (targetFps > 15 && targetFps < 20) {
            fps = 20;
        } else if (targetFps > 10 && targetFps <= 15) {
            fps = 15;
        }

        // Both sizes are looked up from the same Parameters object that updateCameraParameters
        // later modifies and applies.
        CaptureFormat captureFormat = findClosestCaptureFormat(parameters, cameraWidth,
            cameraHeight, fps);
        Size pictureSize = findClosestPictureSize(parameters, cameraWidth, cameraHeight);

        try {
            updateCameraParameters(camera, parameters, captureFormat, pictureSize, mEncodeFromGl);
            ZLog.i("camera params=" +  parameters.flatten());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Display orientation is forced to 0 on its own try block, so a failure here doesn't undo
        // the parameters already applied.
        try {
            camera.setDisplayOrientation(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return captureFormat;
    }

    private static CaptureFormat findClosestCaptureFormat(
        Camera.Parameters parameters, int cameraWidth, int cameraHeight, int targetFps) {
        // Find closest supported size.
        List<Size> previewSizes =
            convertSizes(parameters.getSupportedPreviewSizes());
        Size previewSize =
            CameraEnumerationAndroid.getClosestSupportedSize(previewSizes, cameraWidth, cameraHeight);
        // A target of zero or less skips the fps lookup and returns a format with a null
        // framerate, which updateCameraParameters then leaves at the device default.
        if (targetFps > 0) {
            List<CaptureFormat.FrameRateRange> ranges =
                convertFrameRates(parameters.getSupportedPreviewFpsRange());
            ZLog.e("findClosestCaptureFormat() Available fps ranges: " + ranges);
            CaptureFormat.FrameRateRange range =
                CameraEnumerationAndroid.getClosestSupportedFramerateRange(ranges, targetFps);
            ZLog.e("findClosestCaptureFormat() find fps ranges: " + range);

            return new CaptureFormat(previewSize.width, previewSize.height, range);
        } else {
            ZLog.e("findClosestCaptureFormat() no set fps range");
            return new CaptureFormat(previewSize.width, previewSize.height, null);
        }
    }

    /**
     * Picture size is chosen separately from preview size because the device lists supported
     * picture sizes in a separate list.
     */
    private static Size findClosestPictureSize(Camera.Parameters parameters, int cameraWidth, int cameraHeight) {
        // Find closest supported size.
        List<Size> picSizes =
            convertSizes(parameters.getSupportedPictureSizes());
        return CameraEnumerationAndroid.getClosestSupportedSize(picSizes, cameraWidth, cameraHeight);
    }

    private static void updateCameraParameters(Camera camera, Camera.Parameters parameters,
                                               CaptureFormat captureFormat, Size pictureSize, boolean mEncodeFromGl) {
        // 1.fps
        if (captureFormat != null) {
            // A range is applied only when it exists, has a positive maximum and is not fixed (min
            // different from max); a fixed range such as [30000, 30000] leaves the current fps
            // range untouched.
            if (captureFormat.framerate != null
                && captureFormat.framerate.max > 0
                && captureFormat.framerate.min != captureFormat.framerate.max) {
                parameters.setPreviewFpsRange(captureFormat.framerate.min, captureFormat.framerate.max);
                ZLog.e("updateCameraParameters() fps min="+captureFormat.framerate.min+", max="+captureFormat.framerate.max);
            }

            // 2.preview format
            ZLog.e("updateCameraParameters() preview width="+captureFormat.width + ", height="+ captureFormat.height);
            parameters.setPreviewSize(captureFormat.width, captureFormat.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            // When frames are encoded from GL the preview format is left at the device default;
            // otherwise it is set to the format's imageFormat.
            if (!mEncodeFromGl) {
                parameters.setPreviewFormat(captureFormat.imageFormat);
            }
        }

        // 3.focus mode
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-video focus is preferred, auto focus is the fallback, and if neither is
        // listed the focus mode stays as it is.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // 4.auto explore lock
        if (parameters.isAutoExposureLockSupported()) {
            // Passing false keeps auto-exposure running rather than freezing it.
            parameters.setAutoExposureLock(false);
        }

        // 5.scene auto
        if (parameters.getSupportedSceneModes() != null
            && parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        // 6.flash off
        if (parameters.getSupportedFlashModes() != null
            && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // 7.banding auto
        if (parameters.getSupportedAntibanding() != null && parameters.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }

        // 8.防抖
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }

        // All changes above take effect only here; if this call throws, the exception reaches
        // updateCameraParams, which logs it.
        camera.setParameters(parameters);
    }

    /**
     * Sets video-size and the recording hint only when the requested size exactly matches a
     * supported video size and the video-size key already has a value; with no video size list it
     * returns without changes.
     */
    private static void setRecordHint(Camera.Parameters parameters, int cameraWidth, int cameraHeight) {
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        boolean isPreviewInVideoSizes = false;
        if (videoSizes != null && videoSizes.size() > 0) {
            for (Camera.Size size : videoSizes) {
                if (size.width == cameraWidth && size.height == cameraHeight) {
                    isPreviewInVideoSizes = true;
                    break;
                }
            }
        } else {
            return;
        }
        // 预览尺寸在支持的视频尺寸中时，同步video-size并开启RecordingHint
        String videoSizeKey = "video-size";
        String videoSize = parameters.get(videoSizeKey);
        if (!TextUtils.isEmpty(videoSize) && isPreviewInVideoSizes) {
            parameters.set(videoSizeKey, cameraWidth + "x" + cameraHeight);
            parameters.setRecordingHint(true);
        }
    }

    /**
     * Each platform entry is a two-element array of min and max, kept in the platform's units of
     * frames per second times 1000, e.g. [15000, 30000].
     */
    private static List<CaptureFormat.FrameRateRange> convertFrameRates(List<int[]> arrayRanges) {
        final List<CaptureFormat.FrameRateRange> ranges = new ArrayList<CaptureFormat.FrameRateRange>();
        for (int[] range : arrayRanges) {
            ranges.add(new CaptureFormat.FrameRateRange(range[0], range[1]));
        }
        return ranges;
    }

    /**
     * Copies platform sizes into the library's Size type so CameraEnumerationAndroid can compare
     * them.
     */
    private static List<Size> convertSizes(List<Camera.Size> cameraSizes) {
        final List<Size> sizes = new ArrayList<Size>();
        for (Camera.Size size : cameraSizes) {
            sizes.add(new Size(size.width, size.height));
        }
        return sizes;
    }

}
