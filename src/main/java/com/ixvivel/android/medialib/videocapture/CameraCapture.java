/*
 * Wraps a camera session and a texture delegate into one capture object. The constructor writes
 * the caller's config into the shared StreamConfigManager video config. It then builds a
 * CameraTextureDelegate, which reports back through this class as its ICaptureCallback, and a
 * Camera1Session whose callbacks update the output size and forward events to
 * CameraCaptureCallback. Start, stop, switch and release run as runnables posted to the delegate's
 * handler, so camera changes happen in posting order on that handler. Starting needs the
 * SurfaceTexture that the delegate hands over in onSurfaceTexture; a start() that comes earlier is
 * parked in isPendingStart and replayed when the texture arrives.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.view.Surface;

import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videocapture.config.CameraCaptureConfig;
import com.ixvivel.android.medialib.videocapture.config.StreamConfigManager;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;
import com.ixvivel.android.medialib.videofilter.FilterEditable;

public class CameraCapture implements CameraTextureDelegate.ICaptureCallback, FilterEditable {
    private BaseCameraSession cameraSession;
    private CameraTextureDelegate cameraTextureDelegate;
    private CameraCaptureCallback cameraCaptureCallback;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set when start() runs before the delegate has supplied a SurfaceTexture; it is written
     * inside posted runnables and read in onSurfaceTexture, and volatile so a write on one thread
     * is seen by another.
     */
    private volatile boolean isPendingStart = false;
    /**
     * Holds the camera facing constant in use; onCameraStart overwrites it with the index the
     * session opened, swithCamera toggles it, and onFrameAvailable compares it with the front
     * constant.
     */
    private int cameraId;
    private CameraCaptureConfig mCameraCaptureConfig;

    public CameraCapture(CameraCaptureConfig config, CameraCaptureCallback callback) {
        mCameraCaptureConfig = config;
        cameraId = config.cameraIndex;
        // init replaces the shared VideoConfig with a fresh one, so it must come before the
        // setters below or their values would be discarded; building another CameraCapture also
        // resets this shared state. The setters skip a zero size or a zero fps, which keeps
        // VideoConfig's defaults.
        StreamConfigManager.getInstance().init(config.screenOrientation);
        StreamConfigManager.getInstance().getVideoConfig().setDesireOutputSize(config.desireOutputWidth, config.desireOutputHeight);
        StreamConfigManager.getInstance().getVideoConfig().setVideoCrop(config.isCropOutputVideo);
        StreamConfigManager.getInstance().getVideoConfig().setVideoFps(config.videoFPS);
        StreamConfigManager.getInstance().getVideoConfig().setOpenGLVersion(config.openGLVersion);

        cameraCaptureCallback = callback;

        cameraTextureDelegate = new CameraTextureDelegate(config.videoFPS, cameraId, this);

        cameraSession = new Camera1Session(cameraId, new BaseCameraSession.CreateSessionCallback() {
            @Override
            public void onCameraStart(int cameraIndex) {
                // The index the session reports is copied into both this field and the config, so
                // later switches and the front-camera flag use it.
                cameraId = cameraIndex;
                if (mCameraCaptureConfig != null) {
                    mCameraCaptureConfig.cameraIndex = cameraIndex;
                }
                if (cameraCaptureCallback != null) {
                    cameraCaptureCallback.onCameraStart();
                }
            }

            @Override
            public void onCameraStop() {
                if (cameraCaptureCallback != null) {
                    cameraCaptureCallback.onCameraStop();
                }
            }

            @Override
            public void onCameraPreviewSize(int previewSizeWidth, int previewSizeHeight) {
                // setPreviewSize recomputes the output size and crop ratio from the new preview
                // size, so the output getters below have to be read after it.
                StreamConfigManager.getInstance().getVideoConfig().setPreviewSize(previewSizeWidth, previewSizeHeight);
                int outWidth = StreamConfigManager.getInstance().getVideoConfig().getOutputWidth();
                int outHeight = StreamConfigManager.getInstance().getVideoConfig().getOutputHeight();

                log("onCameraPreviewSize outWidth=" + outWidth + ",outHeight=" + outHeight);
                //必须在这里确定设置切换摄像头
                cameraTextureDelegate.switchCamera(cameraId);
                cameraTextureDelegate.updateVideoSize(outWidth, outHeight);
                if (cameraCaptureCallback != null) {
                    cameraCaptureCallback.onVideoOutputSize(outWidth, outHeight);
                }
            }

            @Override
            public void onFailure(BaseCameraSession.FailureType errorType, String errorMsg) {
                if (cameraCaptureCallback != null) {
                    cameraCaptureCallback.onCameraError(errorMsg);
                }
            }
        });
    }

    public void start() {
        log("start");
        // Posted so it runs in order with stop, switch and release; with no SurfaceTexture yet,
        // the start is only remembered, and onSurfaceTexture calls start() again once a texture is
        // set.
        cameraTextureDelegate.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceTexture != null) {
                    // startCamera posts another runnable, so startCapture below runs first and the
                    // session is opened on a later turn of the handler.
                    startCamera();
                    cameraTextureDelegate.startCapture();
                } else {
                    isPendingStart = true;
                }
            }
        });
    }

    public void stop() {
        log("stop");
        cameraTextureDelegate.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag cancels a start still waiting for a SurfaceTexture, so a
                // texture that arrives later does not restart the camera.
                isPendingStart = false;
                cameraSession.stop();
                cameraTextureDelegate.stopCapture();
            }
        });
    }

    @Deprecated
    public void setBeautyFilter(BaseHardVideoFilter baseHardVideoFilter) {
        cameraTextureDelegate.setVideoFilter(baseHardVideoFilter);
    }

    @Override
    public void removeFilter(BaseHardVideoFilter baseHardVideoFilter) {
        if (null == cameraTextureDelegate) {
            return;
        }
        cameraTextureDelegate.removeFilter(baseHardVideoFilter);
    }

    @Override
    public float getDrawFrameRate() {
        if (null == cameraTextureDelegate) {
            return 0.0f;
        }
        return cameraTextureDelegate.getDrawFrameRate();
    }

    @Override
    public int getMaxTextureSize() {
        if (null == cameraTextureDelegate) {
            return 0;
        }
        return cameraTextureDelegate.getMaxTextureSize();
    }

    @Override
    public int[] getPreviewFpsRange() {
        return cameraTextureDelegate.getPreviewFpsRange();
    }

    @Override
    public void addFilter(BaseHardVideoFilter filter) {
        if (null == cameraTextureDelegate) {
            return;
        }
        cameraTextureDelegate.addFilter(filter);
    }

    public void showImage(Bitmap bitmap) {
        if (null == cameraTextureDelegate) {
            return;
        }
        cameraTextureDelegate.showImage(bitmap);
    }

    public void updateOrientation(int outputOrientation) {
        if (null == cameraTextureDelegate) {
            return;
        }
        cameraTextureDelegate.updateOrientation(outputOrientation);
    }

    /**
     * 只能在CameraTextureDelegate.getHandler()中回调
     */
    private void startCamera() {
        cameraTextureDelegate.getHandler().post(new Runnable() {
            @Override
            public void run() {
                log("startCamera");
                // The desired size and fps are read from the shared config when the runnable runs,
                // so values changed after construction apply to the next start or switch.
                int desWidth = StreamConfigManager.getInstance().getVideoConfig().getDesireOutputWidth();
                int desHeight = StreamConfigManager.getInstance().getVideoConfig().getDesireOutputHeight();
                int desFPS = StreamConfigManager.getInstance().getVideoConfig().getVideoFps();
                cameraSession.start(mSurfaceTexture, cameraId, desHeight, desWidth, desFPS);
            }
        });
    }

    public void swithCamera() {
        cameraTextureDelegate.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // With one camera or fewer the switch is skipped; getCameraNum reports 1 if the
                // count can't be read. Any id other than the front constant switches to front,
                // otherwise to back.
                int cameraNum = StreamConfigManager.getInstance().getVideoConfig().getCameraNum();
                if (cameraNum <= 1) return;
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                } else {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
                // The running session is stopped and the delegate is given the new id before
                // startCamera posts the reopen on the same SurfaceTexture.
                cameraSession.stop();
                cameraTextureDelegate.switchCamera(cameraId);
                startCamera();
            }
        });
    }

    public void startPreview(Surface surface) {
        log("startPreview");
        cameraTextureDelegate.startPreview(surface);
    }

    public void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        cameraTextureDelegate.startPreview(surfaceTexture, visualWidth, visualHeight);
    }

    public void stopPreview() {
        cameraTextureDelegate.stopPreview();
    }

    /**
     * Behaves like the three-argument form with isAutoAdapt false; both forms log, so this path
     * logs twice.
     */
    public void updatePreviewSize(int width, int height) {
        log("updatePreviewSize w=" + width + ",h=" + height);
        updatePreviewSize(width, height, false);
    }

    public void updatePreviewSize(int width, int height, boolean isAutoAdapt) {
        log("updatePreviewSize w=" + width + ",h=" + height);
        cameraTextureDelegate.updatePreviewSize(width, height, isAutoAdapt);
    }

    /**
     * Drops the SurfaceTexture and ends the delegate's thread, so a later start() does nothing.
     */
    public void release() {
        log("release");
        cameraTextureDelegate.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The pending start and the texture are cleared before the delegate is released,
                // so if a later start() runnable still runs, it finds no texture and only sets
                // isPendingStart.
                isPendingStart = false;
                mSurfaceTexture = null;
                cameraTextureDelegate.release();
            }
        });
    }

    /**
     * 保存SurfaceTexture，若之前有等待中的启动则重新启动摄像头
     */
    @Override
    public void onSurfaceTexture(SurfaceTexture surfaceTexture) {
        log("onSurfaceTexture isPendingStart=" + isPendingStart);
        mSurfaceTexture = surfaceTexture;
        // The flag is cleared before start() is called, so the replayed start, which now sees a
        // non-null texture, opens the camera instead of parking again.
        if (isPendingStart) {
            isPendingStart = false;
            start();
        }
    }

    @Override
    public void onError(int code, String msg) {
        // Only the init, off-surface and preview-SurfaceTexture codes reach onCameraError; any
        // other code is dropped here.
        if (code == CameraTextureDelegate.ICaptureCallback.ERROR_INIT
                || code == CameraTextureDelegate.ICaptureCallback.ERROR_GEN_OFFSURFACE
                || code == CameraTextureDelegate.ICaptureCallback.ERROR_PREVIEW_SURFACETEXTURE) {
            if (cameraCaptureCallback != null) {
                cameraCaptureCallback.onCameraError(msg);
            }
        }
    }

    @Override
    public void onFrameAvailable(int width, int height, int textureId, EGLContext eglContext) {
        if (cameraCaptureCallback != null) {
            // The front-camera flag comes from comparing cameraId with CAMERA_FACING_FRONT at the
            // moment each frame arrives.
            cameraCaptureCallback.onFrameAvailable(width, height, textureId, eglContext, cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Events from the session and the delegate are relayed through this interface; every call is
     * skipped when the callback given to the constructor is null.
     */
    public interface CameraCaptureCallback {
        void onCameraStart();

        void onCameraStop();

        void onCameraError(String errorMsg);

        void onVideoOutputSize(int outWidth, int outHeight);

        void onFrameAvailable(int width, int height, int textureId, EGLContext eglContext, boolean isFrontCamera);
    }

    private void log(String msg) {
        ZLog.d("CameraCapture", msg);
    }
}
