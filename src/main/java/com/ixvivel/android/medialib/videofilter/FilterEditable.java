/*
 * Contract for a filter host exposing its texture size limit, live frame rate, preview fps range
 * and runtime filter editing.
 */
package com.ixvivel.android.medialib.videofilter;

/**
 * 可编辑的滤镜
 */
public interface FilterEditable {

    int getMaxTextureSize();

    /**
     * 实时帧率统计
     */
    float getDrawFrameRate();

    int[] getPreviewFpsRange();

    void addFilter(BaseHardVideoFilter filter);

    void removeFilter(BaseHardVideoFilter filter);

}
