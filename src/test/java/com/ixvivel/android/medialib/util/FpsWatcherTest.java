/*
 * Tests CameraCapture's drawn frame rate and FpsWatcher's reaction to a rate that is too low. The
 * capture is built with no callback, and each test releases it and joins its thread. The first
 * test feeds 20 frames one frame duration apart and expects about 15 fps, then 0 after 2 s with no
 * frames. The second attaches two watchers while nothing is drawn: both report an irregular rate,
 * the one on a High proxy lowers it to Medium and keeps running, and the one on a Medium proxy
 * ends its thread.
 */
package com.ixvivel.android.medialib.util;

import android.os.SystemClock;
import android.util.SparseArray;

import com.ixvivel.android.medialib.R;
import com.ixvivel.android.medialib.RobolectricHost;
import com.ixvivel.android.medialib.videocapture.CameraCapture;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy.EffectLevel;
import com.ixvivel.android.medialib.videofilter.beauty.EffectWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FpsWatcherTest {

    private CameraCapture capture;

    @Before
    public void setUp() {
        RobolectricHost.addCameras();
        // Passing null as the callback is allowed; these tests only read the frame rate.
        capture = new CameraCapture(RobolectricHost.config(), null);
    }

    @After
    public void tearDown() throws InterruptedException {
        // release ends the capture thread, and awaitEnd joins it so it does not outlive the test.
        capture.release();
        RobolectricHost.awaitEnd(capture);
    }

    /**
     * The proxy has only the Original pattern with a High effect from the original_beauty_plus
     * shader; level sets the level the proxy starts at.
     */
    private static BeautyFilterProxy proxy(int level) {
        SparseArray<EffectWrapper> effects = new SparseArray<>();
        effects.put(BeautyFilterProxy.EffectPattern.Original, EffectWrapper.build(null)
                .add(EffectLevel.High, RuntimeEnvironment.getApplication().getResources(), R.raw.beauty_vertex,
                        R.raw.original_beauty_plus));
        return BeautyFilterProxy.create(level, BeautyFilterProxy.EffectPattern.Original, effects);
    }

    @Test
    public void drawFrameRateFollowsFrames() {
        capture.start();
        RobolectricHost.frames(capture, 20);
        // RobolectricHost.frames spaces frames by 1000 / 15 ms, so the rate comes to 15 within
        // 0.5.
        assertEquals(15f, capture.getDrawFrameRate(), 0.5f);

        // Advances Robolectric's clock 2 s with no frame drawn, after which the rate reads exactly
        // 0.
        SystemClock.sleep(2000);
        assertEquals(0f, capture.getDrawFrameRate(), 0f);
    }

    /**
     * Takes 20 one-second samples, as the watcher does, with nothing drawn.
     */
    @Test(timeout = 40000)
    public void slowDrawingLowersBeautyThenStopsWatcher() throws InterruptedException {
        // Each listener counts down once per report, so two counts means both watchers have
        // reported.
        final CountDownLatch reports = new CountDownLatch(2);
        final boolean[] regular = {true, true};
        BeautyFilterProxy high = proxy(EffectLevel.High);
        BeautyFilterProxy medium = proxy(EffectLevel.Medium);
        // Both watchers aim at 15 fps with a 0.8 factor; with nothing drawn the measured rate is
        // 0, far under either, so both report irregular.
        FpsWatcher lowering = FpsWatcher.build(15, 0.8f);
        FpsWatcher stopping = FpsWatcher.build(15, 0.8f);
        lowering.attach(capture, high, new FpsWatcher.OnWatcherListener() {
            public void onWatcher(boolean isRegular, float fps) {
                regular[0] = isRegular;
                reports.countDown();
            }
        });
        stopping.attach(capture, medium, new FpsWatcher.OnWatcherListener() {
            public void onWatcher(boolean isRegular, float fps) {
                regular[1] = isRegular;
                reports.countDown();
            }
        });

        // The private thread fields are read to see which watcher keeps running.
        Thread loweringThread = ReflectionHelpers.getField(lowering, "thread");
        Thread stoppingThread = ReflectionHelpers.getField(stopping, "thread");
        assertTrue(reports.await(30, TimeUnit.SECONDS));
        // The watcher on the Medium proxy ends after its report; the join waits for that.
        stoppingThread.join(5000);
        // The listener hears the report just before the proxy is lowered.
        for (int i = 0; i < 500 && high.getEffectLevel() != EffectLevel.Medium; i++) {
            Thread.sleep(10);
        }
        assertFalse(regular[0]);
        assertFalse(regular[1]);
        assertEquals(EffectLevel.Medium, high.getEffectLevel());
        assertTrue(loweringThread.isAlive());
        assertFalse(stoppingThread.isAlive());
        // The lowering watcher is still alive, so it must be stopped here; tearDown only releases
        // the capture.
        lowering.stop();
    }
}
