/*
 * Renders a camera texture through a skin-smoothing shader into a target framebuffer, blending in
 * three colour lookup-table bitmaps that onInit uploads to texture units 1 to 3. Strength settings
 * (beauty, white, rosy, pink) live in one shared BeautyParams object. Setters change that object
 * and queue a recomputation, which the GL thread runs at the start of the next onDraw.
 * updateParams maps the clamped beauty level onto blur and sharpness sigmas, scales them by frame
 * size and uploads the derived uniforms. onInit must succeed on the GL thread before onDraw draws
 * anything.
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

/**
 * 美颜
 */
public class CustomBeautyPlusFilter extends BaseHardVideoFilter implements CustomBeauty {

    /**
     * Rectangular filter window radius for guided image filtering
     */
    private float R_win_ga2;

    private float R_win_bi2;


    private float scaler;

    /**
     * Pre-defined guided-image filtering parameters, to adjust the sharpness
     */
    private float sigmaStdGa;
    private float sigmaGaBase;
    private float sigmaGa;
    private float invSigmaGa2x2;
    private float aGa;
    private float kGa;

    /**
     * Pre-defined bilateral filtering parameters
     * to adjust the smoothness
     */
    private float sigmaStdBi;
    private float sigSpaceBase;
    private float sigSpace;
    private float invSigSpace2x2;
    private float aSpace;
    private float kBi;

    /**
     * Beauty level clamped to [0, 1]; it selects a point on the Begin/Mid/End blur and sharpness
     * curves.
     */
    private float grindRatio;
    private float LUTRatio0;
    private float LUTRatio1;
    private float LUTRatio2;
    /**
     * Parameters for guided image filter
     */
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

    /**
     * Parameters for LUT
     */
    private int mLUTTexture0;
    private int mLUTTexture1;
    private int mLUTTexture2;
    private int mLUTRatio0Location;
    private int mLUTRatio1Location;
    private int mLUTRatio2Location;

    private Bitmap softLUT;
    private Bitmap ruddyLUT;
    private Bitmap whitenLUT;
    /**
     * Stays at -1 until onInit loads the textures. Index 0 holds the soft LUT, 1 the whiten LUT
     * and 2 the ruddy LUT, matching ratios 0, 1 and 2.
     */
    private int[] LUTTexIDs = {-1, -1, -1};

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Volatile because onInit and onDraw write it on the GL thread, while setters on other threads
     * read it to decide whether to queue an update.
     */
    private volatile boolean mInitialized = false;

    /**
     * Tasks queued from any thread and drained on the GL thread in onDraw; access is guarded by
     * this list's own monitor.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();

    private BeautyFilterConfig beautyFilterConfig = null;

    /**
     * Mutated in place by the setters and replaced by resetServerDefaultParams; updateParams reads
     * it on the GL thread.
     */
    private BeautyParams currentParams;



    /**
     * Takes shader sources as strings; the LUT bitmaps are held until onInit uploads them as
     * textures.
     */
    public CustomBeautyPlusFilter(String vertexShader,
                                  String fragmentShader,
                                  Bitmap softLUT,
                                  Bitmap ruddyLUT,
                                  Bitmap whitenLUT) {
        this.mVertexShader = vertexShader;
        this.mFragmentShader = fragmentShader;
        this.softLUT = softLUT;
        this.ruddyLUT = ruddyLUT;
        this.whitenLUT = whitenLUT;
        currentParams = BeautyParams.getLocalDefaultParams();
    }

    /**
     * Loads both shaders from raw resources and the three LUTs from assets. Keeping the config is
     * what lets resetServerDefaultParams do anything later.
     */
    public CustomBeautyPlusFilter(@NonNull BeautyFilterConfig beautyFilterConfig) {
        this.beautyFilterConfig = beautyFilterConfig;
        this.mVertexShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.vertexShaderID);
        this.mFragmentShader = ResourceHelper.getStringFromRaw(beautyFilterConfig.resources, beautyFilterConfig.fragmentShaderID);
        this.softLUT = ResourceHelper.getBitmapFromAsset(beautyFilterConfig.resources, "LUTSoft8in1.png");
        this.ruddyLUT = ResourceHelper.getBitmapFromAsset(beautyFilterConfig.resources, "LUTRuddy8in1.png");
        this.whitenLUT = ResourceHelper.getBitmapFromAsset(beautyFilterConfig.resources, "LUTWhiten8in1.png");
        currentParams = beautyFilterConfig.getDefaultParams();
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        // A second call after a successful init is ignored, so the program and textures are
        // created only once.
        if (mInitialized) {
            return;
        }
        super.onInit(VWidth, VHeight);

        try {

            mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);

            // The program must be current before updateParams and the glUniform1i sampler calls
            // below, because uniform uploads apply to the current program.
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

            /**
             * Parameters for LUT
             */
            mLUTRatio0Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio0");
            mLUTRatio1Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio1");
            mLUTRatio2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_LUT_ratio2");

