/*
 * Abstract hard video filter that adds a hook receiving the camera texture and a PixelsReader
 * before drawing.
 */
package com.ixvivel.android.medialib.videofilter;

import com.ixvivel.android.medialib.gles.PixelsReader;

/**
 * 可读取pixel的filter
 */
public abstract class ReadableVideoFilter extends BaseHardVideoFilter {

  public abstract void onDrawBefore(int cameraTexture, PixelsReader pixelsReader);
}
