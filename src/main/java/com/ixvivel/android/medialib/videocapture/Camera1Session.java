/*
 * Runs a camera session on the legacy android.hardware.Camera API. start opens the camera, binds
 * the preview texture, applies the size and frame-rate parameters and starts the preview,
 * reporting each outcome through the callback. stop and camera errors both lead into stopInternal,
 * which stops the preview and releases the camera. The state field keeps that teardown from
 * running twice.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videocapture.helper.CameraEnumerationAndroid;
import com.ixvivel.android.medialib.videocapture.helper.CameraParamsHelper;

public class Camera1Session implements BaseCameraSession {
    
    private static final String TAG = "Camera1Session";
    
    /**
     * Begins as the constructor argument but is replaced by the requested camera type, and
     * possibly by the back camera, when opening.
     */
    private int cameraId;
    
    /**
     * Read once at construction; it limits the front-to-back fallback to devices with a single
     * camera.
     */
    private int cameraNum;
    
    private Camera mCamera = null;
    
    private BaseCameraSession.SessionState mState = BaseCameraSession.SessionState.IDLE;
    
    private BaseCameraSession.CreateSessionCallback mCallback = null;
    
    
    public Camera1Session(int camId, BaseCameraSession.CreateSessionCallback cameraObserver) {
        cameraId = camId;
        mCallback = cameraObserver;
        cameraNum = Camera.getNumberOfCameras();
    }
    
    @Override
    public void start(SurfaceTexture surface, int camType, int width, int height, int fps) {
        createCamera(surface, camType, width, height, fps);
        startPreview();
        if (mCallback != null)
            mCallback.onCameraStart(cameraId);
        
    }
    
    
    @Override
    public void stop() {
        // Only a session not yet stopped reports onCameraStop, so a second call, or a call after a
        // camera error, stays silent.
        if (mState != SessionState.STOPPED) {
            stopInternal();
            
            if (mCallback != null)
                mCallback.onCameraStop();
        }
    }
    
    private void createCamera(SurfaceTexture surface, int camType, int width, int height, int fps) {
        cameraId = camType;
        boolean ret = tryOpenCamera(cameraId);
        // Fall back to the only available camera when the front one can't be opened
        if ((!ret) && (camType == Camera.CameraInfo.CAMERA_FACING_FRONT) && (cameraNum == 1)) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            ret = tryOpenCamera(cameraId);
        }
        if (!ret) {
            if (mCallback != null)
                mCallback.onFailure(BaseCameraSession.FailureType.ERROR, "open camera failed!");
            return;
        }
        // Each failure after a successful open releases the camera before reporting, so mCamera is
        // null again afterwards.
        try {
            mCamera.setPreviewTexture(surface);
        } catch (Exception e) {
            releaseCamera();
            if (mCallback != null)
                mCallback.onFailure(BaseCameraSession.FailureType.ERROR, e.getMessage());
            return;
        }
        // Returns the format actually chosen for the requested size and rate; null means no usable
        // parameters, and the chosen size is what onCameraPreviewSize reports.
        final CameraEnumerationAndroid.CaptureFormat captureFormat = CameraParamsHelper.updateCameraParams(mCamera, cameraId
                , width, height, fps, true);
        if (captureFormat == null) {
            releaseCamera();
            if (mCallback != null)
                mCallback.onFailure(BaseCameraSession.FailureType.ERROR, "fail to set camera params");
            return;
        }
        if (mCallback != null) {
            mCallback.onCameraPreviewSize(captureFormat.width, captureFormat.height);
        }
    }
    
    private boolean tryOpenCamera(int camId) {
        try {
            // An exception from Camera.open, for example when the camera is busy, counts as
            // failure and leaves mCamera null.
            mCamera = Camera.open(camId);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera = null;
        }
        return mCamera != null;
    }
    
    private void startPreview() {
        try {
            // With no camera open, for example after a failed open, the preview is skipped and the
            // state stays unchanged.
            if (mCamera != null) {
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        String errorMessage;
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            errorMessage = "Camera server died!";
                        } else {
                            errorMessage = "Camera error: " + error;
                        }
                        stopInternal();
                        // Eviction is reported as DISCONNECTED, and a server death or any other
                        // code is reported as ERROR, both after the camera has been torn down.
                        if (error == Camera.CAMERA_ERROR_EVICTED) {
                            mCallback.onFailure(BaseCameraSession.FailureType.DISCONNECTED
                                    , "camera disconnected");
                        } else {
                            mCallback.onFailure(BaseCameraSession.FailureType.ERROR, errorMessage);
                        }
                    }
                });
                mCamera.startPreview();
                mState = BaseCameraSession.SessionState.RUNNING;
            }
        } catch (Exception e) {
            stopInternal();
            if (mCallback != null)
                mCallback.onFailure(BaseCameraSession.FailureType.ERROR, "start preview exception");
        }
    }
    
    private void stopInternal() {
        // Guards against a double teardown when stop and an error or a failed preview both reach
        // this method.
        if (mState == BaseCameraSession.SessionState.STOPPED) {
            ZLog.d(TAG, "Camera is already stopped");
            return;
        }
        mState = BaseCameraSession.SessionState.STOPPED;
        
        try {
            // A failing stopPreview is only logged, so the camera is still released.
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseCamera();
    }
    
    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // This session's error handler is detached before the camera is released.
                mCamera.setErrorCallback(null);
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCamera = null;
            }
        }
    }
}
