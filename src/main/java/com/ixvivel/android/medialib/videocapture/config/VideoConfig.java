/*
 * Stores capture and encoder settings on top of CameraConfig's orientation data, and derives the
 * output frame size and a crop ratio from the preview size. setPreviewSize is the only call that
 * recomputes outputWidth, outputHeight and cropRatio. Those values stay 0 until it runs and don't
 * follow later changes to the desired size or crop flag. The setters for size, fps, gop and
 * bitrate ignore zero arguments and keep the current values.
 */
package com.ixvivel.android.medialib.videocapture.config;

import com.ixvivel.android.medialib.util.ZLog;

public class VideoConfig extends CameraConfig {
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int outputWidth;
    private int outputHeight;
    private int desireOutputWidth = 360;
    private int desireOutputHeight = 640;
    private float cropRatio = 0f;
    public int videoFps = 18;
    public int videoGopInterval = 2;
    public int videoMinBitrate = 300000;
    public int videoMaxBitrate = 1000000;
    public int videoStartBitrate = 600000;
    public int openGLVersion;
    /**
     * 是否裁剪视频到9/16的宽高比，去掉黑边;true裁剪，false不裁剪
     */
    public boolean isCrop = true;
    /**
     * true关闭high profile，false使用high profile
     */
    public boolean isDisableHighProfile = false;
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public VideoConfig setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        resolveOutputResolution();
        return this;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getDesireOutputWidth() {
        return desireOutputWidth;
    }

    public int getDesireOutputHeight() {
        return desireOutputHeight;
    }

    public VideoConfig setDesireOutputSize(int desireOutputWidth, int desireOutputHeight) {
        // A zero in either argument leaves both desired sides unchanged.
        if (desireOutputWidth != 0 && desireOutputHeight != 0) {
            this.desireOutputWidth = desireOutputWidth;
            this.desireOutputHeight = desireOutputHeight;
        }
        return this;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public VideoConfig setVideoFps(int videoFps) {
        if (videoFps != 0) {
            this.videoFps = videoFps;
        }
        return this;
    }
    public void setOpenGLVersion(int openGLVersion) {
        this.openGLVersion = openGLVersion;
    }
    public int getOpenGLVersion() {
        return this.openGLVersion;
    }
    public VideoConfig setVideoFps(int videoFps, int videoGopInterval) {
        if (videoFps != 0 && videoGopInterval != 0) {
            this.videoFps = videoFps;
            this.videoGopInterval = videoGopInterval;
        }
        return this;
    }

    public VideoConfig setVideoBitrate(int videoStartBitrate, int videoMinBitrate, int videoMaxBitrate) {
        if (videoStartBitrate != 0 && videoMinBitrate != 0 && videoMaxBitrate != 0) {
            this.videoStartBitrate = videoStartBitrate;
            this.videoMinBitrate = videoMinBitrate;
            this.videoMaxBitrate = videoMaxBitrate;
        }
        return this;
    }

    public VideoConfig setVideoCrop(boolean isCrop) {
        this.isCrop = isCrop;
        return this;
    }

    public VideoConfig setDisableHighProfile(boolean disable) {
        this.isDisableHighProfile = disable;
        return this;
    }

    public float getCropRatio() {
        return cropRatio;
    }

    private void resolveOutputResolution() {
        float previewWidthF;
        float previewHeightF;
        // The desired sizes are taken as portrait width and height and are swapped in landscape;
        // in portrait the preview's sides are swapped, so both ratios below are measured on the
        // same axes.
        if (isPortrait()) {
            outputWidth = desireOutputWidth;
            outputHeight = desireOutputHeight;
            previewWidthF = previewHeight;
            previewHeightF = previewWidth;
        } else {
            outputWidth = desireOutputHeight;
            outputHeight = desireOutputWidth;
            previewWidthF = previewWidth;
            previewHeightF = previewHeight;
        }
        ZLog.e("resolveOutputResolution 1 outputWidth=" + outputWidth + ",outputHeight=" + outputHeight);
        if (isCrop) {
            // The 9:16 shape is worked out on the portrait sides; in landscape they are swapped
            // back afterwards.
            if (!isPortrait()) {
                outputWidth = desireOutputWidth;
                outputHeight = desireOutputHeight;
            }
            // A height outside the listed values is rounded down to a multiple of 16. The width is
            // then recomputed for 9:16 and rounded up to a multiple of 16 unless it is a listed
            // value. Example: 368x650 gives height 640 and width 360, while a height of 720 gives
            // width 405, rounded up to 416.
            if (outputHeight != 320 && outputHeight != 640 && outputHeight != 960 && outputHeight != 1280) {
                //配置高度按照16对齐，避免mediacodec编码输出黑边
                outputHeight = outputHeight / 16 * 16;
            }
            if (outputHeight * 9 != outputWidth * 16) {//不满足9/16的，按高度重新计算宽度
                outputWidth = outputHeight * 9 / 16;
            }

            if (outputWidth != 240 && outputWidth != 360 && outputWidth != 540 && outputWidth != 720) {
                //配置宽度按照16向上对齐，避免mediacodec编码输出黑边
                outputWidth = (outputWidth + 15) / 16 * 16;
            }
            if (!isPortrait()) {
                int portraitWidth = outputWidth;
                outputWidth = outputHeight;
                outputHeight = portraitWidth;
            }

            ZLog.e("resolveOutputResolution 2 align size outputWidth=" + outputWidth + ",outputHeight=" + outputHeight);
        }

        // Example with the defaults in portrait (preview 640x480, output 360x640): previewRatio
        // 640/480 = 1.333 is below outputRatio 640/360 = 1.778, so cropRatio = -(1 - 0.75) / 2 =
        // -0.125. The sign tells which ratio is larger and the value is half the relative gap;
        // equal ratios, compared as floats, give 0.
        float outputWidthF = outputWidth;
        float outputHeightF = outputHeight;
        float previewRatio = previewHeightF / previewWidthF;
        float outputRatio = outputHeightF / outputWidthF;

        if (previewRatio == outputRatio) {
            cropRatio = 0f;
        } else if (previewRatio > outputRatio) {
            cropRatio = (1f - outputRatio / previewRatio) / 2F;
        } else {
            cropRatio = -(1f - previewRatio / outputRatio) / 2F;
        }
    }
}
