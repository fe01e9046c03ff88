/*
 * Keeps one process-wide VideoConfig behind a lazily created singleton. Each init call replaces it
 * with a fresh VideoConfig and runs its orientation setup, so settings made before init are lost.
 */
package com.ixvivel.android.medialib.videocapture.config;

import android.content.Context;

public class StreamConfigManager {

    private StreamConfigManager() {
        resetConfig();
    }

    public static StreamConfigManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static final class SingleHolder {
        private static final StreamConfigManager INSTANCE = new StreamConfigManager();
    }

    private VideoConfig videoConfig;
    private Context context;

    private void resetConfig() {
        videoConfig = new VideoConfig();
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * 初始化配置，必须调用
     */
    public void init(int screenOrientation) {
        resetConfig();
        //检查设备初始view镜像，旋转数据
        videoConfig.init(screenOrientation);
    }

    /**
     * 初始化配置，必须调用
     */
    public void init(Context context, int screenOrientation) {
        // Only this form stores a context, as the application context; getAppContext returns null
        // until it has run.
        this.context = context.getApplicationContext();
        resetConfig();
        //检查设备初始view镜像，旋转数据
        videoConfig.init(screenOrientation);
    }

    public Context getAppContext() {
        return context;
    }
}
