/*
 * Runs a camera texture pipeline on its own handler thread: frames arriving in an external OES
 * texture are rendered into a flat 2D frame buffer, passed through an editable filter group or a
 * cover image into a second frame buffer, then drawn to an optional preview surface and handed to
 * a capture callback. The outer class only posts messages to CameraHandlerImpl, which owns all EGL
 * contexts, GL objects and draw state and touches them only on its thread. Initialisation is
 * posted by the constructor, output buffers exist only after updateVideoSize, and the draw loop
 * runs between startCapture and stopCapture. The one piece of cross-thread state is the filter
 * lock, which callers may hold through acquireVideoFilter while the draw thread waits at most a
 * few milliseconds for it.
 */
package com.ixvivel.android.medialib.videocapture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.ixvivel.android.medialib.gles.egl.EglBase;
import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.gles.utils.MatrixUtils;
import com.ixvivel.android.medialib.util.FrameRateMeter;
import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videocapture.config.CameraConfig;
import com.ixvivel.android.medialib.videocapture.config.StreamConfigManager;
import com.ixvivel.android.medialib.videocapture.gl.GLHelper;
import com.ixvivel.android.medialib.videocapture.gl.OffScreenGLWrapper;
import com.ixvivel.android.medialib.videocapture.gl.ScreenGLWrapper;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;
import com.ixvivel.android.medialib.videofilter.CoverFilter;
import com.ixvivel.android.medialib.videofilter.EditableVideoGroupFilter;
import com.ixvivel.android.medialib.videofilter.FilterEditable;
import com.ixvivel.android.medialib.videofilter.HardVideoGroupFilter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This delegate holds a private thread in which texture updates and off-screen drawing related work are conducted.
 *
 */
public class CameraTextureDelegate implements FilterEditable {


    /**
     * Message codes handled by CameraHandlerImpl.handleMessage; they only need to be distinct from
     * each other within this handler.
     */
    private static final int MSG_WHAT_INIT = 100;

    private static final int MSG_WHAT_RELEASE = 102;

    private static final int MSG_WHAT_START_CAPTURE = 103;
    private static final int MSG_WHAT_STOP_CAPTURE = 104;

    private static final int MSG_WHAT_START_PREVIEW = 105;
    private static final int MSG_WHAT_STOP_PREVIEW = 106;

    private static final int MSG_WHAT_UPDATE_PREVIEW_SIZE = 107;
    private static final int MSG_WHAT_SWITCH_CAMERA = 108;


    private static final int MSG_WHAT_FRAME_AVAILABLE = 110;
    private static final int MSG_WHAT_DRAW_FRAME = 111;

    private static final int MSG_WHAT_UPDATE_VIDEO_SIZE = 112;


    private static final int MSG_WHAT_ADD_FILTER = 113;
    private static final int MSG_WHAT_UPDATE_ORIENTATION = 114;
    private static final int MSG_WHAT_REMOVE_FILTER = 115;

    private static final int MSG_WHAT_SHOW_IMAGE = 116;

    private static final int MSG_WHAT_START_PREVIEW2 = 117;

    /**
     * Bound to the private HandlerThread's looper, so every message below is processed in order on
     * that thread.
     */
    private final CameraHandlerImpl mHandler;

    /**
     * Now always not-null.
     */
    private Lock lockVideoFilter = null;
    /**
     * Filter handed in through setVideoFilter; drawFrameBuffer later moves it into the editable
     * group and clears this field, all under lockVideoFilter.
     */
    private BaseHardVideoFilter videoFilter;
    /**
     * Frame interval in milliseconds, by integer division; for example a frame rate of 30 gives
     * 33.
     */
    private long oneFrameDuration;

    /**
     * Filled on the handler thread at the end of initialisation; reads before that return 0.
     */
    private final int[] maxTextureSize = new int[1];

    /**
     * Receives results from the handler thread; every method here is invoked on that thread, not
     * on the caller's.
     */
    public interface ICaptureCallback {

        /**
         * Error codes passed to onError; ERROR_INIT covers both EGL creation and shader program
         * setup failures.
         */
        public final static int ERROR_INIT = 10;
        public final static int ERROR_GEN_OFFSURFACE = 11;
        public final static int ERROR_PREVIEW_SURFACETEXTURE = 12;

        /**
         * Called once during initialisation with the SurfaceTexture bound to the OES texture;
         * whatever produces frames must write into this texture for anything to be drawn.
         */
        public void onSurfaceTexture(SurfaceTexture surfaceTexture);

        /**
         * Called after each drawn frame with the output size and frameBufferTexture, which lives
         * in the off-screen context passed alongside, so a consumer must share that context to
         * sample the texture.
         */
        public void onFrameAvailable(int textureWidth, int textureHeight, int texture, EGLContext eglContext);

        public void onError(int errCode, String errMessage);
    }


    /**
     * Starts the worker thread and queues initialisation immediately, so EGL setup happens
     * asynchronously after construction returns. A frame rate of zero throws ArithmeticException
     * in both frame-interval divisions.
     */
    public CameraTextureDelegate(int frameRate, int cameraIndex, ICaptureCallback captureCallback) {

        HandlerThread ht = new HandlerThread("CameraHandler");
        ht.start();

        mHandler = new CameraHandlerImpl(ht.getLooper(), frameRate, cameraIndex, captureCallback);
        lockVideoFilter = new ReentrantLock(false);
        oneFrameDuration = 1000L / frameRate;
        initHandler();
    }

    /**
     * Removing first keeps at most one pending initialisation in the queue.
     */
    private void initHandler() {
        mHandler.removeMessages(MSG_WHAT_INIT);
        mHandler.sendEmptyMessage(MSG_WHAT_INIT);
    }

    /**
     * Exposes the worker handler so callers can post to the same thread that owns the GL state.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Both messages go to the same queue, so the capture flag is set before the first draw message
     * runs. Pending draw messages are removed first so a repeated start does not run two
     * interleaved draw loops; the first draw is scheduled one frame interval ahead.
     */
    public void startCapture() {
        mHandler.removeMessages(MSG_WHAT_START_CAPTURE);
        mHandler.sendEmptyMessage(MSG_WHAT_START_CAPTURE);

        mHandler.removeMessages(MSG_WHAT_DRAW_FRAME);
        mHandler.sendDrawFrameMsg(oneFrameDuration);
    }

    /**
     * Only clears the flag; the next draw message sees it and stops rescheduling, which ends the
     * loop.
     */
    public void stopCapture() {
        mHandler.removeMessages(MSG_WHAT_STOP_CAPTURE);
        mHandler.sendEmptyMessage(MSG_WHAT_STOP_CAPTURE);
    }

