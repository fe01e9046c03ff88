/*
 * Declares controls for a filter driven by a grind level, a mixing ratio and a bitmap, with
 * read-back of current values.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.graphics.Bitmap;

public interface DispatchBeauty {

    void setGrind(float grind);

    void setMixingRatio(float mixingRatio);

    void setImg(Bitmap img);

    float[] getCurrentParams();

    void setCustomParams(float grind, float mixingRatio);

    Bitmap getCurBitmap();
}
