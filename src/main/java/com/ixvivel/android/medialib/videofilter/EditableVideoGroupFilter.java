/*
 * Wraps a HardVideoGroupFilter so filters can be added or removed at runtime without rebuilding
 * the group, forwarding init, draw, direction changes and destroy to it. It also keeps its own
 * list of filters added through addFilter, allowing one per class, and once per frame hands its
 * own PixelsReader to the readable ones before recycling the reader's buffer. mLock guards that
 * list and the inner group between addFilter, removeFilter, onDrawBefore and onDestroy. onInit
 * runs once, until onDestroy clears the reader.
 */
package com.ixvivel.android.medialib.videofilter;

import android.text.TextUtils;

import com.ixvivel.android.medialib.gles.PixelsReader;
import com.ixvivel.android.medialib.gles.impl.PixelsReaderImpl;
import com.ixvivel.android.medialib.util.ZLog;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 可编辑的视频滤镜组: 仅自定义绘制行为,filter改变无需再重新创建filter对象.
 * 作用:{@link #put(HardVideoGroupFilter)}接口需要直接加载[可读写的HardVideoGroupFilter对象]
 */
public class EditableVideoGroupFilter extends ReadableVideoFilter {

    /**
     * Static, so the three-argument constructor changes it for every instance.
     */
    public static boolean enableClear = false; //是否需要在onDraw（）中添加GLES20.glClear
    private HardVideoGroupFilter innerVideoFilter;
    /**
     * Mirrors filters added through addFilter; only these receive onDrawBefore callbacks.
     */
    private List<BaseHardVideoFilter> editableFilters = new ArrayList<>();
    private int openGLVersion;
    private PixelsReader reader;

    private final Object mLock = new Object();

    public HardVideoGroupFilter getInnerVideoFilter() {
        return innerVideoFilter;
    }

    /**
     * 加载滤镜组
     *
     * @param filter 多滤镜的组
     */
    public void put(HardVideoGroupFilter filter) {
        // Only valid before onDestroy, which sets innerVideoFilter to null.
        innerVideoFilter.put(filter);
    }

    /**
     * @param defaultFilter 默认的滤镜组
     */
    public EditableVideoGroupFilter(HardVideoGroupFilter defaultFilter, int openGLVersion) {
        innerVideoFilter = defaultFilter;
        this.openGLVersion = openGLVersion;
    }

    public EditableVideoGroupFilter(HardVideoGroupFilter defaultFilter, int openGLVersion, boolean enableClear) {
        innerVideoFilter = defaultFilter;
        this.openGLVersion = openGLVersion;
        EditableVideoGroupFilter.enableClear = enableClear;
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        // The reader doubles as an initialized flag, so later calls are ignored even with a
        // different size.
        if (null != reader) return;

        super.onInit(VWidth, VHeight);

        if (null != innerVideoFilter) {
            innerVideoFilter.onInit(VWidth, VHeight);
        }

        // Created for the given GL version and view size, and stopped again in onDestroy.
        reader = PixelsReaderImpl.create(openGLVersion, VWidth, VHeight);
        reader.start();
    }

    /**
     * 逐帧回调
     */
    @Override
    public void onDrawBefore(int fromFrameBufferTexture, PixelsReader reader) {
        // The reader argument is ignored; each readable filter gets this group's own reader
        // instead.
        synchronized (mLock) {
            if (null != editableFilters) {
                for (BaseHardVideoFilter filter : editableFilters) {
                    if (filter instanceof ReadableVideoFilter) {
                        ((ReadableVideoFilter) filter).onDrawBefore(fromFrameBufferTexture, this.reader);
                    }
                }
            }
            if (null != this.reader) {
                // Recycled only after every readable filter has seen this frame.
                this.reader.recycleBuffer();
            } else {
                ZLog.i("EditableVideoGroupFilter`s reader is null");
            }
        }
    }

    /**
     * 逐帧绘制
     */
    @Override
    public void onDraw(FilterTarget target, int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer,
                       FloatBuffer textrueBuffer) {
        // This overload goes straight to the inner group without calling super, unlike the
        // overload below.
        innerVideoFilter.onDraw(target, cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer,
                       FloatBuffer textrueBuffer) {
        super.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
        innerVideoFilter.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
    }

    /**
     * 滤镜逻辑宽高修改
     */
    @Override
    public void onDirectionUpdate(int direction) {
        super.onDirectionUpdate(direction);
        //[注意]需要传递给innerVideoFilter
        innerVideoFilter.onDirectionUpdate(direction);
    }

    /**
     * 同类滤镜只添加一次
     */
    public void addFilter(BaseHardVideoFilter filter) {
        synchronized (mLock) {
            for (BaseHardVideoFilter f : editableFilters) {
                if (TextUtils.equals(f.getClass().getName(), filter.getClass().getName())) {
                    return;
                }
            }
            editableFilters.add(filter);
            // The inner group is updated under the same lock, so onDestroy can't null it between
            // the check and the call.
            if (null != innerVideoFilter) {
                innerVideoFilter.addFilter(filter);
            }
        }
    }

    /**
     * Removal is forwarded to the inner group even when the filter was never in editableFilters.
     */
    public void removeFilter(BaseHardVideoFilter filter) {
        synchronized (mLock) {
            editableFilters.remove(filter);
            if (null != innerVideoFilter) {
                innerVideoFilter.removeFilter(filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Under the lock: the list is cleared and the inner group destroyed and nulled, so later
        // addFilter and removeFilter calls skip it and getBeautyFrameBufferTexture returns -1.
        super.onDestroy();
        synchronized (mLock) {
            editableFilters.clear();
            innerVideoFilter.onDestroy();
            innerVideoFilter = null;
            if (null != reader) {
                reader.stop();
                reader = null;
            }
        }
    }

    @Override
    public int getBeautyFrameBufferTexture() {
        if (null == innerVideoFilter) return -1;
        return innerVideoFilter.getBeautyFrameBufferTexture();
    }

}
