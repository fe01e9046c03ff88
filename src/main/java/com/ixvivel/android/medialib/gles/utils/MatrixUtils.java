package com.ixvivel.android.medialib.gles.utils;

import android.opengl.Matrix;

public class MatrixUtils {

    /**
     * Crop centre: the image fills the view and the overflow is cut evenly on both sides.
     */
    public static final int TYPE_CENTERCROP = 1;

    /**
     * Writes into matrix the scale that fits an imgWidth x imgHeight image drawn over the full
     * viewport into a viewWidth x viewHeight view; other types leave the matrix unchanged.
     */
    public static void getMatrix(float[] matrix, int type, int imgWidth, int imgHeight, int viewWidth,
                                 int viewHeight) {
        if (type != TYPE_CENTERCROP) {
            return;
        }
        // Example: a 1280x720 image (1.78) in a 720x1280 view (0.5625) gets x scaled by 3.16 and y
        // by 1. A zero height gives Infinity or NaN.
        float imgRatio = (float) imgWidth / imgHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        // Reset first, because scaleM multiplies onto whatever the matrix already holds.
        Matrix.setIdentityM(matrix, 0);
        // The side that is relatively longer than the view's overflows it.
        if (imgRatio > viewRatio) {
            Matrix.scaleM(matrix, 0, imgRatio / viewRatio, 1f, 1f);
        } else {
            Matrix.scaleM(matrix, 0, 1f, viewRatio / imgRatio, 1f);
        }
    }
}
