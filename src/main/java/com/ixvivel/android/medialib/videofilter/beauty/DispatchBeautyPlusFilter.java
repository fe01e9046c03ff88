/*
 * Runs a GLES 2.0 skin-smoothing and LUT-whitening pass that draws a camera texture into a target
 * framebuffer. The constructor loads the shader source and a LUT bitmap from resources; onInit
 * compiles the program, looks up its uniforms, derives the Gaussian and bilateral constants from
 * currentParams and uploads the LUT to texture unit 1. The setters change currentParams and queue
 * a recompute on mRunOnDraw, which onDraw drains on the GL thread after binding the program.
 * setImg instead flags the LUT for re-upload into the same texture. onInit must succeed before
 * onDraw renders anything, and onDestroy drops queued work and deletes the texture and program.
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

public class DispatchBeautyPlusFilter extends BaseHardVideoFilter implements DispatchBeauty {

    // 美颜
    private float sigmaGaBase;
    private float sigmaGa;
    private float R_win_ga2;
    private float sigmaStdGa;
    private float invSigmaGa2x2;
    private float aGa;
    private float kGa;

    private float sigSpaceBase;
    private float sigSpace;
    private float R_win_bi2;
    private float sigmaStdBi;
    private float invSigSpace2x2;
    private float aSpace;
    private float kBi;

    private float scaler;

    // 查找表
    private float LUTRatio;
    private Bitmap LUT;


    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Volatile so that a write in onInit or onDestroy is seen by any thread calling the setters,
     * which check it through updateParamsOnDraw.
     */
    private volatile boolean mInitialized = false;

    /**
     * Holds the LUT texture name, which is -1 until onInit loads it; onDraw re-uploads a new
     * bitmap into this same name.
     */
    private int[] LUTTexIDs = new int[]{-1};

    private int mGLProgramId;
    private int mGLUniformTexture;

    private int mGLPosition;
    private int mGLTextureCoordinate;

    private int mSingleStepOffsetLocation;
    private int mRWinGa2Location;
    private int mRWinBi2Location;
    private int mInvUniSigColor2x2Location;
    private int mAGaLocation;
    private int mKGaLocation;
    private int mASpaceLocation;
    private int mKBiLocation;
    private int mLUTRatioLocation;
    private int mLUTTexture;

    private float grindRatio;



    /**
     * FIFO of work queued from any thread and run in onDraw; every access synchronizes on the list
     * itself.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();

    private BeautyFilterConfig beautyFilterConfig = null;
    private BeautyParams currentParams;

    private boolean isDisableFilter = false;

    public DispatchBeautyPlusFilter(@NonNull BeautyFilterConfig config) {
        beautyFilterConfig = config;
        mVertexShader = ResourceHelper.getStringFromRaw(config.resources, config.vertexShaderID);
        mFragmentShader = ResourceHelper.getStringFromRaw(config.resources, config.fragmentShaderID);
        LUT  = ResourceHelper.getBitmapFromAsset(config.resources, "LUTWhiten8in1.png");
        currentParams = config.getDefaultParams();
    }


    @Override
    public void onInit(int VWidth, int VHeight) {
        // Repeat calls are ignored once init has succeeded, while a failed attempt leaves
        // mInitialized false so a later call retries.
        if (mInitialized) return;

        super.onInit(VWidth, VHeight);
        try {
            mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);
            // Made current here so that the uniform values set below land in this program.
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

            mLUTRatioLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio");
            mLUTTexture = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture");

            updateParams();

            // The texel offset is 1/width and 1/height, so a 720x1280 input gives texOffset
            // (0.00139, 0.00078).
            setInputSize(VWidth, VHeight);
            //init LUTtexture & set to fragment shader
            LUTTexIDs[0] = GlUtil.loadTexture(LUT, GlUtil.NO_TEXTURE);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[0]);
            GLES20.glUniform1i(mLUTTexture, 1);
            // switch back to texture unit 0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            mInitialized = true;
            // A change made while init ran is uploaded on the first draw.
            updateParamsOnDraw();
        } catch (Exception ex) {
            // Any GL or resource failure is printed and leaves the filter uninitialized, so onDraw
            // skips rendering.
            mInitialized = false;
            ex.printStackTrace();
        }
    }

    /**
     * 设置纹理单步偏移量
     */
    public void setInputSize(float width, float height) {
        setTexelSize(width, height);
    }

    /**
     * 设置纹理单步偏移量
     */
    private void setTexelSize(final float w, final float h) {
        setFloatVec2(mSingleStepOffsetLocation, new float[]{1.0f / w, 1.0f / h});
    }

    /**
     * 在绘制线程中更新参数
     */
    private void updateParamsOnDraw() {
        // Before init succeeds nothing is queued; the new values stay in currentParams and onInit
        // computes from them directly.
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

    /**
     * 添加一个在onDraw的线程执行的runnable
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            // Appended at the tail so that queued changes apply in call order.
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * Clamps beauty and mixingRatio to [0, 1], interpolates base blur and sharpen sigmas through
     * begin, mid and end values, scales them by frame size, and derives the Gaussian and bilateral
     * uniforms.
     */
    private void updateParams() {
        //参数
        if (null == currentParams) return;

        grindRatio = currentParams.beauty;

        LUTRatio = currentParams.mixingRatio;
        grindRatio = Math.min(Math.max(grindRatio, 0), 1);
        LUTRatio = Math.min(Math.max(LUTRatio, 0), 1);

        // A midPoint at or below 0 uses only the mid-to-end segment and one at or above 1 only
        // begin-to-mid, which avoids dividing by midPoint or 1 - midPoint when either is zero. For
        // example, midPoint 0.5 with grindRatio 0.75 gives blurMid + (blurEnd - blurMid) * 0.5.
        if (currentParams.midPoint <= 0) {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * grindRatio;
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * grindRatio;
        } else if (currentParams.midPoint >= 1) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio;
        } else {
            if (grindRatio < currentParams.midPoint) {
                sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio / currentParams.midPoint;
                sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio / currentParams.midPoint;
            } else {
                sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * (grindRatio - currentParams.midPoint) / (1 - currentParams.midPoint);
                sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * (grindRatio - currentParams.midPoint) / (1 - currentParams.midPoint);
            }
        }

        // Shared numerator for sigmaStdGa and sigmaStdBi below.
        final float smooth_mul_steep = 2f;

        //gaussian 高斯速度因子 实例区域半径 模糊半径 桶大小
        scaler = (float) (Math.sqrt(SIZE_WIDTH * SIZE_HEIGHT) / 1000);

        // scaler is sqrt(SIZE_WIDTH * SIZE_HEIGHT) / 1000, so a 1280x720 frame gives sqrt(921600)
        // / 1000 = 0.96 and both sigmas shrink by that factor.
        final float R_win_ga = 1.04f;

        R_win_ga2 = R_win_ga * R_win_ga;

        sigmaGa = sigmaGaBase * scaler;
        invSigmaGa2x2 = 1f / (2f * sigmaGa * sigmaGa);

        // aGa is (1 - exp(-R^2 / (2 sigma^2))) / R^2 with R^2 = 1.0816, so a larger sigma pushes
        // the exponent toward 0 and aGa toward 0.
        aGa = (float) ((1 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);

        final float ratioGa = 1.2f;

        sigmaStdGa = smooth_mul_steep / ratioGa;
        // kGa is sigmaGa divided by 2 / 1.2 ≈ 1.667, so a sigmaGa of 5 gives a kGa of 3.
        kGa = sigmaGa / sigmaStdGa;

        //bilateral 高斯速度因子 实例区域半径 模糊半径 桶大小
        final float R_win_bi = 1.767f;

        R_win_bi2 = R_win_bi * R_win_bi;

        sigSpace = sigSpaceBase * scaler;
        invSigSpace2x2 = 1f / (2f * sigSpace * sigSpace);

        aSpace = (float) ((1 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);

        final float sigColor = 40F;

        // Normalizes the color sigma to [0, 1] channel values: 1 / (2 * 1600 / 65025) ≈ 20.32, a
        // constant that does not depend on the params.
        float invUniSigColor2x2 = 1f / (2f * sigColor * sigColor / (255 * 255));

        final float ratioBi = 0.75f;

        sigmaStdBi = smooth_mul_steep / ratioBi;
        kBi = sigSpace / sigmaStdBi;
        // Above 2, kBi is rounded to the nearest even value: a sigSpace of 14 gives 14 / 2.667 =
        // 5.25, round(2.625) = 3, so kBi = 6. Values at or below 2 keep their fraction.
        if (kBi > 2) {
            kBi = Math.round(kBi / 2.0) * 2;
        }

        setFloat(mRWinGa2Location, R_win_ga2);
        setFloat(mRWinBi2Location, R_win_bi2);

        setFloat(mAGaLocation, aGa);
        setFloat(mKGaLocation, kGa);


        setFloat(mASpaceLocation, aSpace);
        setFloat(mInvUniSigColor2x2Location, invUniSigColor2x2);
        setFloat(mKBiLocation, kBi);

        setFloat(mLUTRatioLocation, LUTRatio);
    }

    /**
     * Set by setImg and cleared in onDraw before the LUT is re-uploaded.
     */
    private volatile boolean filterChanged = false;

    @Override
    public void onDraw(final int cameraTexture, final int targetFrameBuffer,
            final FloatBuffer shapeBuffer, final FloatBuffer textrueBuffer) {
        // The program is bound before pending tasks run, so queued updateParams calls set this
        // program's uniforms.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glUseProgram(mGLProgramId);
        if (filterChanged) {
            // Cleared before the upload, so a bitmap set during it is uploaded on the next draw.
            filterChanged = false;
            GlUtil.loadTexture(LUT, LUTTexIDs[0]);
        }
        runPendingOnDrawTasks();

        // Reached before init succeeds or after onDestroy: bindings are reset and nothing is
        // drawn.
        if (!mInitialized) {
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        shapeBuffer.position(0);
        // A stride of 8 bytes is two tightly packed floats per vertex, read from the start of each
        // buffer after the position reset.
        GLES20.glVertexAttribPointer(mGLPosition, 2, GLES20.GL_FLOAT, false,
                8, shapeBuffer);
        GLES20.glEnableVertexAttribArray(mGLPosition);

        textrueBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2, GLES20.GL_FLOAT, false,
                8, textrueBuffer);
        GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);

        onPreDraw();

        // The viewport uses SIZE_WIDTH x SIZE_HEIGHT, and the target is cleared to transparent
        // black before the indexed triangles from drawIndecesBuffer are drawn.
        GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(),
                GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);
        onAfterDraw();

        // Restores unbound attributes, texture, program and framebuffer so that callers see
        // default GL bindings after each draw.
        GLES20.glDisableVertexAttribArray(mGLPosition);
        GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFlush();
    }

    /* hook method */
    protected void onPreDraw() {
    }

    /* hook method */
    protected void onAfterDraw() {
    }

    /**
     * 执行等待在绘制线程中的任务
     */
    protected void runPendingOnDrawTasks() {
        // Tasks run under the lock, and Java monitors are reentrant, so a task that calls
        // runOnDraw adds to the list and this same loop picks the new task up.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public void onDestroy() {
        // Cleared first so that updateParamsOnDraw stops queuing and onDraw stops drawing; pending
        // tasks are then dropped before the GL objects are deleted.
        mInitialized = false;
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
        GLES20.glDeleteTextures(1, LUTTexIDs, 0);
        GLES20.glDeleteProgram(mGLProgramId);
        super.onDestroy();
    }

    @Override
    public void setGrind(float grind) {
        // Stores the raw value; updateParams clamps it to [0, 1] on the GL thread.
        Log.d("DebugDispatch", "Grind" + Float.toString(grind));
        if (currentParams != null) {
            currentParams.beauty = grind;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setMixingRatio(float ratio) {
        Log.d("DebugDispatch", "Mix:" + Float.toString(ratio));
        // Ignored entirely while isDisableFilter is set.
        if (isDisableFilter) return;

        if (currentParams != null) {
            Log.d("DebugGrind", Float.toString(ratio));
            currentParams.mixingRatio = ratio;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setImg(Bitmap img) {
        // Only swaps the reference and sets the flag; the next onDraw uploads it into the existing
        // LUT texture.
        this.LUT = img;
        this.filterChanged = true;
    }

    @Override
    public float[] getCurrentParams() {
        if (null == currentParams) return null;
        // Returns a new two-element array of beauty then mixingRatio, or null when no params are
        // held.
        return new float[] { currentParams.beauty, currentParams.mixingRatio };
    }

    @Override
    public void setCustomParams(float grind, float mixRatio) {
        if (currentParams != null) {
            currentParams.beauty = grind;
            currentParams.mixingRatio = mixRatio;
            // Both values change before one recompute is queued, so a single updateParams call
            // sees them together.
            updateParamsOnDraw();
        }
    }

    @Override
    public Bitmap getCurBitmap() {
        // Returns the bitmap most recently set, which has not been uploaded yet if onDraw has not
        // run since setImg.
        return LUT;
    }
}
