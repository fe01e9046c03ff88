/*
 * Runs GLEnvProvider's own GL thread on Robolectric's EGL14 shadow. The first test checks the
 * renderer's life on that thread: creation with a real context, frames drawn without further
 * calls, queued events run on the same thread, destroy on release and the end of the thread, and
 * that a released provider refuses a new renderer. The second checks that an exception thrown from
 * onEglEnvCreate is printed to System.err.
 */
package com.ixvivel.android.medialib.gles.glenv;

import android.opengl.EGL14;

import com.ixvivel.android.medialib.gles.egl.EglBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GLEnvProviderTest {

    @Test(timeout = 20000)
    public void rendererDrawsAndRunsEventsOnItsThread() throws InterruptedException {
        // The GL thread adds to this list while the test thread reads it.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Nothing asks for a redraw, so three draws show the thread draws on its own.
        final CountDownLatch frames = new CountDownLatch(3);
        final CountDownLatch event = new CountDownLatch(1);
        final Thread[] glThread = new Thread[1];
        GLEnvProvider provider = new GLEnvProvider();
        // Queued before any renderer is set; the expected calls list has no "dropped", so this
        // event never runs.
        provider.queueEvent(() -> calls.add("dropped"));
        provider.setRenderer(new IGLRenderer() {
            public void onEglEnvCreate(EglBase eglHelper) {
                // Kept so that later events can be checked to run on the same thread.
                glThread[0] = Thread.currentThread();
                eglHelper.makeCurrent();
                // "create" is recorded only when the base context is not EGL_NO_CONTEXT.
                calls.add(eglHelper.getEglBaseContext().getEGLContext() != EGL14.EGL_NO_CONTEXT ? "create" : "none");
            }

            public void onEglEnvDestroy() {
                calls.add("destroy");
            }

            public void onDrawFrame() {
                frames.countDown();
            }
        });
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        provider.queueEvent(() -> {
            calls.add(Thread.currentThread() == glThread[0] ? "event" : "event elsewhere");
            event.countDown();
        });
        assertTrue(event.await(10, TimeUnit.SECONDS));

        // The list must hold exactly create, event and destroy in that order, so release calls
        // onEglEnvDestroy once and "dropped" never ran.
        provider.release();
        assertEquals(Arrays.asList("create", "event", "destroy"), calls);
        glThread[0].join(5000);
        assertFalse(glThread[0].isAlive());
        try {
            provider.setRenderer(null);
            fail();
        } catch (IllegalStateException expected) {
            // One renderer, one thread.
        }
    }

    @Test(timeout = 20000)
    public void failedCreateIsReported() throws InterruptedException {
        // The failure is printed on the provider's thread, so System.err is redirected to a buffer
        // and restored in finally for the tests that follow.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            GLEnvProvider provider = new GLEnvProvider();
            provider.setRenderer(new IGLRenderer() {
                public void onEglEnvCreate(EglBase eglHelper) {
                    throw new IllegalStateException("no shaders");
                }

                public void onEglEnvDestroy() {
                }

                public void onDrawFrame() {
                }
            });
            // Waits up to 10 s for the GL thread, read from the private mGLThread field, so its
            // report is written before the check.
            ReflectionHelpers.<Thread>getField(provider, "mGLThread").join(10000);
        } finally {
            System.setErr(systemErr);
        }
        // The captured output is the assert message, so a failure shows what was printed.
        assertTrue(err.toString(), err.toString().contains("IllegalStateException: no shaders"));
    }
}
