/*
 * Contract for a beauty filter driven by beauty, white, rosy and pink; BeautyFilterProxy
 * implements it and forwards calls to a live filter that does.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

public interface CustomBeauty {

    void setInputSize(float realWidth, float realHeight);

    void setBeauty(float beauty);

    void setWhite(float white);

    void setRosy(float rosy);

    void setPink(float pink);

    void setDisableFilter(boolean isDisableFilter);

    float[] getCurrentParams();

    void setCustomParams(float beauty, float white, float rosy, float pink);

    float[] resetServerDefaultParams();
}
