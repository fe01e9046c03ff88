/*
 * Tracks device rotation through the orientation sensor and reports each change in display
 * rotation to a listener. attach builds the helper and enables sensor events immediately, and
 * detach disables them. Sensor angles within the deviation of 0, 90, 180 or 270 degrees trigger a
 * check, and angles between those bands are ignored.
 */
package com.ixvivel.android.medialib.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenOrientationHelper {
    
    private Context context;
    
    /**
     * Half-width in degrees of each band; with the default of 22, an angle of 60 is ignored, while
     * 80 falls into the 90-degree band.
     */
    private int deviation;
    
    /**
     * Last reported rotation. It starts at 0, the value of Surface.ROTATION_0, so an initial
     * upright position is never reported.
     */
    private int orientation;
    
    private OnOrientationEventListener listener;
    
    private OrientationEventListener mOrientationEventListener;
    
    private Display mDisplay;
    
    public static ScreenOrientationHelper attach(Context ctx, OnOrientationEventListener listener) {
        return attach(ctx, 22, listener);
    }
    
    public static ScreenOrientationHelper attach(Context ctx, int deviation, OnOrientationEventListener listener) {
        return new ScreenOrientationHelper(ctx, deviation, listener);
    }
    
    public interface OnOrientationEventListener {
        void onOrientationChanged(int orientation);
    }
    
    private ScreenOrientationHelper(Context ctx, int deviation, OnOrientationEventListener listener) {
        context = ctx;
        this.deviation = deviation;
        this.listener = listener;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        if (null == mDisplay) {
            ZLog.e("Can not get default display. It will make an error!");
        }
        mOrientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor angles within the deviation of a quadrant map to the matching rotation
                if (orientation > 360 - ScreenOrientationHelper.this.deviation
                        || orientation < 0 + ScreenOrientationHelper.this.deviation) {
                    // The sensor reports -1 when the device lies flat, and -1 is below the
                    // deviation, so it lands in this branch as well.
                    changeOrientation(Surface.ROTATION_0);
                } else if (orientation > 90 - ScreenOrientationHelper.this.deviation
                        && orientation < 90 + ScreenOrientationHelper.this.deviation) {
                    changeOrientation(Surface.ROTATION_270);
                } else if (orientation > 180 - ScreenOrientationHelper.this.deviation
                        && orientation < 180 + ScreenOrientationHelper.this.deviation) {
                    changeOrientation(Surface.ROTATION_180);
                } else if (orientation > 270 - ScreenOrientationHelper.this.deviation
                        && orientation < 270 + ScreenOrientationHelper.this.deviation) {
                    changeOrientation(Surface.ROTATION_90);
                }
            }
        };
        mOrientationEventListener.enable();
    }
    
    /**
     * The argument is used only when no display is available; otherwise the display's own rotation
     * is reported, so the sensor band just triggers the check. A value equal to the last one is
     * dropped.
     */
    private void changeOrientation(int defaultOrientation) {
        int newOrientation = (null != mDisplay) ? mDisplay.getRotation() : defaultOrientation;
        if (orientation == newOrientation) {
            return;
        }
        orientation = newOrientation;
        if (null != listener) {
            listener.onOrientationChanged(orientation);
        }
    }
    
    /**
     * Stops sensor events and drops the context and display references; the listener reference is
     * kept.
     */
    public void detach() {
        if (null != mOrientationEventListener) {
            mOrientationEventListener.disable();
        }
        context = null;
        mDisplay = null;
    }
}
