/*
 * Builds a list of EffectItems, one per distinct level, each holding a BeautyFilterConfig made
 * from resource IDs and given serverParams as its defaults. build wraps the starting params, and
 * add returns the wrapper so that calls can be chained. A repeated level is logged and skipped
 * without adding an item.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.content.res.Resources;

import com.ixvivel.android.medialib.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class EffectWrapper {
    public List<EffectItem> items = new ArrayList<>();
    public BeautyParams serverParams;


    public static EffectWrapper build(BeautyParams defaultSystemParams) {
        return new EffectWrapper(defaultSystemParams);
    }


    private EffectWrapper(BeautyParams param) {
        serverParams = param;
    }

    public EffectWrapper add(int level, Resources resources, int vertextID, int fragmentID){
        if (null == serverParams) {
            // Null params are replaced by local defaults before any config is built.
            serverParams = BeautyParams.getLocalDefaultParams();
        }
        if(!check(level)) return this;
        EffectItem item = new EffectItem();
        // The level is stored as effectLevel, which is the key check uses.
        item.effectLevel = level;
        item.config = new BeautyFilterConfig(resources, vertextID, fragmentID);
        // Every item is handed the same serverParams reference.
        item.config.setServerDefaultParams(serverParams);
        items.add(item);
        return this;
    }

    public BeautyParams getDefaultParams() {
        if (serverParams != null) {
            // Returns the result of cloneBeautyParams rather than the serverParams field that the
            // configs hold.
            return BeautyParams.cloneBeautyParams(serverParams);
        } else
            return BeautyParams.getLocalDefaultParams();
    }

    private boolean check(int level) {
        for(EffectItem item : items){
            if(level == item.effectLevel){
                ZLog.e("You had add this effectLevel("+level+")");
                return false;
            }
        }
        return true;
    }
}
