/*
 * Contract for a camera session that feeds preview frames into a SurfaceTexture, with a callback
 * that reports start, stop, the chosen preview size and failures.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.SurfaceTexture;

public interface BaseCameraSession {
    
    enum SessionState {
        IDLE, RUNNING, STOPPED,
    }
    
    enum FailureType {
        ERROR, DISCONNECTED,
    }
    
    interface CreateSessionCallback {
        void onCameraStart(int cameraId);
        
        void onCameraStop();
        
        void onCameraPreviewSize(int width, int height);
        
        void onFailure(FailureType error, String errorDescription);
    }
    
    void start(SurfaceTexture surface, int camType, int width, int height, int fps);
    
    void stop();
}