    /**
     * Preview onto a Surface; screen size and auto-adapt are not set here, and drawScreen skips
     * drawing while the screen width is below 2, so updatePreviewSize must follow.
     */
    public void startPreview(Surface surface) {
        Message msg = mHandler.obtainMessage(MSG_WHAT_START_PREVIEW, surface);
        mHandler.removeMessages(MSG_WHAT_START_PREVIEW);
        mHandler.sendMessage(msg);
    }

    /**
     * Preview onto a SurfaceTexture with its visible size; this variant switches on auto-adapt so
     * the output is center-cropped to the given size. Only the latest pending request survives.
     */
    public void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        Message msg = mHandler.obtainMessage(MSG_WHAT_START_PREVIEW2, visualWidth, visualHeight, surfaceTexture);
        mHandler.removeMessages(MSG_WHAT_START_PREVIEW2);
        mHandler.sendMessage(msg);
    }

    /**
     * Once release has run, requests are dropped instead of being queued on a quitting looper.
     */
    public void stopPreview() {
        if (!mHandler.isAlive()) {
            return;
        }

        mHandler.removeMessages(MSG_WHAT_STOP_PREVIEW);
        mHandler.sendEmptyMessage(MSG_WHAT_STOP_PREVIEW);
    }

    /**
     * The boolean travels boxed in obj because arg1 and arg2 carry the size; only the newest
     * pending update is kept.
     */
    public void updatePreviewSize(int width, int height, boolean isAutoAdapt) {
        if (!mHandler.isAlive()) {
            return;
        }

        Message msg = mHandler.obtainMessage(MSG_WHAT_UPDATE_PREVIEW_SIZE, width, height, Boolean.valueOf(isAutoAdapt));
        mHandler.removeMessages(MSG_WHAT_UPDATE_PREVIEW_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Not coalesced, so several quick switches are all applied in order and the last one wins.
     */
    public void switchCamera(int cameraIndex) {
        if (!mHandler.isAlive()) {
            return;
        }

        Message msg = mHandler.obtainMessage(MSG_WHAT_SWITCH_CAMERA, cameraIndex, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * Sets the size of both off-screen frame buffers and of the filter group; nothing is drawn
     * until this has been handled, because every draw step requires the frame buffers to exist.
     */
    public void updateVideoSize(int outputVideoWidth, int outputVideoHeight) {
        if (!mHandler.isAlive()) {
            return;
        }

        Message msg = mHandler.obtainMessage(MSG_WHAT_UPDATE_VIDEO_SIZE, outputVideoWidth, outputVideoHeight);
        mHandler.removeMessages(MSG_WHAT_UPDATE_VIDEO_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Posts the release at the front of the queue; work already queued behind it is never run once
     * the looper quits.
     */
    public void release() {
        if (!mHandler.isAlive()) {
            return;
        }

        mHandler.release();
    }

    /**
     * Notice that acquireVideoFilter and  {@link #releaseVideoFilter} must be paired.
     *
     * @return Maybe null.
     */
    public BaseHardVideoFilter acquireVideoFilter() {
        // Blocks until the lock is free and keeps it held after returning; the same thread must
        // call releaseVideoFilter. While held, the draw thread falls back to drawing unfiltered
        // frames after its short wait, and queued add or remove filter messages block the handler
        // thread.
        lockVideoFilter.lock();
        return videoFilter;
    }

    public void releaseVideoFilter() {
        // Must run on the thread that called acquireVideoFilter, since a ReentrantLock can only be
        // unlocked by its owner.
        lockVideoFilter.unlock();
    }

    /**
     * Use {@link #addFilter(BaseHardVideoFilter)}
     */
    @Deprecated
    public void setVideoFilter(BaseHardVideoFilter baseHardVideoFilter) {
        // The filter is only adopted on the next drawn frame, and only when it is a
        // HardVideoGroupFilter; any other type stays in the field unused by drawing.
        lockVideoFilter.lock();
        this.videoFilter = baseHardVideoFilter;
        lockVideoFilter.unlock();
    }

    @Override
    public float getDrawFrameRate() {
        if (null == mHandler) {
            return 0f;
        }

        // Frames actually drawn per second by the draw loop, as counted after each completed
        // frame.
        return mHandler.drawFrameRateMeter.getFps();
    }

    @Override
    public int getMaxTextureSize() {
        return maxTextureSize[0];
    }

    @Override
    public int[] getPreviewFpsRange() {
        // Always reports an empty range.
        return new int[]{0, 0};
    }

    @Override
    public void addFilter(BaseHardVideoFilter baseHardVideoFilter) {
        if (null == baseHardVideoFilter) {
            return;
        }

        if (!mHandler.isAlive()) {
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ADD_FILTER, baseHardVideoFilter));
    }

    @Override
    public void removeFilter(BaseHardVideoFilter baseHardVideoFilter) {
        if (null == baseHardVideoFilter) {
            return;
        }

        if (!mHandler.isAlive()) {
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_REMOVE_FILTER, baseHardVideoFilter));
    }

    /**
     * A null bitmap still posts a message, which removes any current cover and returns to camera
     * frames. The bitmap is checked for recycling only when handled.
     */
    public void showImage(Bitmap bitmap) {
        if (!mHandler.isAlive()) {
            return;
        }

        Message msg = mHandler.obtainMessage(MSG_WHAT_SHOW_IMAGE, bitmap);
        mHandler.sendMessage(msg);
    }


    /**
     * No liveness check here; the rotation is boxed into obj and only the latest pending update is
     * applied.
     */
    public void updateOrientation(int orientation) {
        mHandler.removeMessages(MSG_WHAT_UPDATE_ORIENTATION);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_UPDATE_ORIENTATION, orientation));
    }

    /**
     * Debug logging helper with a fixed tag.
     */
    private void log(String msg) {
        ZLog.d("CamreaTextureDelegate", msg);
    }

    /**
     * Owns every GL resource and runs the frame pipeline: a frame-available callback latches the
     * OES texture and renders it into the sample buffer, and each timed draw message renders the
     * sample texture, cover or filters into frameBuffer, then the screen and the callback. Fields
     * here are read and written on the handler thread, except the camera vertex buffers and the
     * update flag, which have their own locks.
     */
    private class CameraHandlerImpl extends Handler {

        /**
         * Allow the video filter to lock in 3 milliseconds.
         */
        public static final int FILTER_LOCK_TOLERATION = 3;

        /**
         * OES surface texture id for grabbing images from camera.
         */
        private int oesTextureId = 0;

        /**
         * FrameBuffer id for generating a flat 2D texture from OES frame changes.
         */
        private int sample2DFrameBuffer;
        /**
         * Color texture of sample2DFrameBuffer, holding the oriented, unfiltered camera frame at
         * the output size.
         */
        private int sample2DFrameBufferTexture;

        /**
         * Final render target; its texture frameBufferTexture is what the screen pass samples and
         * what the callback receives, and frameBufferDepth is its depth attachment.
         */
        private int frameBuffer;
        private int frameBufferTexture;
        private int frameBufferDepth;


        /**
         * Full quad for the 2D passes; the camera shape buffer is a separate copy so orientation
         * changes only affect the OES pass.
         */
        private FloatBuffer shapeVerticesBuffer;
        private FloatBuffer cameraShapeVerticesBuffer;

        private FloatBuffer mediaCodecTextureVerticesBuffer;
        /**
         * Texture coordinates used only by the screen pass.
         */
        private FloatBuffer screenTextureVerticesBuffer;

        /**
         * Current camera index.
         */
        private int currCamera;

        /**
         * Guards swaps of the camera vertex buffers and direction flag against reads during
         * drawing; updateCameraIndex also runs from the constructor on the caller's thread.
         */
        private final Object syncCameraTextureVerticesBuffer = new Object();
        /**
         * Based on the camera index, texture coordinates used for sampling the OES texture.
         */
        private FloatBuffer camera2dTextureVerticesBuffer;
        /**
         * Texture coordinates used for sampling the flat 2D camera texture.
         */
        private FloatBuffer cameraTextureVerticesBuffer;

        /**
         * Indices for glDrawElements; its limit is used as the index count in doGLDraw.
         */
        private ShortBuffer drawIndecesBuffer;

        /**
         * Bound to oesTextureId; null before initialisation and after release.
         */
        private SurfaceTexture mSurfaceTexture; //cameraTexture

        /**
         * Off-screen EGL state and camera programs; its EGL context is shared by the screen
         * context so both can use the same textures.
         */
        private OffScreenGLWrapper mOffScreenGLWrapper;
        private ScreenGLWrapper mScreenGLWrapper;
        /**
         * Filter group that receives filters added at run time; its draw calls render from the
         * sample texture into frameBuffer.
         */
        private final EditableVideoGroupFilter editableFilter =
                new EditableVideoGroupFilter(new HardVideoGroupFilter(),
                        StreamConfigManager.getInstance().getVideoConfig().getOpenGLVersion());

        /**
         * drawFrameRateMeter counts completed draws, cameraFrameRateMeter counts successful
         * texture updates.
         */
        private FrameRateMeter drawFrameRateMeter;
        private FrameRateMeter cameraFrameRateMeter;

        /**
         * Current direction of the camera.
         */
        private int directionFlag;

        /**
         * The preview target, kept while screen EGL is set up and cleared by releaseScreenGL.
         */
        private Surface screenSurface;
        private SurfaceTexture screenSurfaceTexture;

        /**
         * True from construction until releaseInner runs; the public methods check it to drop
         * requests after release.
         */
        private boolean isAlive;
        /**
         * Whether there's a new frame arrived since last draw task was finished.
         */
        private boolean hasNewFrame = false;
        //update surface flag
        private boolean updateSurface = false;
        //frame update lock
        private final Object mFrameUpdateLock = new Object();
        //frame buffers created
        private boolean hasCreateFrameBuffers = false;
        //camera start capture
        private boolean isCapturing = false;

        /**
         * Interval in milliseconds used to schedule draw messages.
         */
        private long oneFrameDuration;

        /**
         * Zero until an UPDATE_VIDEO_SIZE message arrives; used as viewport and frame buffer size
         * for every off-screen pass.
         */
        private int outputVideoWidth;
        private int outputVideoHeight;

        /**
         * Preview viewport size; drawScreen draws nothing while the width is below 2.
         */
        private int screenWidth;
        private int screenHeight = 0;
        private boolean isAutoAdapt;

        /**
         * May be null; every use is guarded.
         */
        private ICaptureCallback captureCallback;
        /**
         * When set, its image replaces camera frames in frameBuffer until it is released.
         */
        private CoverFilter coverFilter;

        /**
         * Identity until auto-adapt computes a center-crop mapping; passed as uMVPMatrix to the
         * screen program.
         */
        private float[] mScreenMVPMatrix = new float[16];


        public CameraHandlerImpl(Looper looper, int frameRate, int cameraIndex, ICaptureCallback captureCallback) {

            super(looper);
            // Marked alive before any message is handled, so the outer class can queue work right
            // away.
            isAlive = true;
            isAutoAdapt = false;
            this.oneFrameDuration = 1000 / frameRate;
            currCamera = cameraIndex;
            this.captureCallback = captureCallback;

            drawFrameRateMeter = new FrameRateMeter();
            cameraFrameRateMeter = new FrameRateMeter();
            // Vertex buffers are built here on the constructing thread, since they need no GL
            // context.
            initBuffer();
            // Preview draws unscaled until updateScreenAutoAdaptMatrix has all four sizes.
            Matrix.setIdentityM(mScreenMVPMatrix, 0);
        }

        private void initBuffer() {
            shapeVerticesBuffer = GLHelper.getShapeVerticesBuffer();

            // A separate buffer from the one above, so updateOrientation can replace it without
            // changing the quad used by the 2D passes.
            cameraShapeVerticesBuffer = GLHelper.getShapeVerticesBuffer();
            screenTextureVerticesBuffer = GLHelper.getScreenTextureVerticesBuffer();
            updateCameraIndex(currCamera);

            drawIndecesBuffer = GLHelper.getDrawIndecesBuffer();
            cameraTextureVerticesBuffer = GLHelper.getCameraTextureVerticesBuffer();

        }

        /**
         * Chooses the direction mode from the video config, front or back, and rebuilds the OES
         * texture coordinates from that mode and the configured crop ratio. Any index other than
         * the front-facing constant is treated as a back camera.
         */
        public void updateCameraIndex(int cameraIndex) {
            synchronized (syncCameraTextureVerticesBuffer) {
                currCamera = cameraIndex;
                boolean isFront = false;
                if (cameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    isFront = true;
                    // The front direction mode has its horizontal flip bit toggled; for example,
                    // mode 0 becomes 1 and mode 1 becomes 0.
                    directionFlag = StreamConfigManager.getInstance().getVideoConfig().getFrontCameraDirectionMode()
                            ^ CameraConfig.DirectionMode.FLAG_DIRECTION_FLIP_HORIZONTAL;
                } else {
                    isFront = false;
                    directionFlag = StreamConfigManager.getInstance().getVideoConfig().getBackCameraDirectionMode();
                }
                // Replaced under the lock so drawSample2DFrameBuffer never sees a buffer from one
                // camera paired with another camera's direction.
                camera2dTextureVerticesBuffer = GLHelper.getCamera2DTextureVerticesBuffer(directionFlag, StreamConfigManager.getInstance().getVideoConfig().getCropRatio());
            }
        }

        /**
         * Read by the outer class from other threads before it posts messages.
         */
        public boolean isAlive() {
            return isAlive;
        }


        /**
         * Runs from the SurfaceTexture callback. Pending frame messages are removed and one is put
         * at the front of the queue, so several arrivals collapse into a single texture update
         * that runs ahead of queued draws.
         */
        private void updateOESSurfaceTextureTexImage() {
            if (!isAlive()) {
                return;
            }

            synchronized (mFrameUpdateLock) {
                this.removeMessages(MSG_WHAT_FRAME_AVAILABLE);
                Message msg = this.obtainMessage(MSG_WHAT_FRAME_AVAILABLE);
                this.sendMessageAtFrontOfQueue(msg);
            }
        }

        /**
         * The message object carries the target time, so drawFrameInner can schedule from when the
         * frame was due rather than from when it ran. With a 40 ms interval and a delay of 35 at
         * uptime 1005, the object is 1040; with a non-positive delay the message is sent at once
         * with now plus one interval.
         */
        public void sendDrawFrameMsg(long delay) {
            if (!isAlive()) {
                return;
            }

            Message msg;
            if (delay > 0) {
                msg = this.obtainMessage(MSG_WHAT_DRAW_FRAME, SystemClock.uptimeMillis() + delay);
                this.sendMessageDelayed(msg, delay);
            } else {
                msg = this.obtainMessage(MSG_WHAT_DRAW_FRAME, SystemClock.uptimeMillis() + oneFrameDuration);
                this.sendMessage(msg);
            }
        }

        /**
         * Front of the queue, so release runs before pending draws; a duplicate pending release is
         * removed first.
         */
        public void release() {

            if (!isAlive()) {
                return;
            }

            this.removeMessages(MSG_WHAT_RELEASE);
            Message msg = this.obtainMessage(MSG_WHAT_RELEASE);
            this.sendMessageAtFrontOfQueue(msg);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Each case runs on the handler thread, so GL calls in them use whichever context
                // was last made current on it.
                case MSG_WHAT_RELEASE:
                    releaseInner();
                    break;
                case MSG_WHAT_FRAME_AVAILABLE: {
                    updateOESSurfaceTextureTexImageInner();
                    break;
                }
                case MSG_WHAT_DRAW_FRAME:
                    drawFrameInner((long) msg.obj);
                    break;
                case MSG_WHAT_START_CAPTURE:
                    isCapturing = true;
                    break;
                case MSG_WHAT_STOP_CAPTURE:
                    isCapturing = false;
                    break;
                case MSG_WHAT_UPDATE_VIDEO_SIZE:
                    outputVideoWidth = msg.arg1;
                    outputVideoHeight = msg.arg2;
                    // Order matters: the frame buffers are created at the new size, the filter
                    // group is initialised to match, then the preview matrix is recomputed for the
                    // new aspect ratio.
                    createFrameBuffers();
                    editableFilter.onInit(outputVideoWidth, outputVideoHeight);
                    updateScreenAutoAdaptMatrix();
                    break;
                case MSG_WHAT_INIT:
                    initInner();
                    break;
                case MSG_WHAT_START_PREVIEW:
                    initScreenGL((Surface) msg.obj);
                    break;
                case MSG_WHAT_STOP_PREVIEW:
                    releaseScreenGL();
                    break;
                case MSG_WHAT_START_PREVIEW2:
                    screenWidth = msg.arg1;
                    screenHeight = msg.arg2;
                    // This path always enables auto-adapt before the screen context exists; the
                    // matrix is only computed once output and screen sizes are all positive.
                    isAutoAdapt = true;
                    initScreenGL((SurfaceTexture) msg.obj);
                    updateScreenAutoAdaptMatrix();
                    break;
                case MSG_WHAT_UPDATE_PREVIEW_SIZE:
                    screenWidth = msg.arg1;
                    screenHeight = msg.arg2;
                    // Unboxes the flag posted by updatePreviewSize.
                    isAutoAdapt = (boolean) msg.obj;
                    updateScreenAutoAdaptMatrix();
                    break;
                case MSG_WHAT_SWITCH_CAMERA:
                    updateCameraIndex(msg.arg1);
                    break;
                case MSG_WHAT_ADD_FILTER:
                    // The off-screen context is made current first so any GL work the filter does
                    // while being added runs against it; the lock keeps the change from
                    // overlapping a caller holding acquireVideoFilter.
                    if (null != msg.obj && null != editableFilter && null != mOffScreenGLWrapper && null != mOffScreenGLWrapper.mEglBase) {
                        BaseHardVideoFilter baseHardVideoFilter = (BaseHardVideoFilter) msg.obj;
                        mOffScreenGLWrapper.mEglBase.makeCurrent();
                        lockVideoFilter.lock();
                        editableFilter.addFilter(baseHardVideoFilter);
                        lockVideoFilter.unlock();
                    }
                    break;
                case MSG_WHAT_REMOVE_FILTER:
                    if (null != msg.obj && null != editableFilter && null != mOffScreenGLWrapper && null != mOffScreenGLWrapper.mEglBase) {
                        BaseHardVideoFilter baseHardVideoFilter = (BaseHardVideoFilter) msg.obj;
                        mOffScreenGLWrapper.mEglBase.makeCurrent();
                        lockVideoFilter.lock();
                        editableFilter.removeFilter(baseHardVideoFilter);
                        lockVideoFilter.unlock();
                    }
                    break;
                case MSG_WHAT_UPDATE_ORIENTATION:
                    // The rotation arrives boxed as an Integer.
                    updateOrientation((int) msg.obj);
                    break;
                case MSG_WHAT_SHOW_IMAGE:
                    showImage((Bitmap) msg.obj);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the rotated quad outside the lock and only swaps the reference under it, keeping
         * the time the draw pass waits short.
         */
        private void updateOrientation(int orientation) {
            FloatBuffer tempCameraShapeVerticesBuffer;
            // ROTATION_90 selects 270 degree vertices and ROTATION_270 selects 90 degree vertices.
            // Any other value, ROTATION_0 included, falls back to the default square.
            switch (orientation) {
                case Surface.ROTATION_90:
                    tempCameraShapeVerticesBuffer = GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices270);
                    break;
                case Surface.ROTATION_180:
                    tempCameraShapeVerticesBuffer = GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices180);
                    break;
                case Surface.ROTATION_270:
                    tempCameraShapeVerticesBuffer = GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices90);
                    break;
                default:
                    tempCameraShapeVerticesBuffer = GLHelper.getShapeVerticesBuffer();
                    break;
            }
            synchronized (syncCameraTextureVerticesBuffer) {
                cameraShapeVerticesBuffer = tempCameraShapeVerticesBuffer;
            }
        }

        /**
         * Skipped unless auto-adapt is on and all four sizes are positive; otherwise the previous
         * matrix stays in use. The matrix is reset to identity before the center-crop mapping from
         * output size to screen size is written into it.
         */
        private void updateScreenAutoAdaptMatrix() {
            if (isAutoAdapt && screenWidth > 0 && screenHeight > 0 && outputVideoWidth > 0 && outputVideoHeight > 0) {
                ZLog.e("updateScreenAutoAdaptMatrix");
                Matrix.setIdentityM(mScreenMVPMatrix, 0);
                MatrixUtils.getMatrix(mScreenMVPMatrix, MatrixUtils.TYPE_CENTERCROP, outputVideoWidth, outputVideoHeight, screenWidth, screenHeight);
            }
        }

        /**
         * Any previous cover is destroyed first, so passing null or a recycled bitmap simply
         * returns the pipeline to camera frames. The new cover is built with the off-screen
         * context current so its GL objects live there; creation failures are only printed,
         * leaving no cover.
         */
        private void showImage(Bitmap bitmap) {
            releaseCover();
            if (null == bitmap || bitmap.isRecycled()) {
                return;
            }

            if (mOffScreenGLWrapper == null || mOffScreenGLWrapper.mEglBase == null) {
                return;
            }

            ZLog.i("releaseCover");
            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
                coverFilter = CoverFilter.create(bitmap, MatrixUtils.TYPE_CENTERCROP);
                // The cover is initialised at the output size, the size of the frame buffer it is
                // drawn into.
                coverFilter.onInit(outputVideoWidth, outputVideoHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Needs the off-screen context to destroy the cover's GL objects, so it does nothing once
         * that context is gone; releaseInner therefore calls it before releaseOffScreenGL.
         */
        private void releaseCover() {
            if (mOffScreenGLWrapper == null || mOffScreenGLWrapper.mEglBase == null) {
                return;
            }
            ZLog.i("releaseCover");
            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
                if (null != coverFilter) {
                    coverFilter.onDestroy();
                    coverFilter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds to the pending filter held in the outer field; does nothing when that field is
         * null, and throws ClassCastException if the pending filter is not a HardVideoGroupFilter.
         */
        public void addFilter(BaseHardVideoFilter videoFilter) {
            if (null == videoFilter || null == CameraTextureDelegate.this.videoFilter) {
                return;
            }
            lockVideoFilter.lock();
            ((HardVideoGroupFilter) CameraTextureDelegate.this.videoFilter).addFilter(videoFilter);
            lockVideoFilter.unlock();
        }

        /**
         * Steps run in order: off-screen EGL, then the OES texture that needs that context, then
         * the camera programs. A failed EGL or texture step reports an error and stops; a program
         * failure reports an error but still records the maximum texture size.
         */
        private void initInner() {
            if (!initOffScreenEGL()) {
                if (captureCallback != null) {
                    captureCallback.onError(ICaptureCallback.ERROR_INIT, "Fail to init off screen egl!");
                }
                return;
            }

            if (!genOESSurfaceTexture()) {
                if (captureCallback != null) {
                    captureCallback.onError(ICaptureCallback.ERROR_GEN_OFFSURFACE, "Fail to create off screen surface!");
                }
                return;
            }

            try {
                initOffScreenGL();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (captureCallback != null) {
                    captureCallback.onError(ICaptureCallback.ERROR_INIT, "Fail to init off screen program!");
                }
            }

            maxTextureSize[0] = GlUtil.getMaxTextureSize()[0];
        }

        /**
         * Release ailve mark and related off-screen environment.
         */
        private void releaseInner() {
            // Marks the handler dead first so outer calls stop posting. Filters are destroyed
            // under the filter lock, the cover before the off-screen context it depends on, then
            // off-screen and screen resources, and finally the looper quits.
            ZLog.i("releaseInner");
            isAlive = false;
            lockVideoFilter.lock();
            if (editableFilter != null) {
                editableFilter.onDestroy();
            }
            lockVideoFilter.unlock();

            releaseCover();
            releaseOffScreenGL();
            releaseScreenGL();
            // The thread ends once what is already due has run; later posts are dropped.
            getLooper().quitSafely();
        }

        /**
         * Creates a stand-alone context with a pixel-buffer config and a dummy pbuffer surface, so
         * makeCurrent works without any window. On failure a release is queued at the front and
         * false is returned.
         */
        private boolean initOffScreenEGL() {
            mOffScreenGLWrapper = new OffScreenGLWrapper();
            try {
                mOffScreenGLWrapper.mEglBase = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
                mOffScreenGLWrapper.mEglBase.createDummyPbufferSurface();
                mOffScreenGLWrapper.mEglBase.makeCurrent();
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return false;
            }
            return true;
        }


        /**
         * Creates the external OES texture in the off-screen context and wraps it in a
         * SurfaceTexture. Texture creation failure queues a release and returns false.
         */
        private boolean genOESSurfaceTexture() {
            if (mOffScreenGLWrapper == null || mOffScreenGLWrapper.mEglBase == null) {
                return false;
            }

            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
                oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return false;
            }

            mSurfaceTexture = new SurfaceTexture(oesTextureId);
            // The callback may arrive off the handler thread, so the flag is set under
            // mFrameUpdateLock and the latch is done by a message to the handler thread.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (mFrameUpdateLock) {
                        updateSurface = true;
                    }

                    updateOESSurfaceTextureTexImage();
                }
            });

            // The consumer gets the texture before the flag is reset below.
            if (captureCallback != null) {
                captureCallback.onSurfaceTexture(mSurfaceTexture);
            }

            // Clears any flag raised while the callback above ran, so the first latch waits for a
            // frame signalled afterwards.
            synchronized (mFrameUpdateLock) {
                updateSurface = false;
            }

            return true;
        }

        /**
         * The listener is detached before release so no further frame messages are posted; the
         * texture id is only deleted when it was created and the off-screen context is still
         * available.
         */
        private void releaseOESSurface() {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.setOnFrameAvailableListener(null);
                mSurfaceTexture.release();
            }

            if (mOffScreenGLWrapper != null && mOffScreenGLWrapper.mEglBase != null && oesTextureId > 0) {
                try {
                    mOffScreenGLWrapper.mEglBase.makeCurrent();
                    GlUtil.deleteTexture(oesTextureId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mSurfaceTexture = null;
            oesTextureId = 0;
        }


        /**
         * Create shaders and programs for camera-related off-screen GL tasks.
         */
        private void initOffScreenGL() {
            if (mOffScreenGLWrapper == null) {
                return;
            }

            // Two programs are built: camProgram copies a 2D texture into frameBuffer, and
            // cam2dProgram samples the OES texture with the SurfaceTexture's transform matrix. The
            // uniform and attribute names must match those in the shaders GLHelper creates.
            mOffScreenGLWrapper.camProgram = GLHelper.createCameraProgram();
            GLES20.glUseProgram(mOffScreenGLWrapper.camProgram);
            mOffScreenGLWrapper.camTextureLoc = GLES20.glGetUniformLocation(mOffScreenGLWrapper.camProgram, "uTexture"); //跟shader中uniform对应
            mOffScreenGLWrapper.camPostionLoc = GLES20.glGetAttribLocation(mOffScreenGLWrapper.camProgram, "aPosition"); //跟shader中的attribute对应
            mOffScreenGLWrapper.camTextureCoordLoc = GLES20.glGetAttribLocation(mOffScreenGLWrapper.camProgram, "aTextureCoord");


            //Generate 2D camera texture.
            mOffScreenGLWrapper.cam2dProgram = GLHelper.createCamera2DProgram();
            GLES20.glUseProgram(mOffScreenGLWrapper.cam2dProgram);
            mOffScreenGLWrapper.cam2dTextureLoc = GLES20.glGetUniformLocation(mOffScreenGLWrapper.cam2dProgram, "uTexture"); //跟shader中uniform对应
            mOffScreenGLWrapper.cam2dPostionLoc = GLES20.glGetAttribLocation(mOffScreenGLWrapper.cam2dProgram, "aPosition"); //跟shader中的attribute对应
            mOffScreenGLWrapper.cam2dTextureCoordLoc = GLES20.glGetAttribLocation(mOffScreenGLWrapper.cam2dProgram, "aTextureCoord");
            mOffScreenGLWrapper.cam2dTextureMatrix = GLES20.glGetUniformLocation(mOffScreenGLWrapper.cam2dProgram, "uTextureMatrix");
        }

        /**
         * Programs, frame buffers and the OES texture are deleted while the off-screen context
         * still exists, and only then is the EGL context released. When the EGL context is already
         * null the wrapper is kept as is.
         */
        private void releaseOffScreenGL() {
            if (mOffScreenGLWrapper == null) {
                return;
            }

            if (null != mOffScreenGLWrapper.mEglBase) {
                try {
                    mOffScreenGLWrapper.mEglBase.makeCurrent();
                    GLES20.glDeleteProgram(mOffScreenGLWrapper.camProgram);
                    GLES20.glDeleteProgram(mOffScreenGLWrapper.cam2dProgram);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                deleteFrameBuffers();
                releaseOESSurface();
                try {
                    mOffScreenGLWrapper.mEglBase.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mOffScreenGLWrapper.mEglBase = null;
                mOffScreenGLWrapper = null;
            }
        }

        /**
         * Ignored while a screen context exists; stopPreview must run before a new surface can be
         * attached.
         */
        private void initScreenGL(Surface surface) {
            if (mScreenGLWrapper == null) {
                screenSurface = surface;
                initScreenGLInner(surface);
            }
        }

        private void initScreenGL(SurfaceTexture surfaceTexture) {
            if (mScreenGLWrapper == null) {
                screenSurfaceTexture = surfaceTexture;
                initScreenGLInner(screenSurfaceTexture);
            }
        }

        private void initScreenGLInner(Object surface) {

            // Needs the off-screen context, because the screen context is created sharing it so
            // frameBufferTexture can be sampled there.
            if (mScreenGLWrapper != null || mOffScreenGLWrapper == null || mOffScreenGLWrapper.mEglBase == null) {
                return;
            }

            mScreenGLWrapper = new ScreenGLWrapper();
            try {
                mScreenGLWrapper.mEglBase = EglBase.create(mOffScreenGLWrapper.mEglBase.getEglBaseContext());
                if (surface instanceof Surface) {
                    mScreenGLWrapper.mEglBase.createSurface((Surface) surface);
                } else if (surface instanceof SurfaceTexture) {
                    mScreenGLWrapper.mEglBase.createSurface((SurfaceTexture) surface);
                }

                mScreenGLWrapper.mEglBase.makeCurrent();
            } catch (Exception e) {
                // A partly built screen context is torn down before reporting, leaving
                // mScreenGLWrapper null so a later start can retry.
                e.printStackTrace();
                releaseScreenGL();
                if (captureCallback != null) {
                    captureCallback.onError(ICaptureCallback.ERROR_PREVIEW_SURFACETEXTURE,
                            "Fail to create egl env,err=" + e.getMessage());
                }
                return;
            }

            // The screen program is built with the screen context current, so it belongs to that
            // context and is deleted in releaseScreenGL.
            mScreenGLWrapper.drawProgram = GLHelper.createScreenMatrixProgram();
            GLES20.glUseProgram(mScreenGLWrapper.drawProgram);
            mScreenGLWrapper.drawTextureLoc = GLES20.glGetUniformLocation(mScreenGLWrapper.drawProgram, "uTexture"); //跟shader中uniform对应
            mScreenGLWrapper.mvpMatrix = GLES20.glGetUniformLocation(mScreenGLWrapper.drawProgram, "uMVPMatrix"); //跟shader中uniform对应
            mScreenGLWrapper.drawPostionLoc = GLES20.glGetAttribLocation(mScreenGLWrapper.drawProgram, "aPosition"); //跟shader中的attribute对应
            mScreenGLWrapper.drawTextureCoordLoc = GLES20.glGetAttribLocation(mScreenGLWrapper.drawProgram, "aTextureCoord");
        }

        /**
         * Deletes the screen program with its own context current, then releases EGL and clears
         * the surfaces and wrapper so initScreenGL can run again.
         */
        private void releaseScreenGL() {
            if (mScreenGLWrapper == null || mScreenGLWrapper.mEglBase == null) {
                return;
            }

            ZLog.i("releaseScreenGL start");
            try {
                mScreenGLWrapper.mEglBase.makeCurrent();

                if (mScreenGLWrapper.drawProgram != 0) {
                    GLES20.glDeleteProgram(mScreenGLWrapper.drawProgram);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                mScreenGLWrapper.mEglBase.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mScreenGLWrapper.mEglBase = null;
            screenSurface = null;
            screenSurfaceTexture = null;
            mScreenGLWrapper = null;

            ZLog.i("releaseScreenGL end");
        }

        /**
         * (Re)create the frame buffers for the current output video size.
         */
        private void createFrameBuffers() {
            // Requires the off-screen context; if it cannot be made current the buffers are marked
            // absent so every draw step skips.
            if (mOffScreenGLWrapper == null || mOffScreenGLWrapper.mEglBase == null) {
                return;
            }

            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
            } catch (Exception e) {
                e.printStackTrace();
                hasCreateFrameBuffers = false;
                return;
            }

            // Runs on a second UPDATE_VIDEO_SIZE, so buffers of the old size are freed before new
            // ones are made.
            if (hasCreateFrameBuffers) {
                // Release the previously created buffers first.
                hasCreateFrameBuffers = false;
                GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
                GLES20.glDeleteTextures(2, new int[]{frameBufferTexture, frameBufferDepth}, 0);
                GLES20.glDeleteFramebuffers(1, new int[]{sample2DFrameBuffer}, 0);
                GLES20.glDeleteTextures(1, new int[]{sample2DFrameBufferTexture}, 0);
                ZLog.e("createFrameBuffers-----------------");
            }

            // Single-element arrays that GLHelper fills with the new ids.
            int[] frameBufferIds = new int[1];
            int[] textureIds = new int[1];

            try {
                // frameBufferIds and textureIds are reused for the second frame buffer. The sample
                // buffer ids are copied out before that call overwrites them.
                GLHelper.createCamFrameBuff(frameBufferIds, textureIds, outputVideoWidth, outputVideoHeight);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Copied out here because the same arrays are refilled by the next call.
            sample2DFrameBuffer = frameBufferIds[0];
            sample2DFrameBufferTexture = textureIds[0];
            ZLog.i("sample2DFrameBuffer " + sample2DFrameBuffer + ", " + sample2DFrameBufferTexture);


            // The final buffer gets a depth attachment as well, at the same output size.
            int[] depthIds = new int[1];
            try {
                GLHelper.createFrameBufferWithDepth(
                        frameBufferIds,
                        textureIds,
                        depthIds,
                        1,
                        outputVideoWidth,
                        outputVideoHeight);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            frameBuffer = frameBufferIds[0];
            frameBufferTexture = textureIds[0];
            frameBufferDepth = depthIds[0];
            // Set only after both buffers succeed; an earlier failure returns with the flag still
            // false, so drawing stays off.
            hasCreateFrameBuffers = true;
        }


        private void deleteFrameBuffers() {
            if (mOffScreenGLWrapper == null
                    || mOffScreenGLWrapper.mEglBase == null
                    || !hasCreateFrameBuffers) {
                return;
            }

            // Cleared before makeCurrent, so a failure there leaves the ids unused by later draws.
            hasCreateFrameBuffers = false;
            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            GLES20.glDeleteTextures(2, new int[]{frameBufferTexture, frameBufferDepth}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{sample2DFrameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{sample2DFrameBufferTexture}, 0);
            ZLog.e("deleteFrameBuffers-----------------");
        }


        /**
         * Consume the recently updated OES frame.
         * Generate 2D texture from it.
         */
        private void updateOESSurfaceTextureTexImageInner() {
            if (mOffScreenGLWrapper == null
                    || mOffScreenGLWrapper.mEglBase == null
                    || mSurfaceTexture == null) {
                return;
            }

            // Latching and drawing need the off-screen context current, since the OES texture
            // belongs to it.
            mOffScreenGLWrapper.mEglBase.makeCurrent();
            synchronized (mFrameUpdateLock) {
                if (updateSurface) {//接受到frame数据
                    // Reset under the same lock the callback uses, so a frame signalled after this
                    // point sets it again and queues another update.
                    updateSurface = false;

                    try {
                        mSurfaceTexture.updateTexImage(); //将该surfacetexture与之前绑定的textureid联系起来，可以通过调用OpenGL 外部纹理来存取Camera获取的预览数据
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Marks that the next draw message has fresh content; draw messages without it
                    // draw nothing.
                    hasNewFrame = true;
                    cameraFrameRateMeter.count();
                }
            }
            // Runs whether or not a frame was latched; without a new one it redraws the texture's
            // current image into the sample buffer.
            drawSample2DFrameBuffer(mSurfaceTexture);
        }

        /**
         * Do this each time a new frame from OES arrives.
         */
        private void drawSample2DFrameBuffer(SurfaceTexture cameraTexture) {
            // Renders the OES texture into sample2DFrameBuffer using the rotated camera quad, the
            // direction and crop texture coordinates and the SurfaceTexture transform, producing
            // an upright 2D texture at the output size for later passes.
            if (mOffScreenGLWrapper == null
                    || mOffScreenGLWrapper.mEglBase == null
                    || cameraTexture == null
                    || !hasCreateFrameBuffers
                    || oesTextureId == 0) {
                return;
            }

            // An incomplete buffer is only logged; drawing continues into it.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sample2DFrameBuffer);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                ZLog.e("glCheckFramebufferStatus: " + status);
            }

            GLES20.glClearColor(0, 0, 0, 0); //黑色背景0.0f~1.0f（0.0f、0.0f、0.0f）表示黑色；（1.0f、1.0f、1.0f表示白色）
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GlUtil.checkNoGLES2Error("drawSample2DFrameBuffer: " + sample2DFrameBuffer);

            GLES20.glUseProgram(mOffScreenGLWrapper.cam2dProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //激活纹理单元
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            GLES20.glUniform1i(mOffScreenGLWrapper.cam2dTextureLoc, 0);

            // Reads both camera buffers under the lock so an orientation or camera switch cannot
            // swap one of them mid-setup.
            synchronized (syncCameraTextureVerticesBuffer) {
                GLHelper.enableVertex(
                        mOffScreenGLWrapper.cam2dPostionLoc,
                        mOffScreenGLWrapper.cam2dTextureCoordLoc,
                        cameraShapeVerticesBuffer,
                        camera2dTextureVerticesBuffer);
            }

            float[] textureMatrix = new float[16];
            // The SurfaceTexture's per-frame transform corrects the producer's buffer layout and
            // must be refreshed after each updateTexImage.
            cameraTexture.getTransformMatrix(textureMatrix);
            GLES20.glUniformMatrix4fv(mOffScreenGLWrapper.cam2dTextureMatrix, 1, false, textureMatrix, 0);

            GLES20.glViewport(0, 0, outputVideoWidth, outputVideoHeight);
            doGLDraw();

            GLHelper.disableVertex(mOffScreenGLWrapper.cam2dPostionLoc, mOffScreenGLWrapper.cam2dTextureCoordLoc);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

            GLES20.glUseProgram(0);
            // Unbinding returns later passes to a known state.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        /**
         * Do rendering.
         */
        private void drawFrameInner(long lastDrawTick) {
            // Schedules from the due time, not from now: with a 40 ms interval and a draw due at
            // 1000 handled at 1005, the next is sent with delay 35; handled late at 1050, the
            // delay is -10, so it is sent immediately instead.
            long nextDrawTick = lastDrawTick + oneFrameDuration;
            long senderDelay = nextDrawTick - SystemClock.uptimeMillis();

            // The next draw is queued before this frame is drawn, and only while capturing, so
            // stopCapture ends the loop at the next message.
            if (isCapturing  ) {
                sendDrawFrameMsg(senderDelay);
                // Frames are drawn at most once per latched camera frame, so a draw without a new
                // frame does nothing and the rate never exceeds the camera's.
                if (hasNewFrame ) {
                    drawFrameBuffer();
                    drawScreen();
                    tryDeliverFrame();

                    drawFrameRateMeter.count();
                    hasNewFrame = false;
                }
            }
        }

        /**
         * Delivers frameBufferTexture to the callback after each drawn frame; nothing is delivered
         * when the off-screen context, frame buffers or OES texture are missing.
         */
        private void tryDeliverFrame() {
            if (mOffScreenGLWrapper == null
                    || mOffScreenGLWrapper.mEglBase == null
                    || !hasCreateFrameBuffers
                    || oesTextureId == 0) {
                return;
            }

            if (captureCallback != null) {
                // When filters exist, a second pass renders the sample texture into frameBuffer
                // for the encoder target. The callback always receives frameBufferTexture together
                // with the off-screen context, so a consumer must share that context to sample it.
                // A shown cover stays in frameBuffer in place of the camera frame.
                if (null == coverFilter && !editableFilter.getInnerVideoFilter().isEmpty()) {
                    try {
                        mOffScreenGLWrapper.mEglBase.makeCurrent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    synchronized (syncCameraTextureVerticesBuffer) {
                        editableFilter.onDraw(BaseHardVideoFilter.FilterTarget.ENCODER,
                                sample2DFrameBufferTexture, frameBuffer, shapeVerticesBuffer, cameraTextureVerticesBuffer);
                    }
                }
                captureCallback.onFrameAvailable(outputVideoWidth, outputVideoHeight, frameBufferTexture,
                        mOffScreenGLWrapper.mEglBase.getEglBaseContext().getEGLContext());
            }
        }

        /**
         * Fills frameBuffer from one of three sources: the cover when one is shown, the filter
         * group when it holds filters, otherwise a plain copy of the sample texture.
         */
        private void drawFrameBuffer() {
            if (mOffScreenGLWrapper == null
                    || mOffScreenGLWrapper.mEglBase == null
                    || !hasCreateFrameBuffers
                    || oesTextureId == 0) {
                return;
            }

            try {
                mOffScreenGLWrapper.mEglBase.makeCurrent();
                GlUtil.checkNoGLES2Error("onDrawFrame start");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (null != coverFilter) {
                // The cover fully replaces the camera frame; filters are skipped for this frame.
                coverFilter.onDraw(0, frameBuffer, null, null);
                GlUtil.checkNoGLES2Error("draw cover");
                return;
            }


            // Waits at most FILTER_LOCK_TOLERATION milliseconds; if another thread holds the lock
            // through acquireVideoFilter, the frame is drawn unfiltered rather than stalling the
            // loop.
            boolean locked = lockVideoFilter();
            if (locked) {
                // A filter set through setVideoFilter is initialised at the output size and moved
                // into the editable group once, then the field is cleared so it is not added
                // again.
                if (null != videoFilter && videoFilter instanceof HardVideoGroupFilter) {
                    videoFilter.onInit(outputVideoWidth, outputVideoHeight);
                    editableFilter.put((HardVideoGroupFilter) videoFilter);
                    videoFilter = null;
                }
                if (!editableFilter.getInnerVideoFilter().isEmpty()) {
                    if (null != editableFilter) {
                        // Gives the filters the sample frame buffer before they draw.
                        editableFilter.onDrawBefore(sample2DFrameBuffer, null);
                    }
                    synchronized (syncCameraTextureVerticesBuffer) {
                        editableFilter.onDirectionUpdate(directionFlag);
                        editableFilter.onDraw(sample2DFrameBufferTexture, frameBuffer, shapeVerticesBuffer,
                                cameraTextureVerticesBuffer);
                        // Waits for the filter passes to finish before the screen pass reads
                        // frameBuffer from another context.
                        GLES20.glFinish();
                    }
                } else {
                    drawOriginFrameBuffer();
                }
                // Released only on the branch that acquired it.
                unlockVideoFilter();
            } else {
                drawOriginFrameBuffer();
            }

        }

        /**
         * Copies sample2DFrameBufferTexture into frameBuffer unchanged, using camProgram and the
         * plain quad.
         */
        private void drawOriginFrameBuffer() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glUseProgram(mOffScreenGLWrapper.camProgram);


            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //激活纹理单元
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sample2DFrameBufferTexture);
            GLES20.glUniform1i(mOffScreenGLWrapper.camTextureLoc, 0);

            synchronized (syncCameraTextureVerticesBuffer) {
                GLHelper.enableVertex(
                        mOffScreenGLWrapper.camPostionLoc,
                        mOffScreenGLWrapper.camTextureCoordLoc,
                        shapeVerticesBuffer,
                        cameraTextureVerticesBuffer);
            }


            GLES20.glViewport(0, 0, outputVideoWidth, outputVideoHeight);
            doGLDraw();

            GLHelper.disableVertex(mOffScreenGLWrapper.camPostionLoc, mOffScreenGLWrapper.camTextureCoordLoc);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Flushes the copy so the other context sees submitted commands before it samples
            // frameBuffer.
            GLES20.glFlush();
        }

        /**
         * Draws frameBufferTexture onto the preview through the screen context, scaled by
         * mScreenMVPMatrix; skipped without a screen context, without frame buffers, or while the
         * screen width is below 2.
         */
        private void drawScreen() {
            if (mScreenGLWrapper == null
                    || mScreenGLWrapper.mEglBase == null
                    || screenWidth < 2
                    || !hasCreateFrameBuffers) {
                return;
            }

            try {
                mScreenGLWrapper.mEglBase.makeCurrent();
                GlUtil.checkNoGLES2Error("onDrawFrame start");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            GLES20.glUseProgram(mScreenGLWrapper.drawProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //激活纹理单元
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture);
            GLES20.glUniform1i(mScreenGLWrapper.drawTextureLoc, 0);

            // Identity unless auto-adapt computed a center-crop, in which case the output is
            // scaled to fill the screen.
            GLES20.glUniformMatrix4fv(mScreenGLWrapper.mvpMatrix, 1, false, mScreenMVPMatrix, 0);

            GLHelper.enableVertex(
                    mScreenGLWrapper.drawPostionLoc,
                    mScreenGLWrapper.drawTextureCoordLoc,
                    shapeVerticesBuffer,
                    screenTextureVerticesBuffer);

            GLES20.glViewport(0, 0, screenWidth, screenHeight);

            doGLDraw();

            GLHelper.disableVertex(mScreenGLWrapper.drawPostionLoc, mScreenGLWrapper.drawTextureCoordLoc);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glUseProgram(0);

            // The shared texture is finished before the swap, so the preview never shows a partly
            // drawn frame.
            GLES20.glFinish();

            try {
                // Presents the frame on the preview surface; a failed swap is only printed and the
                // loop continues.
                mScreenGLWrapper.mEglBase.swapBuffers();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Clears whatever target is bound and draws the indexed quad; every pass relies on it, so
         * the bound frame buffer and viewport must be set before calling.
         */
        private void doGLDraw() {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); //黑色背景0.0f~1.0f（0.0f、0.0f、0.0f）表示黑色；（1.0f、1.0f、1.0f表示白色）
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);
        }


        /**
         * Returns false on timeout or interruption; callers must unlock only when this returned
         * true.
         */
        private boolean lockVideoFilter() {
            try {
                return lockVideoFilter.tryLock(FILTER_LOCK_TOLERATION, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }


        /**
         * Pairs with a successful lockVideoFilter on the handler thread.
         */
        private void unlockVideoFilter() {
            lockVideoFilter.unlock();
        }
    }
}
