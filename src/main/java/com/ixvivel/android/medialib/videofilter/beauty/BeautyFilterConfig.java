/*
 * Holds the Resources and shader resource ids used to build the beauty filter, plus optional
 * server-supplied default BeautyParams; getDefaultParams returns cloneBeautyParams of the server
 * params once set, otherwise BeautyParams.getLocalDefaultParams.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.content.res.Resources;

public class BeautyFilterConfig {

    public Resources resources;
    public int vertexShaderID;
    public int fragmentShaderID;
    private BeautyParams serverParams = null;

    public BeautyFilterConfig(Resources resources, int vertexShaderID, int fragmentShaderID) {
        this.resources = resources;
        this.vertexShaderID = vertexShaderID;
        this.fragmentShaderID = fragmentShaderID;
    }

    public void setServerDefaultParams(BeautyParams params) {
        serverParams = params;
    }

    /**
     * 优先返回服务端下发参数的副本,否则返回本地默认参数
     */
    public BeautyParams getDefaultParams() {
        if (serverParams != null) {
            return BeautyParams.cloneBeautyParams(serverParams);
        }
        return BeautyParams.getLocalDefaultParams();
    }
}
