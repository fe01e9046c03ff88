package com.ixvivel.android.medialib.videofilter.beauty;

/**
 * Beauty control that reads the current params and lowers grind on the original detector.
 */
public interface OriginalBeauty {
    /**
     * 获取当前美颜
     */
    float[] getCurrentParams();



    /**
     * 原始检测器设置 降磨皮
     * @param grind 自定义参数
     */
    void setOriginalGrind(float grind);

}
