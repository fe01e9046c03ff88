/*
 * Renders the camera texture in one GLES 2.0 pass through a program built from two raw-resource
 * shaders, passing window and falloff terms derived from a single beauty value. onInit links the
 * program, finds its attribute and uniform locations, uploads the starting uniforms and sets the
 * ready flag, and onDraw draws each frame into the requested framebuffer. setOriginalGrind writes
 * into the shared BeautyParams straight away and queues a recalculation that the next onDraw runs
 * on the drawing thread before it draws.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.util.ResourceHelper;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class OriginalBeautyPlusFilter extends BaseHardVideoFilter implements OriginalBeauty {

    private int mGLUniformTexture;
    private int mGLProgramId;
    private int mGLPosition;
    private int mGLTextureCoordinate;
    private int mSingleStepOffsetLocation;

    /**
     * Locations of the seven uniforms that updateParams uploads, found once in onInit.
     */
    private int mRWinGa2Location;
    private int mRWinBi2Location;
    private int mInvUniSigColor2x2Location;
    private int mAGaLocation;
    private int mKGaLocation;
    private int mASpaceLocation;
    private int mKBiLocation;

    /**
     * Working values of updateParams, recomputed from currentParams on every call.
     */
    private float scaler;
    private float sigmaStdGa;
    private float sigmaGaBase;
    private float sigmaGa;
    private float invSigmaGa2x2;
    private float aGa;
    private float kGa;
    private float sigmaStdBi;
    private float sigSpaceBase;
    private float sigSpace;
    private float invSigSpace2x2;
    private float aSpace;
    private float kBi;
    private float grindRatio;
    private float R_win_ga2;
    private float R_win_bi2;

    private int mLUTTexture;
    private int mLUTRatio0Location;
    private int mLUTRatio1Location;
    private int mLUTRatio2Location;

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Volatile because it is set during init and destroy but read by updateParamsOnDraw on the
     * thread that calls setOriginalGrind.
     */
    private volatile boolean mInitialized = false;

    private BeautyParams currentParams;
    /**
     * Queue of GL work drained by onDraw; every access to it synchronizes on the list itself.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();

    /**
     * 该类不主动持有资源管理器, 外部需要处理资源打开关闭等工作
     * @param beautyFilterConfig 美颜配置
     */
    public OriginalBeautyPlusFilter(@NonNull BeautyFilterConfig beautyFilterConfig) {
        mVertexShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.vertexShaderID);
        mFragmentShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.fragmentShaderID);
        // setOriginalGrind later writes beauty into this same object.
        currentParams = beautyFilterConfig.getDefaultParams();
    }

    @Override
    public void onInit(int width, int height) {
        // Only a successful run sets the flag, so after a caught failure onInit may be tried
        // again.
        if (mInitialized) {
            return;
        }
        super.onInit(width, height);
        try {
            mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);
            GLES20.glUseProgram(mGLProgramId);
            mGLPosition = GLES20.glGetAttribLocation(mGLProgramId, "position");
            mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgramId, "texture");
            mGLTextureCoordinate = GLES20.glGetAttribLocation(mGLProgramId, "inputTextureCoordinate");
            mSingleStepOffsetLocation = GLES20.glGetUniformLocation(mGLProgramId, "texOffset");

            mRWinGa2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_R_win_ga2");
            mRWinBi2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_R_win_bi2");
            mAGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_a_ga");
            mKGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_ga");
            mASpaceLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_a_space");
            mInvUniSigColor2x2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_inv_uni_sigColor2x2");
            mKBiLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_bi");
            // Uniform uploads need the locations above, so this call comes after every lookup.
            updateParams();
            setInputSize(width, height);
            mInitialized = true;
            // A change made while init ran is uploaded on the first draw.
            updateParamsOnDraw();
        } catch (Exception e) {
            // With the flag false, onDraw drains the queue, unbinds and returns without drawing.
            mInitialized = false;
            e.printStackTrace();
        }
    }

    public void setInputSize(float inputWidth, float inputHeight) {
        setTexelSize(inputWidth, inputHeight);
    }

    private void setTexelSize(final float w, final float h) {
        // One texel step per axis: a 1280x720 input gives (1/1280, 1/720) ≈ (0.00078, 0.00139).
        setFloatVec2(mSingleStepOffsetLocation, new float[] { 1.0f / w, 1.0f / h });
    }

    private void updateParamsOnDraw() {
        // Nothing is queued before init; the updateParams call inside onInit picks up the stored
        // beauty instead.
        if (!mInitialized) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                updateParams();
            }
        });
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    private void updateParams() {
        if (currentParams == null) {
            return;
        }
        grindRatio = currentParams.beauty;
        // Clamped to [0, 1]: 1.3 acts as 1 and -0.5 as 0, while the stored beauty is left as set.
        grindRatio = Math.min(Math.max(grindRatio, 0), 1);

        // midPoint picks the segment: with midPoint 0.4 and beauty 0.2, sigmaGaBase = sharpBegin +
        // (sharpMid - sharpBegin) * 0.5. At or below 0 only the mid-to-end line is used across the
        // range, at or above 1 only begin-to-mid, which keeps both divisors nonzero.
        if (currentParams.midPoint <= 0) {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * grindRatio;
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * grindRatio;
        } else if (currentParams.midPoint >= 1) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio;
        } else if (grindRatio < currentParams.midPoint) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin)* grindRatio / currentParams.midPoint;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio / currentParams.midPoint;
        } else {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid)* (grindRatio-currentParams.midPoint) / (1-currentParams.midPoint);
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * (grindRatio - currentParams.midPoint) / (1-currentParams.midPoint);
        }

        final float baseFrameSize = 1000f;
        final float sigColor = 40f;

        // Scales sigmas by the square root of the pixel count over 1000: 1920x1080 gives
        // sqrt(2073600) = 1440, so 1.44.
        scaler = (float) (Math.sqrt(SIZE_WIDTH * SIZE_HEIGHT) / baseFrameSize);

        float R_win_ga = 1.04f;
        // Uploaded as-is: 1.04 squared is 1.0816.
        R_win_ga2 = R_win_ga * R_win_ga;
        sigmaGa = sigmaGaBase * scaler;
        invSigmaGa2x2 = 1 / (2 * sigmaGa * sigmaGa);
        // aGa tends to 0 as sigmaGa grows and to 1 / 1.0816 ≈ 0.9246 as it shrinks.
        aGa = (float) ((1 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);
        sigmaStdGa = 2f / 1.2f;
        // Dividing by 2 / 1.2 multiplies by 0.6, so sigmaGa 5 gives kGa 3.
        kGa = sigmaGa / sigmaStdGa;

        float R_win_bi = 1.767f;
        R_win_bi2 = R_win_bi * R_win_bi;
        sigSpace = sigSpaceBase * scaler;
        invSigSpace2x2 = 1 / (2 * sigSpace * sigSpace);
        // Same form as aGa over 1.767 squared ≈ 3.1223, tending to about 0.320 for small sigSpace.
        aSpace = (float) ((1 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);
        // A constant, 1 / (2 * 1600 / 65025) = 65025 / 3200 ≈ 20.32.
        float invUniSigColor2x2 = 1 / (2 * sigColor * sigColor / (255f * 255f));
        sigmaStdBi = 2f / 0.75f;
        kBi = sigSpace / sigmaStdBi;
        // kBi = sigSpace * 0.375; above 2 it becomes the nearest even number, so 3.4 gives
        // round(1.7) * 2 = 4 and 2.9 gives round(1.45) * 2 = 2, while values up to 2 stay
        // fractional.
        if (kBi > 2) {
            kBi = (float) (Math.round(kBi / 2.0) * 2.0);
        }

        setFloat(mRWinGa2Location, R_win_ga2);
        setFloat(mRWinBi2Location, R_win_bi2);
        setFloat(mAGaLocation, aGa);
        setFloat(mKGaLocation, kGa);
        setFloat(mASpaceLocation, aSpace);
        setFloat(mInvUniSigColor2x2Location, invUniSigColor2x2);
        setFloat(mKBiLocation, kBi);
    }

    @Override
    public void onDraw(final int cameraTexture, final int targetFrameBuffer, final FloatBuffer shapeBuffer, final FloatBuffer textrueBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        // The queue drains after the program is current, so queued updateParams uploads land while
        // this program is in use.
        GLES20.glUseProgram(mGLProgramId);
        runPendingOnDrawTasks();
        if (!mInitialized) {
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        // Rewound because the attribute pointer starts at the buffer's position; the stride of 8
        // bytes is two floats per vertex.
        shapeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLPosition, 2, GLES20.GL_FLOAT, false, 2 * 4, shapeBuffer);
        GLES20.glEnableVertexAttribArray(mGLPosition);

        textrueBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2, GLES20.GL_FLOAT, false, 2 * 4, textrueBuffer);
        GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);

        onPreDraw();
        GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // drawIndecesBuffer comes from the base class, and its limit is the index count.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);
        onAfterDraw();

        // Bindings are reset so no attribute, texture, program or target of this pass stays bound;
        // glFlush then submits the work.
        GLES20.glDisableVertexAttribArray(mGLPosition);
        GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        //重置到默认target
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFlush();

    }

    protected void onPreDraw() {

    }

    protected void onAfterDraw() {

    }

    /**
     * Runs every queued task first-in first-out under the lock, so concurrent runOnDraw calls
     * block until the queue is empty.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before deleting the program so a later onDraw draws nothing and no queued update
        // runs against it.
        mInitialized = false;
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
        GLES20.glDeleteProgram(mGLProgramId);
        super.onDestroy();
    }

    @Override
    public void setOriginalGrind(float grind) {
        // Logs every call, including ones that change nothing because there are no params.
        Log.d("DebugOrg", "Grind:"+Float.toString(grind));
        if (currentParams != null) {
            // Stored unclamped; each call queues one recalculation, and each reads the latest
            // stored value when it runs.
            currentParams.beauty = grind;
            updateParamsOnDraw();
        }
    }

    @Override
    public float[] getCurrentParams() {
        // A fresh one-element array with the stored beauty, or null without params.
        if (currentParams == null) {
            return null;
        } else {
            return new float[] {currentParams.beauty};
        }
    }

}
