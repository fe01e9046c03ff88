/*
 * Samples the drawing frame rate on a background thread and lowers a beauty filter's effect level
 * when the rate stays too low. build starts the thread at once. attach and detach swap the
 * frame-rate source, filter and listener under the same lock that the sampling loop holds. Twenty
 * readings are averaged and compared with a threshold; once the filter is already at its lowest
 * level, the watcher detaches and stops itself.
 */
package com.ixvivel.android.medialib.util;

import com.ixvivel.android.medialib.videofilter.FilterEditable;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy;

public class FpsWatcher implements Runnable {
    
    private static final float REGULAR_SCALE = 0.9f;
    
    private static final int SAMPLE_TIME_INTERVAL = 1000; // ms
    
    private static final int MAX_SAMPLE_COUNT = 20;
    
    /**
     * Original fps times the support line; for example 30 fps with a support line of 0.8 gives 24,
     * and an average must be above this to count as regular.
     */
    private float thresholdFps;
    
    private boolean running = true;
    
    private final Object lock = new Object();
    
    private Thread thread;
    
    private FilterEditable editable;
    
    private OnWatcherListener listener;
    
    private BeautyFilterProxy beautyFilter;
    
    public interface OnWatcherListener {
        void onWatcher(boolean isRegular, float fps);
    }
    
    /**
     * The thread starts before anything is attached, so the loop may idle for a while without
     * taking readings.
     */
    private FpsWatcher(float fps, float supportLine) {
        thresholdFps = fps * supportLine;
        thread = new Thread(this);
        thread.start();
    }
    
    public void attach(FilterEditable editable, BeautyFilterProxy beautyFilter) {
        attach(editable, beautyFilter, null);
    }
    
    public void attach(FilterEditable editable, BeautyFilterProxy beautyFilter, OnWatcherListener listener) {
        if (!running) {
            return;
        }
        synchronized (lock) {
            this.editable = editable;
            this.listener = listener;
            this.beautyFilter = beautyFilter;
        }
    }
    
    public void detach() {
        if (!running) {
            return;
        }
        synchronized (lock) {
            editable = null;
            listener = null;
            beautyFilter = null;
        }
    }
    
    public void stop() {
        running = false;
        if (null != thread) {
            thread.interrupt();
            thread = null;
        }
    }
    
    /**
     * Runs on the sampling thread with the lock held, so the listener is called there. An average
     * of 22 against a threshold of 24 is irregular and drops the filter to Medium; at the lowest
     * level the watcher shuts down instead.
     */
    private void handleResult(float result) {
        boolean isRegular = result > thresholdFps;
        if (null != listener) {
            listener.onWatcher(isRegular, result);
        }
        if (null != beautyFilter) {
            ZLog.i("onWatcher " + isRegular + ", " + result);
            if (!BeautyFilterProxy.isLowestEffect(beautyFilter.getEffectLevel())) {
                if (!isRegular) {
                    beautyFilter.active(BeautyFilterProxy.EffectLevel.Medium);
                    ZLog.e("onWatcher active " + beautyFilter.getEffectLevel());
                }
                return;
            } else {
                detach();
                stop();
            }
        }
    }
    
    @Override
    public void run() {
        float sumFps = 0.0f;
        int count = 0;
        while (running) {
            try {
                // Interrupting this sleep from stop ends the loop at once instead of after the
                // next reading.
                Thread.sleep(SAMPLE_TIME_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
            synchronized (lock) {
                // The sum and counter are not reset while no source is attached, so a batch of
                // twenty readings may span a detach and a re-attach.
                if (null != editable) {
                    sumFps += editable.getDrawFrameRate();
                    if (MAX_SAMPLE_COUNT == ++count) {
                        handleResult(sumFps / count);
                        sumFps = 0.0f;
                        count = 0;
                    }
                }
            }
        }
    }
    
    public static FpsWatcher build(float originFps, float supportLine) {
        return new FpsWatcher(originFps, supportLine);
    }
    
}
