/*
 * Mutable holder for one set of beauty values: four appearance values, three blur and three sharp
 * values, a midpoint and a mixing ratio, each starting from a fixed default. Fields are public and
 * written directly, as BeautyFilterProxy does with its current params. getLocalDefaultParams and
 * cloneBeautyParams each return a new instance, so callers do not share one.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

public class BeautyParams {
    private static final float DEFAULT_BEAUTY = 0.59f;
    private static final float DEFAULT_WHITE = 0.69f;
    private static final float DEFAULT_ROSY = 0.79f;
    private static final float DEFAULT_PINK = 0.34f;

    private static final float BLUR_BEGIN = 0.1f;
    private static final float BLUR_MID = 35.0f;
    private static final float BLUR_END = 35.0f;

    private static final float SHARP_BEGIN = 5.0f;
    private static final float SHARP_MID = 3.5f;
    private static final float SHARP_END = 0.0f;

    private static final float MID_POINT = 0.75f;

    private static final float MIXING_RATIO = 0.8f;

    public float beauty = DEFAULT_BEAUTY;
    public float white = DEFAULT_WHITE;
    public float rosy = DEFAULT_ROSY;
    public float pink = DEFAULT_PINK;

    public float blurBegin = BLUR_BEGIN;
    public float blurMid = BLUR_MID;
    public float blurEnd = BLUR_END;

    public float sharpBegin = SHARP_BEGIN;
    public float sharpMid = SHARP_MID;
    public float sharpEnd = SHARP_END;

    public float midPoint = MID_POINT;

    public float mixingRatio = MIXING_RATIO;

    /**
     * Zeroes white, rosy and pink but leaves beauty; passing false changes nothing and does not
     * bring back earlier values.
     */
    public void setDisableFilter(boolean disable) {
        if (disable) {
            this.white = 0;
            this.rosy = 0;
            this.pink = 0;
        }
    }

    public static BeautyParams getLocalDefaultParams() {
        return new BeautyParams();
    }

    /**
     * Copies all twelve fields into a new instance; a null source yields an instance holding the
     * defaults above.
     */
    public static BeautyParams cloneBeautyParams(BeautyParams src) {
        BeautyParams dst = new BeautyParams();
        if (src != null) {
            dst.blurBegin = src.blurBegin;
            dst.blurMid = src.blurMid;
            dst.blurEnd = src.blurEnd;
            dst.sharpBegin = src.sharpBegin;
            dst.sharpMid = src.sharpMid;
            dst.sharpEnd = src.sharpEnd;
            dst.midPoint = src.midPoint;
            dst.beauty = src.beauty;
            dst.white = src.white;
            dst.rosy = src.rosy;
            dst.pink = src.pink;
            dst.mixingRatio = src.mixingRatio;
        }
        return dst;
    }

    @Override
    public String toString() {
        return "BeautyParams{" +
                "beauty=" + beauty +
                ", white=" + white +
                ", rosy=" + rosy +
                ", pink=" + pink +
                ", blurBegin=" + blurBegin +
                ", blurMid=" + blurMid +
                ", blurEnd=" + blurEnd +
                ", sharpBegin=" + sharpBegin +
                ", sharpMid=" + sharpMid +
                ", sharpEnd=" + sharpEnd +
                ", midPoint=" + midPoint +
                ", mixingRatio" + mixingRatio +
                '}';
    }
}
