/*
 * Builds a bit mask of flip and rotation flags for the front and the back camera, from the screen
 * orientation and each camera's reported mount angle, then checks and normalizes the masks and
 * derives isPortrait. init calls checkDirection at its end, so the getters and isPortrait hold
 * computed values only after init; before that the masks are 0 and isPortrait is true. VideoConfig
 * extends this class and reads isPortrait when sizing its output.
 */
package com.ixvivel.android.medialib.videocapture.config;

import android.content.res.Configuration;
import android.hardware.Camera;

public class CameraConfig {
    /**
     * Flip flags use bits 0 and 1 and rotation flags use bits 4 to 7, so one mask can hold a flip
     * and a rotation, for example FLIP_HORIZONTAL | ROATATION_90 = 1 | 32 = 33.
     */
    public static class DirectionMode {
        public static final int FLAG_DIRECTION_FLIP_HORIZONTAL = 1;
        public static final int FLAG_DIRECTION_FLIP_VERTICAL = 1 << 1;
        public static final int FLAG_DIRECTION_ROATATION_0 = 1 << 4;
        public static final int FLAG_DIRECTION_ROATATION_90 = 1 << 5;
        public static final int FLAG_DIRECTION_ROATATION_180 = 1 << 6;
        public static final int FLAG_DIRECTION_ROATATION_270 = 1 << 7;
    }

    private int frontCameraDirectionMode;
    private int backCameraDirectionMode;
    /**
     * 是否竖屏
     */
    private boolean isPortrait = true;

    /**
     * 根据系统信息初始化相机配置数据，设置相机默认的旋转方向
     */
    public void init(int screenOrientation) {
        int cameraNum = getCameraNum();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int outputOrientation;
        // The front camera is only queried when more than one camera is reported. Otherwise it
        // gets a fixed rotation with no flip, 270 in portrait and 180 in landscape, as a front
        // camera mounted at 90 would.
        if (cameraNum > 1) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Example: in portrait, a front camera mounted at 270 gets ROATATION_90, so the
                // mask is 1 | 32 = 33, while a mount at 90 gets ROATATION_270; any angle other
                // than 90 takes the second choice.
                outputOrientation = cameraInfo.orientation == 90 ? DirectionMode.FLAG_DIRECTION_ROATATION_270 : DirectionMode.FLAG_DIRECTION_ROATATION_90;
                //默认前置摄像头左右翻转
                frontCameraDirectionMode = DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL | outputOrientation;
            } else {
                outputOrientation = cameraInfo.orientation == 90 ? DirectionMode.FLAG_DIRECTION_ROATATION_180 : DirectionMode.FLAG_DIRECTION_ROATATION_0;
                //默认前置摄像头左右翻转
                frontCameraDirectionMode = DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL | outputOrientation;
            }
        } else {
            frontCameraDirectionMode = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? DirectionMode.FLAG_DIRECTION_ROATATION_270 : DirectionMode.FLAG_DIRECTION_ROATATION_180;
        }

        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // For the same mount angle the back camera gets the opposite pick from the front: 90
            // maps to ROATATION_90 here, where the front maps it to 270.
            backCameraDirectionMode = cameraInfo.orientation == 90 ? DirectionMode.FLAG_DIRECTION_ROATATION_90 : DirectionMode.FLAG_DIRECTION_ROATATION_270;
        } else {
            backCameraDirectionMode = cameraInfo.orientation == 90 ? DirectionMode.FLAG_DIRECTION_ROATATION_0 : DirectionMode.FLAG_DIRECTION_ROATATION_180;
        }
        // Every mask built above carries 90 or 270 when screenOrientation is ORIENTATION_PORTRAIT
        // and 0 or 180 otherwise, so the check passes and isPortrait ends up equal to that test.
        checkDirection();
    }

    public int getCameraNum() {
        // Defaults to 1 when the platform call throws, which makes init treat the device as
        // single-camera and makes CameraCapture skip switching.
        int cameraNum = 1;
        try {
            cameraNum = Camera.getNumberOfCameras();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraNum;
    }

    /**
     * 获取摄像头设备当前输出视频的显示方向标志位
     *
     * @return
     */

    public int getFrontCameraDirectionMode() {
        return frontCameraDirectionMode;
    }

    public int getBackCameraDirectionMode() {
        return backCameraDirectionMode;
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    /**
     * 检查摄像头的方向模式标识是否合法，同时推断isPortrait字段
     * 旋转只能有一个
     * 不允许出现90+180，90和270；只能是四个中的一个
     */
    public void checkDirection() {
        int frontDirectionModeFlag = getFrontCameraDirectionMode();
        int backDirectionModeFlag = getBackCameraDirectionMode();
        int frontFlagNum = 0;
        int backFlagNum = 0;
        // 未设置旋转时默认0度
        if ((frontDirectionModeFlag >> 4) == 0) {
            frontDirectionModeFlag |= DirectionMode.FLAG_DIRECTION_ROATATION_0;
        }
        if ((backDirectionModeFlag >> 4) == 0) {
            backDirectionModeFlag |= DirectionMode.FLAG_DIRECTION_ROATATION_0;
        }

        // Counts the set bits 4 through 8; each mask must have exactly one, so a mask such as 32 |
        // 64 (90 and 180) throws.
        for (int i = 4; i <= 8; i++) {
            if (((frontDirectionModeFlag >> i) & 1) == 1) {
                frontFlagNum++;
            }

            if (((backDirectionModeFlag >> i) & 1) == 1) {
                backFlagNum++;
            }
        }

        if (frontFlagNum != 1 || backFlagNum != 1) {
            throw new RuntimeException("invalid direction rotation flag:frontFlagNum=" + frontFlagNum + ",backFlagNum=" + backFlagNum);
        }

        // A mask counts as portrait when it carries 90 or 270, that is, neither the 0 bit nor the
        // 180 bit.
        boolean frontPortrait = (frontDirectionModeFlag & DirectionMode.FLAG_DIRECTION_ROATATION_0) == 0 && (frontDirectionModeFlag & DirectionMode.FLAG_DIRECTION_ROATATION_180) == 0;
        boolean backPortrait = (backDirectionModeFlag & DirectionMode.FLAG_DIRECTION_ROATATION_0) == 0 && (backDirectionModeFlag & DirectionMode.FLAG_DIRECTION_ROATATION_180) == 0;

        if (backPortrait != frontPortrait) {
            if (backPortrait == false) {
                throw new RuntimeException("invalid direction rotation flag:" + "back camera is landscape but front camera is portrait");
            } else {
                throw new RuntimeException("invalid direction rotation flag:" + "back camera is portrait but front camera is landscape");
            }
        } else {
            if (frontPortrait) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }
        }
        // The masks are stored back with any defaulted ROATATION_0 filled in.
        backCameraDirectionMode = backDirectionModeFlag;
        frontCameraDirectionMode = frontDirectionModeFlag;
    }
}
