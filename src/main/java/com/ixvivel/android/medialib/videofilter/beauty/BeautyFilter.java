/*
 * Smooths skin by running a shader program whose uniforms carry Gaussian and bilateral weight
 * terms derived from the beauty level. onInit compiles the shaders, looks up uniforms, scales the
 * level's two base sigmas by the input resolution and uploads the results; setBeautyLevel later
 * recomputes only the level-dependent terms from the stored scaler. mIsInitialized guards both
 * paths and is cleared by onDestroy. onDraw renders the bound texture as indexed triangles into
 * the caller's frame buffer. Level arrays set through setBeautyParams count only from the next
 * onInit or setBeautyLevel.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.opengl.GLES20;

import com.ixvivel.android.medialib.gles.utils.GlUtil;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;

import java.nio.FloatBuffer;

/**
 * 美颜滤镜
 */
@Deprecated public class BeautyFilter extends BaseHardVideoFilter {

  private final String mVertexShader;
  private final String mFragmentShader;

  private int mGLProgramId;

  private int mGLUniformTexture;
  private int mGLTextureCoordinate;

  private int mSingleStepOffsetLocation;
  private int mRWinGa2Location;    // 高斯函数权重量2
  private int mRWinBi2Location;    // 双向滤波函数权重量2
  private int mInvUniSigColor2x2Location;  // 双向滤波标准差2
  private int mAGaLocation;      // 高斯函数均衡量(一般为1：1-R2Win)
  private int mKGaLocation;      // 高斯函数均衡量(一般为1：1)
  private int mASpaceLocation;    // 双向滤波空间权重均衡量(一般为1：1)
  private int mKBiLocation;      // 双向滤波空间均衡量(一般为1：1)

  private boolean mIsInitialized = false;
  private int mGLPosition;

  //美颜强度
  private int mBeautyLevel = 3;

  //半径权重
  private float R_win_ga2;
  private float R_win_bi2;
  private float scaler;

  //高斯滤波模糊
  private float sigmaStdGa;   //高斯操作的目标标准差
  private float sigmaGaBase;
  private float sigmaGa;      //标准差
  private float invSigmaGa2x2;   //下面公式的2σ的倒数值
  private float aGa;        //高斯权重均衡量
  private float kGa;        //高斯操作中的缩放标准差

  //双向滤波磨皮
  private float sigmaStdBi;   //双向操作的目标标准差
  private float sigSpaceBase;
  private float sigSpace;     //标准差
  private float invSigSpace2x2;  //下面公式的2σ的倒数值
  private float aSpace;       //双向滤波空间权重均衡量
  private float kBi;        //双向滤波空间均衡量

  // 调试模式下使用的参数
  private float r = 4.5f;
  private float g = 16.0f;
  private float b = 1.0f;
  private float a = 0.0f;

  private boolean isBeautyTestMode = false;

  // 0 r  1 g  2 b  3 a
  // 基本美颜模式
  private float[] defaultBeautyLevel1Params = new float[] { 5.0f, 3.0f, 0.0f, 0.0f };
  private float[] defaultBeautyLevel2Params = new float[] { 5.0f, 11.0f, 0.0f, 0.0f };
  private float[] defaultBeautyLevel3Params = new float[] { 4.5f, 16.0f, 0.0f, 0.0f };
  private float[] defaultBeautyLevel4Params = new float[] { 3.5f, 27.0f, 0.0f, 0.0f };

  // 初始美颜参数
  private float[] beautyLevel1Params = null;
  private float[] beautyLevel2Params = null;
  private float[] beautyLevel3Params = null;
  private float[] beautyLevel4Params = null;

  public BeautyFilter(int beautyLevel, String vertexShader, String fragmentShader) {
    mVertexShader = vertexShader;
    mFragmentShader = fragmentShader;
    mBeautyLevel = beautyLevel;
  }

