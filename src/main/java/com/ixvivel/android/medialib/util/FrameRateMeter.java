package com.ixvivel.android.medialib.util;

import android.os.SystemClock;

/**
 * Counts frames over windows of about one second; getFps() is the rate of the last full window,
 * or 0 when no frame has been counted for two windows.
 */
public class FrameRateMeter {
    private static final long WINDOW_MS = 1000;

    private int frames;
    private long windowStart = SystemClock.elapsedRealtime();
    private volatile float fps;

    /**
     * Example: 31 frames counted when 1033 ms have passed give 30.0 fps, and a new window starts.
     */
    public synchronized void count() {
        frames++;
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - windowStart;
        if (elapsed >= WINDOW_MS) {
            fps = frames * 1000f / elapsed;
            frames = 0;
            windowStart = now;
        }
    }

    public synchronized float getFps() {
        // count stops being called when frames stop, so a stale rate is caught here instead.
        if (SystemClock.elapsedRealtime() - windowStart >= 2 * WINDOW_MS) {
            return 0f;
        }
        return fps;
    }
}
