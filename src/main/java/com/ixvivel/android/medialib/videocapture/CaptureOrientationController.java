/*
 * Relays screen rotation events from ScreenOrientationHelper to CameraCapture.updateOrientation.
 * The constructors register this object with the helper, and each change is passed on except
 * Surface.ROTATION_180. detach drops the capture reference before detaching the helper, so events
 * arriving afterwards are ignored.
 */
package com.ixvivel.android.medialib.videocapture;

import android.content.Context;
import android.view.Surface;

import com.ixvivel.android.medialib.util.ScreenOrientationHelper;
import com.ixvivel.android.medialib.util.ZLog;

public class CaptureOrientationController implements ScreenOrientationHelper.OnOrientationEventListener {
    private ScreenOrientationHelper mOrientationHelper;
    private CameraCapture mCameraCapture;

    public static CaptureOrientationController attach(Context context, CameraCapture capture) {
        return new CaptureOrientationController(context, capture);
    }

    /**
     * The extra argument is handed unchanged to ScreenOrientationHelper.attach.
     */
    public static CaptureOrientationController attach(Context context, int defaultNaturalOrientation, CameraCapture capture) {
        return new CaptureOrientationController(context, defaultNaturalOrientation, capture);
    }

    public CaptureOrientationController(Context context, CameraCapture capture) {
        this.mCameraCapture = capture;
        mOrientationHelper = ScreenOrientationHelper.attach(context, this);
    }

    public CaptureOrientationController(Context context, int defaultNaturalOrientation, CameraCapture capture) {
        this.mCameraCapture = capture;
        mOrientationHelper = ScreenOrientationHelper.attach(context, defaultNaturalOrientation, this);
    }

    public void detach() {
        mCameraCapture = null;
        if (null != mOrientationHelper) {
            mOrientationHelper.detach();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        ZLog.i("Orientation changed to " + orientation);
        if (null == mCameraCapture) {
            return;
        }
        // A ROTATION_180 value is not forwarded, so the capture keeps the orientation it last
        // received.
        if (Surface.ROTATION_180 == orientation) {
            return;
        }

        mCameraCapture.updateOrientation(orientation);
    }
}
