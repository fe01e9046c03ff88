/*
 * Runs a dedicated thread that owns an offscreen EGL context, built on a pixel-buffer config with
 * a dummy pbuffer surface, and drives an IGLRenderer on it. setRenderer stores the renderer and
 * starts the thread. The thread creates the context lazily and calls onEglEnvCreate, then loops:
 * it runs queued Runnables first and otherwise calls onDrawFrame. On exit it calls onEglEnvDestroy
 * before releasing the context. All thread state is read and written under the monitor of the
 * static sGLThreadManager, shared by every provider for its wait/notifyAll hand-offs. release,
 * also called from finalize, asks the thread to exit and blocks until it has.
 */
package com.ixvivel.android.medialib.gles.glenv;

import android.os.SystemClock;

import com.ixvivel.android.medialib.gles.egl.EglBase;
import com.ixvivel.android.medialib.util.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GLEnvProvider {

    /**
     * Values for XGLThread.mRenderMode; setRenderMode accepts only the range these two bound.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;

    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * The thread holds only this weak reference, so the provider can still be collected and
     * finalized while its thread runs; once it is gone the renderer callbacks are skipped.
     */
    private final WeakReference<GLEnvProvider> mThisWeakRef =
            new WeakReference<>(this);
    private XGLThread mGLThread;
    private IGLRenderer mRenderer;

    public GLEnvProvider() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * May be called once per instance, and a second call throws. The renderer is assigned before
     * the thread starts, so the thread sees it on its first pass.
     */
    public void setRenderer(IGLRenderer renderer) {
        checkRenderThreadState();
        mRenderer = renderer;
        mGLThread = new XGLThread(mThisWeakRef);
        mGLThread.start();
    }

    /**
     * Blocks the caller until the render thread has run its clean-up and marked itself exited;
     * does nothing if setRenderer was never called.
     */
    public void release() {
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
        }
    }

    private void checkRenderThreadState() {
        if (mGLThread != null) {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }


    /**
     * Runs r on the render thread, where the EGL context lives, ahead of the next frame; before
     * setRenderer the Runnable is dropped.
     */
    public void queueEvent(Runnable r) {
        if (mGLThread != null)
            mGLThread.queueEvent(r);
    }

    private static class XGLThread extends Thread {
        private WeakReference<GLEnvProvider> mProviderWeakRef;

        /**
         * Guarded by sGLThreadManager; first in, first out, with one event taken per loop pass.
         */
        private ArrayList<Runnable> mEventQueue = new ArrayList<>();

        private EglBase mEglHelper;

        private boolean mShouldExit;

        private boolean mExited;

        private int mRenderMode;

        private boolean mRequestRender;

        private boolean mHaveEglContext;

        private boolean mHaveEglSurface;

        XGLThread(WeakReference<GLEnvProvider> providerWeakRef) {

            mProviderWeakRef = providerWeakRef;
            mEglHelper = null;
            mRequestRender = true;
            // Starts continuous, so readyToDraw is true without any requestRender call.
            mRenderMode = RENDERMODE_CONTINUOUSLY;
        }

        @Override
        public void run() {
            setName("XGLThread " + getId());
            try {
                guardedRun();
            } catch (Exception e) {
                // The thread ends here, so its cause is reported.
                e.printStackTrace();
            } finally {
                // Runs even when guardedRun throws, so callers of requestExitAndWait waiting on
                // mExited are woken.
                sGLThreadManager.threadExiting(this);
            }
        }

        /*
         * This private method should only be called inside a
         * synchronized(sGLThreadManager) block.
         */
        private void stopEglContextLocked() {
            // The renderer is told first, while the context still exists, so it can free its GL
            // objects; clearing the flag makes a second call do nothing.
            if (mHaveEglContext) {
                GLEnvProvider provider = mProviderWeakRef.get();
                if (provider != null) {
                    provider.mRenderer.onEglEnvDestroy();
                }
                mEglHelper.release();
                mEglHelper = null;
                mHaveEglContext = false;
                sGLThreadManager.releaseEglContextLocked(this);
            }
        }

        /**
         * Each outer pass either takes one queued event or, once the context exists and a draw is
         * due, one frame; the inner loop waits on the manager monitor when neither is ready.
         * Events run and frames draw outside the lock, so other threads can queue work meanwhile.
         */
        private void guardedRun() throws InterruptedException {

            mHaveEglContext = false;
            mHaveEglSurface = false;
            Runnable event = null;

            long currTime = 0;  //当前刷新时间
            long time = 0; //上一帧刷新时间
            try {
                while (true) {
                    synchronized (sGLThreadManager) {
                        while (true) {
                            // Exit is checked before events, so events still queued at exit are
                            // never run.
                            if (mShouldExit) {
                                return;
                            }

                            if (!mEventQueue.isEmpty()) {
                                event = mEventQueue.remove(0);
                                break;
                            }

                            if (readyToDraw()) {

                                // The context is made on the first pass that is ready to draw,
                                // which in continuous mode is the first pass with no queued event.
                                if (!mHaveEglContext) {

                                    try {
                                        mEglHelper = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
                                        mEglHelper.createDummyPbufferSurface();
                                        GLEnvProvider provider = mProviderWeakRef.get();
                                        if (provider != null) {
                                            provider.mRenderer.onEglEnvCreate(mEglHelper);
                                        }
                                    } catch (RuntimeException t) {
                                        // A context made before the failure is released here, as
                                        // the clean-up below releases only a finished one.
                                        if (mEglHelper != null) {
                                            mEglHelper.release();
                                            mEglHelper = null;
                                        }
                                        sGLThreadManager.releaseEglContextLocked(this);
                                        throw t;
                                    }
                                    mHaveEglContext = true;
                                    mHaveEglSurface = true;
                                    sGLThreadManager.notifyAll();
                                }
                                // mHaveEglSurface is set together with the context, so once a
                                // context exists every ready pass leaves the wait loop to draw.
                                if (mHaveEglSurface) {
                                    mRequestRender = false;
                                    sGLThreadManager.notifyAll();
                                    break;
                                }
                            }

                            sGLThreadManager.wait();
                        }
                    }
                    if (event != null) {
                        event.run();
                        event = null;
                        continue;
                    }

                    // 控制帧率
                    if (mRenderMode == RENDERMODE_CONTINUOUSLY) {
                        // Frames closer than 3 ms apart are slowed by a 5 ms sleep. Example: last
                        // frame at 1000 ms and now 1002 ms gives timeDiff 2, so the thread sleeps;
                        // at 1004 ms it would not. time starts at 0, so the first frame never
                        // sleeps, and it is taken before the sleep.
                        currTime = SystemClock.elapsedRealtime();
                        long timeDiff = currTime - time;
                        ZLog.d("timeDiff=" + timeDiff);
                        if (timeDiff < 3) { //3ms
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        time = currTime;
                    }

                    // Looked up on every frame, because the weak reference may clear between
                    // frames.
                    GLEnvProvider provider = mProviderWeakRef.get();
                    if (provider != null) {
                        provider.mRenderer.onDrawFrame();
                    }
                }
            } finally {
                /*
                 * clean-up everything...
                 */
                synchronized (sGLThreadManager) {
                    // Releases the context only if one was fully made; the catch block above
                    // handles a half-made one.
                    stopEglContextLocked();
                }
            }
        }

        /**
         * True when a render was requested or the mode is continuous.
         */
        private boolean readyToDraw() {
            return mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY;
        }

        public void setRenderMode(int renderMode) {
            if (!((RENDERMODE_WHEN_DIRTY <= renderMode) && (renderMode <= RENDERMODE_CONTINUOUSLY))) {
                throw new IllegalArgumentException("renderMode");
            }
            synchronized (sGLThreadManager) {
                mRenderMode = renderMode;
                sGLThreadManager.notifyAll();
            }
        }

        public int getRenderMode() {
            synchronized (sGLThreadManager) {
                return mRenderMode;
            }
        }

        public void requestRender() {
            synchronized (sGLThreadManager) {
                mRequestRender = true;
                sGLThreadManager.notifyAll();
            }
        }

        public void queueEvent(Runnable r) {
            if (r == null) {
                throw new IllegalArgumentException("r must not be null");
            }
            synchronized (sGLThreadManager) {
                mEventQueue.add(r);
                sGLThreadManager.notifyAll();
            }
        }

        /**
         * Sets the exit flag and waits until threadExiting marks this thread exited; wait gives up
         * the monitor, so the render thread can take it and finish.
         */
        public void requestExitAndWait() {
            synchronized (sGLThreadManager) {
                mShouldExit = true;
                sGLThreadManager.notifyAll();
                // An interrupt is kept and set again as the thread's flag once the wait, which goes
                // on until mExited is set, is over.
                boolean interrupted = false;
                while (!mExited) {
                    try {
                        sGLThreadManager.wait();
                    } catch (InterruptedException ex) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * One monitor for all render threads of all providers.
     */
    private static final GLThreadManager sGLThreadManager = new GLThreadManager();

    private static class GLThreadManager {
        private static String TAG = "GLThreadManager";

        /**
         * Called from run's finally block; marks the thread exited and wakes requestExitAndWait.
         */
        public synchronized void threadExiting(XGLThread thread) {
            thread.mExited = true;
            notifyAll();
        }

        /*
         * Wakes up the threads waiting on the manager. Requires that we are
         * already in the sGLThreadManager monitor when this is called.
         */
        public void releaseEglContextLocked(XGLThread thread) {
            notifyAll();
        }
    }
}
