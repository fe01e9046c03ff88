/*
 * Renders a camera texture through a shader program that smooths the image and blends in a
 * lookup-table bitmap, with the strength of each set by the beauty and mixingRatio values of a
 * BeautyParams object. The constructor reads the shader sources and the bitmap; onInit builds the
 * program, looks up uniform locations, uploads the parameters and the table texture, and must
 * succeed before onDraw draws anything. The setters change currentParams in place and queue
 * updateParams on mRunOnDraw, which onDraw drains after making the program current. setImg only
 * swaps the bitmap and raises filterChanged, and onDraw then re-uploads it. onDestroy stops
 * queueing, drops pending tasks and deletes the texture and program.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.util.ResourceHelper;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class DispatchBeautyMinusFilter extends BaseHardVideoFilter implements DispatchBeauty {
    // ------------------------beauty mode parameters--------------
    private int mGLProgramId;
    // input
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mGLUniformTexture;
    private int mGLPosition;
    private int mGLTextureCoordinate;
    private int mSingleStepOffsetLocation;

    private int mInvUniSigColor2x2Location;
    private int mInvWgGaSumLocation;
    private int mWgGaLocation;
    private int mWgSpaceLocation;
    private int mKBiLocation;
    private int mKGaLocation;
    private int mLUTRatioLocation;
    /**
     * Sampler uniform location, not a texture name; the texture name lives in LUTTexIDs.
     */
    private int mLUTTexture;


    /**
     * Volatile so that setters on other threads see the value written by onInit or onDestroy.
     */
    private volatile boolean mInitialized = false;

    /**
     * Derived from output size in updateParams, e.g. 1280x720 gives sqrt(921600)/1000 = 0.96, so
     * the blur radii scale with resolution.
     */
    private float scaler;
    private float sigmaStdGa;
    private float sigmaGaBase;
    private float sigmaGa;
    private float invSigmaGa2x2;
    private float wgGa;
    private float invWgGaSum;
    private float kGa;

    private float sigmaStdBi;
    private float sigSpaceBase;
    private float sigSpace;
    private float invSigSpace2x2;
    private float wgSpace;
    private float kBi;

    private float grindRatio;
    private float LUTRatio;
    private Bitmap LUT;
    /**
     * A one-element array because glDeleteTextures takes an array; holds -1 until onInit loads the
     * table.
     */
    private int[] LUTTexIDs = new int[]{-1};


    /**
     * Guarded by synchronizing on itself; setters append and onDraw drains it.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    // ------------------------beauty mode parameters--------------

    private BeautyFilterConfig beautyFilterConfig = null;
    private BeautyParams currentParams;

    private boolean isDisableFilter = false;
    private volatile boolean filterChanged = false;

    private double t = 0;

    /**
     * Makes no GL calls; only reads resources and takes the default params, which the setters
     * later modify in place.
     */
    public DispatchBeautyMinusFilter(@NonNull BeautyFilterConfig beautyFilterConfig) {
        mRunOnDraw = new LinkedList<>();

        this.beautyFilterConfig = beautyFilterConfig;
        mVertexShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.vertexShaderID);
        mFragmentShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.fragmentShaderID);
        LUT = ResourceHelper.getBitmapFromAsset(beautyFilterConfig.resources, "LUTWhiten8in1.png");
        currentParams = beautyFilterConfig.getDefaultParams();
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        // A second onInit is ignored, so the program and table texture are created once.
        if (mInitialized) {
            return;
        }

        super.onInit(VWidth, VHeight);

        try {
            mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);

            //input
            GLES20.glUseProgram(mGLProgramId);
            mGLPosition = GLES20.glGetAttribLocation(mGLProgramId, "position");
            mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgramId, "texture");
            mGLTextureCoordinate = GLES20.glGetAttribLocation(mGLProgramId, "inputTextureCoordinate");
            mSingleStepOffsetLocation = GLES20.glGetUniformLocation(mGLProgramId, "texOffset");

            mWgGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_wg_ga");
            mInvWgGaSumLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_inv_wg_ga_sum");
            mKGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_ga");

            mWgSpaceLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_wg_space");
            mInvUniSigColor2x2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_inv_uni_sigColor2x2");
            mKBiLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_bi");

            mLUTRatioLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio");
            mLUTTexture = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture");

            // Runs after super.onInit and reads SIZE_WIDTH and SIZE_HEIGHT to compute scaler.
            updateParams();
            setInputSize(VWidth, VHeight);

            // The table goes on texture unit 1 with its sampler set to 1; unit 0 is made active
            // again for the camera texture bound in onDraw.
            LUTTexIDs[0] = GlUtil.loadTexture(LUT, GlUtil.NO_TEXTURE);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[0]);
            GLES20.glUniform1i(mLUTTexture, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            mInitialized = true;
            // A change made while init ran is uploaded on the first draw.
            updateParamsOnDraw();

        } catch (Exception e){
            // With the flag false, onDraw only drains its queue and returns, and setters stop
            // queueing.
            mInitialized = false;
            e.printStackTrace();
            return;
        }
    }

    public void setInputSize(float VWidth, float VHeight){
        setTexelSize(VWidth, VHeight);
    }

    private void setTexelSize(final float w, final float h) {
        // Uniform is one texel step, e.g. width 1280 gives 1/1280 = 0.00078125.
        setFloatVec2(mSingleStepOffsetLocation, new float[] {1.0f/w, 1.0f/h});
    }

    /**
     * Must run with this program current: it is called from onInit after glUseProgram and from the
     * draw queue after onDraw's glUseProgram.
     */
    private void updateParams() {
        if (currentParams == null) {
            return;
        }

        grindRatio = currentParams.beauty;
        LUTRatio = currentParams.mixingRatio;
        // Both ratios are clamped to [0, 1], e.g. 1.3 becomes 1; the stored params keep the raw
        // value.
        grindRatio = Math.min(Math.max(grindRatio, 0.0f), 1.0f);
        LUTRatio = Math.min(Math.max(LUTRatio , 0.0f), 1.0f);

        // Piecewise-linear map from grindRatio to base sigmas: midPoint at or below 0 uses only
        // the mid-to-end segment, at or above 1 only begin-to-mid, which also keeps the divisions
        // below away from zero.
        if (currentParams.midPoint <= 0) {
            sigSpaceBase = currentParams.blurMid +
                                    (currentParams.blurEnd - currentParams.blurMid) * grindRatio;
            sigmaGaBase = currentParams.sharpMid +
                                    (currentParams.sharpEnd - currentParams.sharpMid) * grindRatio;
        } else if (currentParams.midPoint >= 1) {
            sigSpaceBase = currentParams.blurBegin +
                                    (currentParams.blurMid - currentParams.blurBegin) * grindRatio;
            sigmaGaBase = currentParams.sharpBegin +
                                    (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio;
        }
        else {
            // Example with midPoint 0.5, grind 0.25, blurBegin 2, blurMid 4: sigSpaceBase = 2 + 2
            // * 0.25 / 0.5 = 3.
            if (grindRatio < currentParams.midPoint) {
                sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) *
                                                                    grindRatio / currentParams.midPoint;
                sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) *
                                                                    grindRatio / currentParams.midPoint;
            } else {
                sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) *
                                    (grindRatio - currentParams.midPoint) / (1 - currentParams.midPoint);
                sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) *
                                    (grindRatio - currentParams.midPoint) / (1 - currentParams.midPoint);
            }
        }

        float smooth_mul_steep = 2.0f;
        float ratioGa = 1.2f;
        float ratioBi = 0.75f;
        float sigColor = 40.0f;

        scaler = (float) (Math.sqrt(SIZE_WIDTH * SIZE_HEIGHT) / 1000);

        float colorNorm = 255.0f * 255.0f;

        float R_win_ga = 1.04f;
        float R_win_ga2 = R_win_ga * R_win_ga;

        sigmaGa = scaler * sigmaGaBase;
        invSigmaGa2x2 = 1.0f / (2 * sigmaGa * sigmaGa);
        // With R_win_ga2 = 1.04^2 = 1.0816, aGa is (1 - e^(-1.0816 / (2 sigma^2))) / 1.0816, which
        // gives the neighbour weight wgGa. invWgGaSum normalises a centre weight of 1 plus four
        // neighbours.
        float aGa = (float)((1 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / (R_win_ga2));
        // For sigmaGa 1: invSigmaGa2x2 = 0.5, aGa = (1 - e^-0.5408) / 1.0816 ≈ 0.386, wgGa ≈ 0.824
        // and invWgGaSum ≈ 0.233.
        wgGa = (float)Math.exp((-0.5) * aGa);
        invWgGaSum = 1.0f / (1.0f + 4.0f * wgGa);
        sigmaStdGa = smooth_mul_steep / ratioGa;
        // sigmaStdGa is 2 / 1.2 ≈ 1.667, so kGa is 0.6 times sigmaGa.
        kGa = sigmaGa / sigmaStdGa;

        float R_win_bi = 1.767f;
        float R_win_bi2 = R_win_bi * R_win_bi;


        sigSpace = scaler * sigSpaceBase;
        invSigSpace2x2 = 1.0f / (2 * sigSpace * sigSpace);
        float aSpace = (float)((1 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / (R_win_bi2));
        wgSpace = (float)Math.exp((-0.5) * aSpace);
        // Color spread normalised to 8-bit squared range: 2 * 40 * 40 / 65025 ≈ 0.0492, inverted
        // below to ≈ 20.32.
        float invUniSigColor2x2 = 2 * sigColor * sigColor / colorNorm;
        invUniSigColor2x2 = 1.0f / (invUniSigColor2x2);
        sigmaStdBi = smooth_mul_steep / ratioBi;
        // sigmaStdBi is 2 / 0.75 ≈ 2.667, so kBi is 0.375 times sigSpace.
        kBi = sigSpace / sigmaStdBi;
        // Above 2, kBi is rounded to the nearest even number, e.g. 5.1 becomes round(2.55) * 2 =
        // 6; values up to 2 stay fractional.
        if (kBi > 2.0f) {
            kBi = (float)(Math.round(kBi / 2.0) * 2.0);
        }

        setFloat(mWgGaLocation, wgGa);
        setFloat(mInvWgGaSumLocation, invWgGaSum);
        setFloat(mKGaLocation, kGa);
        setFloat(mWgSpaceLocation, wgSpace);
        setFloat(mInvUniSigColor2x2Location, invUniSigColor2x2);
        setFloat(mKBiLocation, kBi);

        setFloat(mLUTRatioLocation, LUTRatio);
    }

    @Override
    public void onDraw(final int cameraTexture, final int targetFrameBuffer, final FloatBuffer shapeBuffer, final FloatBuffer textrueBuffer) {
        // The program is made current before the queue is drained so queued uniform uploads land
        // on it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glUseProgram(mGLProgramId);

        if (filterChanged) {
            // Cleared before the upload, so a bitmap set during it is uploaded on the next draw.
            filterChanged = false;
            // Re-uploads into the existing texture name rather than creating a new one.
            GlUtil.loadTexture(LUT, LUTTexIDs[0]);
        }

        runPendingOnDrawTasks();

        // Without a successful onInit, default bindings are restored and nothing is drawn.
        if (!mInitialized) {
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        shapeBuffer.position(0);
        // Stride 8 bytes is two floats per vertex, for both position and texture coordinates.
        GLES20.glVertexAttribPointer(mGLPosition, 2, GLES20.GL_FLOAT, false, 8, shapeBuffer);
        GLES20.glEnableVertexAttribArray(mGLPosition);

        textrueBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2, GLES20.GL_FLOAT, false, 8, textrueBuffer);
        GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);

        onPreDraw();

        // Clears the target to transparent black at the output size before drawing.
        GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Index count is the limit of the inherited index buffer of unsigned shorts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);

        onAfterDraw();

        GLES20.glDisableVertexAttribArray(mGLPosition);
        GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
        // Only the camera texture on unit 0 is unbound; the LUT binding on unit 1 is left in place.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFlush();
    }

    /**
     * Hook called with attributes, textures, program and framebuffer already set up.
     */
    protected void onPreDraw() {

    }

    /**
     * Hook called after the draw while the program and framebuffer are still bound.
     */
    protected void onAfterDraw() {

    }

    @Override
    public void onDestroy() {
        // Cleared first so setters stop queueing, then pending tasks are dropped so none run
        // against a deleted program.
        mInitialized = false;
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
        GLES20.glDeleteTextures(1, LUTTexIDs, 0);
        GLES20.glDeleteProgram(mGLProgramId);
        super.onDestroy();
    }

    /**
     * The lock is reentrant, so a task that calls runOnDraw on this thread adds work that the same
     * loop then runs.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /**
     * Before init nothing is queued; onInit's own updateParams reads currentParams directly, so
     * earlier changes are not lost.
     */
    private void updateParamsOnDraw() {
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

    @Override
    public void setMixingRatio(float value) {
        Log.d("DebugDispatch","Mix:" + Float.toString(value));
        // While isDisableFilter is set, the value is ignored and currentParams is left unchanged.
        if (isDisableFilter) {
            return;
        }

        if (currentParams!=null) {
            // Stored unclamped; clamping happens only in updateParams.
            this.currentParams.mixingRatio = value;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setGrind(float value) {
        Log.d("DebugDispatch","Grind" + Float.toString(value));
        if (isDisableFilter) {
            return;
        }

        if (currentParams!=null) {
            this.currentParams.beauty = value;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setImg(Bitmap bmp) {
        // No GL call is made here; the new bitmap reaches the texture at the start of the next
        // onDraw.
        this.LUT = bmp;
        this.filterChanged = true;
    }

    @Override
    public float[] getCurrentParams() {
        if (currentParams == null) {
            return null;
        }

        // A new array of grind then mix ratio, holding the raw unclamped values.
        return new float[]{currentParams.beauty, currentParams.mixingRatio};
    }

    @Override
    public void setCustomParams(float grind, float mixRatio) {
        // Unlike setGrind and setMixingRatio, this is not gated by isDisableFilter.
        if (currentParams!=null) {
            this.currentParams.beauty = grind;
            this.currentParams.mixingRatio = mixRatio;
            updateParamsOnDraw();
        }
    }

    @Override
    public Bitmap getCurBitmap() {
        // The latest bitmap set, which may not be uploaded yet.
        return LUT;
    }

}