            mLUTTexture0 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture0");
            mLUTTexture1 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture1");
            mLUTTexture2 = GLES20.glGetUniformLocation(mGLProgramId, "lut_texture2");

            // Called directly rather than queued, since this already runs on the GL thread with
            // the program current.
            updateParams();

            // Texel offset is 1/width, 1/height; for 720x1280 that gives about (0.00139, 0.00078).
            setInputSize(VWidth, VHeight);

            LUTTexIDs[0] = GlUtil.loadTexture(softLUT, GlUtil.NO_TEXTURE);
            LUTTexIDs[1] = GlUtil.loadTexture(whitenLUT, GlUtil.NO_TEXTURE);
            LUTTexIDs[2] = GlUtil.loadTexture(ruddyLUT, GlUtil.NO_TEXTURE);

            // LUT samplers use units 1 to 3, which leaves unit 0 free for the camera texture bound
            // in onDraw.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[0]);
            GLES20.glUniform1i(mLUTTexture0, 1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[1]);
            GLES20.glUniform1i(mLUTTexture1, 2);


            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, LUTTexIDs[2]);
            GLES20.glUniform1i(mLUTTexture2, 3);

            // Unit 0 is made active again so that later texture binds land on the camera unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            mInitialized = true;
            // A change made while init ran is uploaded on the first draw.
            updateParamsOnDraw();

        } catch (Exception e) {
            // The flag stays false, so onDraw draws nothing and the next onInit call retries from
            // scratch.
            mInitialized = false;
            e.printStackTrace();
        }
    }

    @Override
    public void setInputSize(float VWidth, float VHeight) {
        setTexelSize(VWidth, VHeight);
    }

    private void setTexelSize(final float w, final float h) {
        setFloatVec2(mSingleStepOffsetLocation, new float[]{1.0f / w, 1.0f / h});
    }

    /**
     * Queued rather than applied directly because uniform uploads need the GL thread. Before init
     * nothing is queued, since onInit computes everything from currentParams itself.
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


    /**
     * Must run on the GL thread with mGLProgramId current. With no params set, the previous
     * uniforms stay in place.
     */
    private void updateParams() {
        if (currentParams == null) {
            return;
        }
        grindRatio = currentParams.beauty;
        LUTRatio1 = currentParams.white;
        LUTRatio2 = currentParams.rosy;
        LUTRatio0 = currentParams.pink;

        grindRatio = Math.min(Math.max(grindRatio, 0f), 1f);
        LUTRatio1 = Math.min(Math.max(LUTRatio1, 0f), 1f);
        LUTRatio2 = Math.min(Math.max(LUTRatio2, 0f), 1f);
        LUTRatio0 = Math.min(Math.max(LUTRatio0, 0f), 1f);

        // Piecewise-linear curve split at midPoint: below it the value runs Begin to Mid, above it
        // Mid to End. For example, with midPoint 0.5, grind 0.25, blurBegin 2 and blurMid 4, the
        // result is 2 + 2 * 0.25 / 0.5 = 3. At midPoint 0 or below, the whole range uses Mid to
        // End; at 1 or above, Begin to Mid. These two branches also avoid dividing by zero.
        if (currentParams.midPoint <= 0f) {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * grindRatio;
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * grindRatio;
        } else if (currentParams.midPoint >= 1f) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio;
        } else if (grindRatio < currentParams.midPoint) {
            sigSpaceBase = currentParams.blurBegin + (currentParams.blurMid - currentParams.blurBegin) * grindRatio / currentParams.midPoint;
            sigmaGaBase = currentParams.sharpBegin + (currentParams.sharpMid - currentParams.sharpBegin) * grindRatio / currentParams.midPoint;
        } else {
            sigSpaceBase = currentParams.blurMid + (currentParams.blurEnd - currentParams.blurMid) * (grindRatio - currentParams.midPoint) / (1.0f - currentParams.midPoint);
            sigmaGaBase = currentParams.sharpMid + (currentParams.sharpEnd - currentParams.sharpMid) * (grindRatio - currentParams.midPoint) / (1.0f - currentParams.midPoint);
        }

        // Geometric mean of the frame size over 1000, so blur radii grow with resolution: 720x1280
        // gives sqrt(921600) / 1000 = 0.96.
        scaler = (float) (Math.sqrt(SIZE_WIDTH * SIZE_HEIGHT) / 1000.0);

        R_win_ga2 = 1.04f * 1.04f;
        sigmaGa = sigmaGaBase * scaler;
        invSigmaGa2x2 = 1.f / (2 * sigmaGa * sigmaGa);
        // aGa = (1 - exp(-R^2 / (2 sigma^2))) / R^2, using the fixed guided-filter window radius
        // 1.04.
        aGa = (float) ((1. - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);
        sigmaStdGa = 2.f / 1.2f;
        // Dividing by 2 / 1.2 makes kGa equal to sigmaGa * 0.6.
        kGa = sigmaGa / sigmaStdGa;

        R_win_bi2 = 1.767f * 1.767f;
        sigSpace = sigSpaceBase * scaler;
        invSigSpace2x2 = 1.f / (2 * sigSpace * sigSpace);
        aSpace = (float) ((1. - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);

        // Fixed colour sigma of 40 on a 0 to 255 scale, expressed for 0 to 1 colours: 1 / (2 *
        // (40/255)^2) is about 20.3.
        float invUniSigColor = 1.f / (2 * 40.f * 40.f / (255.f * 255.f));
        sigmaStdBi = 2.f / 0.75f;
        // Dividing by 2 / 0.75 makes kBi equal to sigSpace * 0.375.
        kBi = sigSpace / sigmaStdBi;

        // Above 2, kBi snaps to the nearest even number: 5.3 becomes 2 * round(2.65) = 6, and 2.9
        // becomes 2 * round(1.45) = 2.
        if (kBi > 2.f) {
            kBi = (float) (2.0 * Math.round(kBi / 2.0));
        }

        setFloat(mRWinGa2Location, R_win_ga2);
        setFloat(mRWinBi2Location, R_win_bi2);
        setFloat(mAGaLocation, aGa);
        setFloat(mKGaLocation, kGa);
        setFloat(mASpaceLocation, aSpace);
        setFloat(mInvUniSigColor2x2Location, invUniSigColor);
        setFloat(mKBiLocation, kBi);
        setFloat(mLUTRatio0Location, LUTRatio0);
        setFloat(mLUTRatio1Location, LUTRatio1);
        setFloat(mLUTRatio2Location, LUTRatio2);
    }

    @Override
    public void onDraw(final int cameraTexture,
                       final int targetFrameBuffer,
                       final FloatBuffer shapeBuffer,
                       final FloatBuffer textrueBuffer) {

        clearIfNees();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        // The program is made current before queued tasks run, because those tasks upload uniforms
        // to it.
        GLES20.glUseProgram(mGLProgramId);
        runPendingOnDrawTasks();

        // Without a successful init, queued tasks still drain but nothing is drawn; bindings are
        // reset before returning.
        if (!mInitialized) {
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }

        // The camera frame goes on unit 0, while onInit bound the LUT textures to units 1 to 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1i(mGLUniformTexture, 0);
        shapeBuffer.position(0);

        // Each vertex is two floats, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(mGLPosition, 2,
                GLES20.GL_FLOAT, false, 4 * 2, shapeBuffer);
        GLES20.glEnableVertexAttribArray(mGLPosition);

        textrueBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2,
                GLES20.GL_FLOAT, false, 4 * 2, textrueBuffer);

        GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);

        onPreDraw();
        GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The index count comes from the limit of the base class's drawIndecesBuffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);

        onAfterDraw();

        GLES20.glDisableVertexAttribArray(mGLPosition);
        GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFlush();
    }

    /**
     * Subclass hook that runs after attributes are set and before the clear and draw.
     */
    protected void onPreDraw() {

    }

    /**
     * Subclass hook that runs after the draw call, before attributes and bindings are released.
     */
    protected void onAfterDraw() {

    }

    /**
     * Tasks run while the lock is held, so a runOnDraw call from another thread waits until the
     * queue is drained.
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
        // The flag is cleared first so setters stop queuing updates. Pending tasks are dropped so
        // none of them sets uniforms on the deleted program.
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
        // While disabled, the change is dropped rather than stored.
        if (isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.white = white;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setRosy(float rosy) {
        if (isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.rosy = rosy;
            updateParamsOnDraw();
        }
    }

    @Override
    public void setPink(float pink) {
        if (isDisableFilter) {
            return;
        }
        if (currentParams != null) {
            currentParams.pink = pink;
            updateParamsOnDraw();
        }
    }

    @Override
    public float[] resetServerDefaultParams() {
        float[] defaultParams = null;
        if (beautyFilterConfig != null) {
            BeautyParams params = beautyFilterConfig.getDefaultParams();
            ZLog.i("resetServerDefaultParams params = " + params);
            if (params != null) {
                currentParams = params;
                currentParams.setDisableFilter(isDisableFilter);
                defaultParams = getCurrentParams();
                updateParamsOnDraw();
            }
        }
        return defaultParams;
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
        return new float[]{currentParams.beauty, currentParams.white, currentParams.rosy, currentParams.pink};
    }

    private boolean isDisableFilter = false;

    @Override
    public void setDisableFilter(boolean disableFilter) {
        // Only switching to disabled is pushed into currentParams; switching back to enabled just
        // clears the local flag.
        isDisableFilter = disableFilter;
        if (isDisableFilter && currentParams != null) {
            currentParams.setDisableFilter(isDisableFilter);
            updateParamsOnDraw();
        }
    }



}
