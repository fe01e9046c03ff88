/*
 * Renders a camera texture through a GLES20 shader program whose smoothing uniforms are derived
 * from a shared BeautyParams object and whose three lookup-table textures are mixed by per-table
 * ratios. The constructors capture shader source and three LUT bitmaps; onInit compiles the
 * program, looks up every uniform location, computes the uniforms once and uploads the LUTs to
 * texture units 1 to 3. Setters change currentParams from any thread and queue a recompute in
 * mRunOnDraw, which onDraw drains on the GL thread with the program already bound. onDestroy stops
 * queueing, drops pending tasks and deletes the textures and program.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.util.ResourceHelper;
import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class CustomBeautyMinusFilter extends BaseHardVideoFilter implements CustomBeauty {
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mGLProgramId;
    private int mGLPosition;
    private int mGLUniformTexture;
    private int mGLTextureCoordinate;
    private int mSingleStepOffsetLocation;

    private int mInvUniSigColor2x2Location;
    private int mWgGaLocation, mInvWgGaSumLocation, mKGaLocation;
    private int mWgSpaceLocation, mKBiLocation;
    private int mLUTRatio0Location, mLUTRatio1Location, mLUTRatio2Location;
    private int mLUTTexture0, mLUTTexture1, mLUTTexture2;

    /**
     * Volatile because setters on other threads read it in updateParamsOnDraw while the GL thread
     * writes it in onInit and onDestroy.
     */
    private volatile boolean mInitialized = false;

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
    private float LUTRatio0; // 桃色
    private float LUTRatio1; // 美白
    private float LUTRatio2; // 红润

    private Bitmap softLUT;
    private Bitmap ruddyLUT;
    private Bitmap whitenLUT;
    /**
     * Stays at -1 until onInit loads them; index 0 holds the soft table, 1 whiten and 2 ruddy,
     * bound to units 1, 2 and 3 and sampled as lut_texture0, lut_texture1 and lut_texture2.
     */
    private int[] LUTTexIDs = new int[]{-1, -1, -1};

    /**
     * Guarded by its own monitor: filled by runOnDraw from any thread and drained in onDraw on the
     * GL thread.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();

    private BeautyFilterConfig beautyFilterConfig = null;

    /**
     * Shared and mutable: setters write its fields directly and updateParams reads them later on
     * the draw thread.
     */
    private BeautyParams currentParams = null;
    private boolean isDisableFilter = false;

    /**
     * Built this way beautyFilterConfig stays null, so resetServerDefaultParams always returns
     * null for this instance.
     */
    public CustomBeautyMinusFilter(String vertexShader, String fragmentShader, Bitmap softBitmap, Bitmap ruddyBitmap,
            Bitmap whiteBitmap) {
        this.mVertexShader = vertexShader;
        this.mFragmentShader = fragmentShader;
        this.softLUT = softBitmap;
        this.ruddyLUT = ruddyBitmap;
        this.whitenLUT = whiteBitmap;
        currentParams = BeautyParams.getLocalDefaultParams();
    }

    /**
     * Shader source comes from raw resources and the three LUTs from PNG assets; the config is
     * kept so resetServerDefaultParams can reload its defaults later.
     */
    public CustomBeautyMinusFilter(@NonNull BeautyFilterConfig config) {
        beautyFilterConfig = config;
        this.mVertexShader = ResourceHelper.getStringFromRaw(config.resources, config.vertexShaderID);
        this.mFragmentShader = ResourceHelper.getStringFromRaw(config.resources, config.fragmentShaderID);
        this.softLUT = ResourceHelper.getBitmapFromAsset(config.resources, "LUTSoft8in1.png");
        this.ruddyLUT = ResourceHelper.getBitmapFromAsset(config.resources, "LUTRuddy8in1.png");
        this.whitenLUT = ResourceHelper.getBitmapFromAsset(config.resources, "LUTWhiten8in1.png");
        currentParams = config.getDefaultParams();
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        // A second call is ignored once init has succeeded, so the program and textures are
        // created only once.
        if (mInitialized) {
            return;
        }
        super.onInit(VWidth, VHeight);
        try {
            mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);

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

            mLUTRatio0Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio0");
            mLUTRatio1Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio1");
            mLUTRatio2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio2");

            mLUTTexture0 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture0");
            mLUTTexture1 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture1");
            mLUTTexture2 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture2");

            // Runs after super.onInit and after every location lookup, because it reads SIZE_WIDTH
            // and SIZE_HEIGHT and writes to the looked-up locations while the program is in use.
            updateParams();
            setInputSize(VWidth, VHeight);

            LUTTexIDs[0] = GlUtil.loadTexture(softLUT, GlUtil.NO_TEXTURE);
            LUTTexIDs[1] = GlUtil.loadTexture(whitenLUT, GlUtil.NO_TEXTURE);
            LUTTexIDs[2] = GlUtil.loadTexture(ruddyLUT, GlUtil.NO_TEXTURE);
            // LUT samplers take units 1 to 3 so that unit 0 stays free for the camera texture
            // bound in onDraw; the active unit is set back to 0 at the end.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[0]);
            GLES20.glUniform1i(mLUTTexture0, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[1]);
            GLES20.glUniform1i(mLUTTexture1, 2);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[2]);
            GLES20.glUniform1i(mLUTTexture2, 3);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            mInitialized = true;
            // A change made while init ran is uploaded on the first draw.
            updateParamsOnDraw();
        }
        catch (Exception e) {
            // After a failure onDraw returns early on every frame and setters queue nothing, since
            // both check this flag.
            mInitialized = false;
            e.printStackTrace();
        }
    }

    @Override
    public void setInputSize(float width, float height) {
        this.setTexelSize(width, height);
    }

    private void setTexelSize(final float w, final float h) {
        // Example: 720 by 1280 gives texOffset (0.00139, 0.00078), one texel step in each
        // direction.
        setFloatVec2(mSingleStepOffsetLocation, new float[] { 1.0f / w, 1.0f / h });
    }

    /**
     * Before init nothing is queued; onInit queues one recompute itself after setting the flag,
     * which picks up changes made meanwhile.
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

    private void updateParams() {
        if (currentParams == null) return;

        grindRatio = currentParams.beauty;
        LUTRatio1 = currentParams.white;
        LUTRatio2 = currentParams.rosy;
        LUTRatio0 = currentParams.pink;

        // Each ratio is clamped to [0, 1] before use, so out-of-range setter input cannot push the
        // interpolation past its end points.
        grindRatio = Math.min(Math.max(grindRatio, 0.0f), 1.0f);
        LUTRatio1 = Math.min(Math.max(LUTRatio1, 0.0f), 1.0f);
        LUTRatio2 = Math.min(Math.max(LUTRatio2, 0.0f), 1.0f);
        LUTRatio0 = Math.min(Math.max(LUTRatio0, 0.0f), 1.0f);

        // Piecewise linear in grindRatio from begin to mid to end, with midPoint as the knee.
        // Example: midPoint 0.5, blurBegin 1, blurMid 3, blurEnd 7 and grindRatio 0.75 give 3 + 4
        // * 0.25 / 0.5 = 5. A midPoint at or beyond 0 or 1 uses a single segment over the whole
        // range, which also avoids dividing by zero.
        if (currentParams.midPoint <= 0.0f) {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * grindRatio;
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * grindRatio;
        } else if (currentParams.midPoint >= 1.0f) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio;
        } else {
            if (grindRatio < currentParams.midPoint) {
                sigSpaceBase = currentParams.blurBegin
                        + (currentParams.blurMid - currentParams.blurBegin) * grindRatio / currentParams.midPoint;
                sigmaGaBase = currentParams.sharpBegin
                        + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio / currentParams.midPoint;
            } else {
                sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid)
                        * (grindRatio - currentParams.midPoint) / (1.0f - currentParams.midPoint);
                sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid)
                        * (grindRatio - currentParams.midPoint) / (1.0f - currentParams.midPoint);
            }
        }

        float smooth_mul_steep = 2.0f;

        // Scales the sigmas with frame size: 1280 by 720 gives sqrt(921600) / 1000 = 0.96.
        scaler = (float) (Math.sqrt(SIZE_WIDTH * SIZE_HEIGHT) / 1000.0);

        float R_win_ga = 1.0400f;
        float R_win_ga2 = R_win_ga * R_win_ga;
        sigmaGa = sigmaGaBase * scaler;
        invSigmaGa2x2 = 1.0f / (2.0f * sigmaGa * sigmaGa);
        // For a small invSigmaGa2x2, aGa is close to invSigmaGa2x2 and wgGa tends to 1, making
        // invWgGaSum about 0.2. For a very small sigmaGa, including zero, the exponential goes to
        // 0, so aGa = 1 / 1.0816 = 0.9246 and wgGa = exp(-0.4623), about 0.63.
        float aGa = (float) ((1.0 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);
        wgGa = (float) Math.exp(-0.5 * aGa);
        // Normalises a centre weight of 1 plus four neighbour weights of wgGa.
        invWgGaSum = 1.0f / (1.0f + 4.0f * wgGa);
        float ratioGa = 1.2f;
        // sigmaStdGa = 2 / 1.2, about 1.667, so kGa is sigmaGa expressed in those units.
        sigmaStdGa = smooth_mul_steep / ratioGa;
        kGa = sigmaGa / sigmaStdGa;

        float R_win_bi = 1.7670f;
        float R_win_bi2 = R_win_bi * R_win_bi;
        // Same derivation as the first set with a wider window constant; sigmaStdBi below is 2 /
        // 0.75, about 2.667.
        sigSpace = sigSpaceBase * scaler;
        invSigSpace2x2 = 1.0f / (2.0f * sigSpace * sigSpace);
        float aSpace = (float) ((1.0 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);
        wgSpace = (float) Math.exp(-0.5 * aSpace);
        float sigColor = 40.0f;
        // colour sigma normalised to the [0, 1] range (255 * 255)
        float uni_sigColor2x2 = 2.0f * sigColor * sigColor / 65025.0f;
        // 2 * 1600 / 65025 = 0.0492, so the uploaded inverse is about 20.32.
        float invUniSigColor2x2 = 1.0f / uni_sigColor2x2;
        float ratioBi = 0.75f;
        sigmaStdBi = smooth_mul_steep / ratioBi;
        kBi = sigSpace / sigmaStdBi;
        // Above 2, kBi is rounded to the nearest even value: 5.3 becomes round(2.65) * 2 = 6, and
        // 5.0 becomes round(2.5) * 2 = 6 because Math.round rounds halves up. Values of 2 or less
        // keep their fraction.
        if (kBi > 2.0f) {
            kBi = (float) (Math.round(kBi / 2.0) * 2.0);
        }

        setFloat(mWgGaLocation, wgGa);
        setFloat(mInvWgGaSumLocation, invWgGaSum);
        setFloat(mKGaLocation, kGa);
        setFloat(mWgSpaceLocation, wgSpace);
        setFloat(mInvUniSigColor2x2Location, invUniSigColor2x2);
        setFloat(mKBiLocation, kBi);
        setFloat(mLUTRatio0Location, LUTRatio0);
        setFloat(mLUTRatio1Location, LUTRatio1);
        setFloat(mLUTRatio2Location, LUTRatio2);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        // The framebuffer and program are bound before the queue is drained, so queued uniform
        // writes land in this program.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glUseProgram(mGLProgramId);
        runPendingOnDrawTasks();
        if (!mInitialized) {
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        // The camera frame is sampled from unit 0, leaving units 1 to 3 to the LUTs bound in
        // onInit.
        GLES20.glUniform1i(mGLUniformTexture, 0);
        shapeBuffer.position(0);
        // Two floats per vertex, so the stride is 8 bytes; position 0 is reset because the buffers
        // may have been read before.
        GLES20.glVertexAttribPointer(mGLPosition, 2, GLES20.GL_FLOAT, false, 2 * 4, shapeBuffer);
        GLES20.glEnableVertexAttribArray(mGLPosition);
        textrueBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2, GLES20.GL_FLOAT, false, 2 * 4, textrueBuffer);
        GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);
        onPreDraw();
        GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The index count is the limit of drawIndecesBuffer, so the geometry comes entirely from
        // that buffer and the two vertex buffers.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT,
                drawIndecesBuffer);
        onAfterDraw();
        GLES20.glDisableVertexAttribArray(mGLPosition);
        GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFlush();
    }

    /**
     * Subclass hook run with the program, textures and attributes set but before the viewport is
     * set and the target is cleared.
     */
    protected void onPreDraw() {

    }

    protected void onAfterDraw() {

    }

    /**
     * Tasks run while the lock is held, so runOnDraw on another thread waits until the drain ends;
     * a task that queues another sees it run in the same drain.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so that no new recompute is queued, then pending tasks are
        // dropped so none runs after the program is deleted.
        mInitialized = false;
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
        GLES20.glDeleteTextures(3, LUTTexIDs, 0);
        GLES20.glDeleteProgram(mGLProgramId);
        super.onDestroy();
    }

    @Override
    public void setBeauty(float beauty) {
        if (currentParams != null) {
            currentParams.beauty = beauty;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setWhite(float white) {
        if (this.isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.white = white;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setRosy(float rosy) {
        if (this.isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.rosy = rosy;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setPink(float pink) {
        if (this.isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.pink = pink;
            updateParamsOnDraw();
        }
    }

    @Override
    public float[] resetServerDefaultParams() {
        float[] result = null;
        if (beautyFilterConfig != null) {
            BeautyParams params = this.beautyFilterConfig.getDefaultParams();
            ZLog.i("resetServerDefaultParams params = " + params);
            if (params != null) {
                currentParams = params;
                currentParams.setDisableFilter(isDisableFilter);
                result = getCurrentParams();
                updateParamsOnDraw();
            }
        }
        return result;
    }

    @Override
    public void setCustomParams(float beauty, float white, float rosy, float pink) {
        if (currentParams != null) {
            currentParams.beauty = beauty;
            currentParams.white = white;
            currentParams.rosy = rosy;
            currentParams.pink = pink;
            updateParamsOnDraw();
        }
    }

    @Override
    public float[] getCurrentParams() {
        if (currentParams == null) {
            return null;
        }
        // A new array in the order beauty, white, rosy, pink, the same order setCustomParams
        // takes.
        return new float[] { currentParams.beauty, currentParams.white, currentParams.rosy, currentParams.pink };
    }

    @Override
    public void setDisableFilter(boolean isDisableFilter) {
        // Only a true value is pushed into currentParams and triggers a recompute; false just
        // clears the local flag that the colour setters check.
        this.isDisableFilter = isDisableFilter;
        if (isDisableFilter && currentParams != null) {
            currentParams.setDisableFilter(isDisableFilter);
            updateParamsOnDraw();
        }
    }

    private double t = 0.0;
}