  @Override public void onInit(int inputWidth, int inputHeight) {
    // Repeat calls return early; a failed attempt leaves the flag false so the next call retries.
    if (mIsInitialized) {
      return;
    }
    super.onInit(inputWidth, inputHeight);
    // Any exception, such as a shader build failure, is printed and leaves the filter
    // uninitialized.
    try {
      mGLProgramId = GlUtil.createProgram(mVertexShader, mFragmentShader);
      // Keeps this program current for the uniform lookups and uploads that follow.
      GLES20.glUseProgram(mGLProgramId);

      mGLPosition = GLES20.glGetAttribLocation(mGLProgramId, "position");
      mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgramId, "texture");
      mGLTextureCoordinate = GLES20.glGetAttribLocation(mGLProgramId, "inputTextureCoordinate");
      //根据shader中的uniform名字定义获取美颜处理的uniform变量
      mSingleStepOffsetLocation = GLES20.glGetUniformLocation(mGLProgramId, "texOffset");
      //高斯
      mRWinGa2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_R_win_ga2");
      mRWinBi2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_R_win_bi2");
      mAGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_a_ga");
      mKGaLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_ga");
      //双向
      mASpaceLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_a_space");
      mInvUniSigColor2x2Location = GLES20.glGetUniformLocation(mGLProgramId, "p_inv_uni_sigColor2x2");
      mKBiLocation = GLES20.glGetUniformLocation(mGLProgramId, "p_k_bi");
      //美颜处理参数
      if (isBeautyTestMode) {
        sigmaGaBase = r;
        sigSpaceBase = g;
      } else {
        sigmaGaBase = getBeautyFloatArray(mBeautyLevel)[0];
        sigSpaceBase = getBeautyFloatArray(mBeautyLevel)[1];
      }
      // Scales the sigmas by resolution: 1280x720 gives sqrt(921600) = 960, so scaler 0.96 and
      // level 3 sigmaGa = 4.5 * 0.96 = 4.32.
      scaler = (float) (Math.sqrt(inputWidth * inputHeight) / 1000.0);
      R_win_ga2 = 1.04f * 1.04f;
      sigmaGa = sigmaGaBase * scaler;
      invSigmaGa2x2 = 1.0f / (2.0f * sigmaGa * sigmaGa);
      // For sigmaGa 4.32, invSigmaGa2x2 is about 0.0268 and aGa = (1 - exp(-1.0816 * 0.0268)) /
      // 1.0816, about 0.0264; kGa = 4.32 / 1.667, about 2.59.
      aGa = (float) ((1.0 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);
      sigmaStdGa = 2.0f / 1.2f;
      kGa = sigmaGa / sigmaStdGa;

      R_win_bi2 = 1.767f * 1.767f;
      sigSpace = sigSpaceBase * scaler;
      invSigSpace2x2 = 1.0f / (2.0f * sigSpace * sigSpace);
      aSpace = (float) ((1.0 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);
      float sigColor = 70.0f;
      // Color sigma is fixed on a 0-255 scale and normalized to the 0-1 texture range: 1 / (2 *
      // 4900 / 65025), about 6.64.
      float invUniSigColor2x2 = 1.0f / (2.0f * sigColor * sigColor / (255.0f * 255.0f));
      sigmaStdBi = 2.0f / 0.75f;
      kBi = sigSpace / sigmaStdBi;
      // Above 2, kBi is rounded to the nearest even value: level 3 at 1280x720 gives 15.36 / 2.667
      // = 5.76, round(2.88) = 3, so kBi = 6.
      if (kBi > 2.0) {
        kBi = (float) (Math.round(kBi / 2.0) * 2.0);
      }

      setFloat(mRWinGa2Location, R_win_ga2);
      setFloat(mRWinBi2Location, R_win_bi2);
      setFloat(mAGaLocation, aGa);
      setFloat(mKGaLocation, kGa);
      setFloat(mASpaceLocation, aSpace);
      setFloat(mInvUniSigColor2x2Location, invUniSigColor2x2);
      setFloat(mKBiLocation, kBi);

      // Done last, while the program is still current, so texOffset matches the init size.
      setInputSize(inputWidth, inputHeight);

      mIsInitialized = true;
    } catch (Exception e) {
      mIsInitialized = false;
      e.printStackTrace();
    }
  }

  public void setInputSize(float width, float height) {
    setTexelSize(width, height);
  }

  private void setTexelSize(final float w, final float h) {
    //根据定义的uniform变量获取相应的shader中的变量
    setFloatVec2(mSingleStepOffsetLocation, new float[] { 1.0f / w, 1.0f / h });
  }

  @Override public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
    GLES20.glUseProgram(mGLProgramId);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
    GLES20.glUniform1i(mGLUniformTexture, 0);

    // Positions reset to 0 because glVertexAttribPointer reads from the buffer's current position;
    // stride 2 * 4 is two floats per vertex.
    shapeBuffer.position(0);
    GLES20.glVertexAttribPointer(mGLPosition, 2, GLES20.GL_FLOAT, false, 2 * 4, shapeBuffer);
    GLES20.glEnableVertexAttribArray(mGLPosition);

    textrueBuffer.position(0);
    GLES20.glVertexAttribPointer(mGLTextureCoordinate, 2, GLES20.GL_FLOAT, false, 2 * 4, textrueBuffer);
    GLES20.glEnableVertexAttribArray(mGLTextureCoordinate);

    // Subclass hook run with attributes bound but before the viewport, clear and draw.
    onPreDraw();

    GLES20.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // drawIndecesBuffer comes from the base class; its limit is the index count.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);
    GLES20.glFinish();

    // Runs after glFinish and before the state below is unbound.
    onAfterDraw();

    GLES20.glDisableVertexAttribArray(mGLPosition);
    GLES20.glDisableVertexAttribArray(mGLTextureCoordinate);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    GLES20.glUseProgram(0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  protected void onPreDraw() {

  }

  protected void onAfterDraw() {

  }

  /**
   * 设置美颜强度
   * @param beautyLevel 美颜强度：[1,4]：依次增强
   */
  public void setBeautyLevel(int beautyLevel) {
    // The level is stored even before init so onInit uses it; afterwards only level-dependent
    // terms change, while R_win values, color sigma, texel size and scaler stay from the last
    // onInit.
    mBeautyLevel = beautyLevel;
    if (!mIsInitialized) {
      return;
    }
    // 初始化参数
    sigmaGaBase = getBeautyFloatArray(mBeautyLevel)[0];
    sigSpaceBase = getBeautyFloatArray(mBeautyLevel)[1];

    sigmaGa = sigmaGaBase * scaler;
    invSigmaGa2x2 = 1.0f / (2.0f * sigmaGa * sigmaGa);
    aGa = (float) ((1.0 - Math.exp(-R_win_ga2 * invSigmaGa2x2)) / R_win_ga2);
    kGa = sigmaGa / sigmaStdGa;

    sigSpace = sigSpaceBase * scaler;
    invSigSpace2x2 = 1.0f / (2.0f * sigSpace * sigSpace);
    aSpace = (float) ((1.0 - Math.exp(-R_win_bi2 * invSigSpace2x2)) / R_win_bi2);
    kBi = sigSpace / sigmaStdBi;
    if (kBi > 2.0) {
      kBi = (float) (Math.round(kBi / 2.0) * 2.0);
    }

    setFloat(mAGaLocation, aGa);
    setFloat(mKGaLocation, kGa);
    setFloat(mASpaceLocation, aSpace);
    setFloat(mKBiLocation, kBi);
  }

  /**
   * 美颜分级的参数定义
   * @param beautyLevel 美颜等级
   */
  private float[] getBeautyFloatArray(int beautyLevel) {
    // Levels 1 to 4 use the array from setBeautyParams when not null, else the default; any other
    // level gets a fresh array with the level-3 base sigmas. Callers read only indices 0 and 1, so
    // a supplied array needs at least two elements.
    float[] beautyArray = null;
    // 使用后台配置的美颜参数
    switch (beautyLevel) {
      case 1:
        beautyArray = beautyLevel1Params != null ? beautyLevel1Params : defaultBeautyLevel1Params;
        break;
      case 2:
        beautyArray = beautyLevel2Params != null ? beautyLevel2Params : defaultBeautyLevel2Params;
        break;
      case 3:
        beautyArray = beautyLevel3Params != null ? beautyLevel3Params : defaultBeautyLevel3Params;
        break;
      case 4:
        beautyArray = beautyLevel4Params != null ? beautyLevel4Params : defaultBeautyLevel4Params;
        break;
      default:
        break;
    }
    if (beautyArray == null) {
      // 美颜档位异常,使用3档兜底
      beautyArray = new float[] { 4.5f, 16.0f, 1.0f, 0.0f };
    }
    return beautyArray;
  }

  /**
   * 设置美颜参数
   */
  public void setBeautyParams(float[] beautyLevel1, float[] beautyLevel2, float[] beautyLevel3, float[] beautyLevel4) {
    // Stores the arrays without copying; null for a level means its default applies.
    beautyLevel1Params = beautyLevel1;
    beautyLevel2Params = beautyLevel2;
    beautyLevel3Params = beautyLevel3;
    beautyLevel4Params = beautyLevel4;
  }

  @Override public void onDestroy() {
    // Cleared first so a later onInit rebuilds the program instead of returning early.
    mIsInitialized = false;
    GLES20.glDeleteProgram(mGLProgramId);
    super.onDestroy();
  }

  public void setR(float rr) {
    r = rr;
  }

  public void setG(float gg) {
    g = gg;
  }

  public void setB(float bb) {
    b = bb;
  }

  public void setA(float aa) {
    a = aa;
  }

  /**
   * 获取调试控制参数
   */
  private float[] getTestArray() {
    return new float[] { r, g, b, a };
  }

  public void setBeautyTestMode(boolean testFlag) {
    isBeautyTestMode = testFlag;
  }
}
