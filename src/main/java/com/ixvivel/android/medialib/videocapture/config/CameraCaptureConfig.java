/*
 * Plain settings that the CameraCapture constructor copies into the shared video config; a zero
 * size or zero fps leaves VideoConfig's own defaults in place.
 */
package com.ixvivel.android.medialib.videocapture.config;

import android.hardware.Camera;

public class CameraCaptureConfig {
    /**
     * 设备屏幕旋转角度
     */
    public int screenOrientation;
    /**
     * camera序号，前后置
     */
    public int cameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public int beautyLevel = 3;

    public int desireOutputWidth = 360; //期望输出视频宽
    public int desireOutputHeight = 640;//期望输出视频高
    public boolean isCropOutputVideo = true;//是否裁剪视频到9/16的宽高比，去掉黑边;true裁剪，false不裁剪
    public int videoFPS = 15;
    public int openGLVersion;
}
