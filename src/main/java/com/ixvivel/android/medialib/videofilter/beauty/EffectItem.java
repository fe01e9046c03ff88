/*
 * Bundles a filter config with its pattern and level values.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

public class EffectItem {

    public BeautyFilterConfig config;
    int effectPattern;
    int effectLevel;


}
