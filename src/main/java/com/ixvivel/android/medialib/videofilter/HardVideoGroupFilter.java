package com.ixvivel.android.medialib.videofilter;

import android.opengl.GLES20;

import com.ixvivel.android.medialib.videocapture.gl.GLHelper;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws its filters in turn: each reads the previous one's output from that filter's frame buffer
 * of the group's size, and the last writes into the target frame buffer. Filters are added and
 * removed on the GL thread with the context current.
 */
public class HardVideoGroupFilter extends BaseHardVideoFilter {
    /**
     * Filter i owns frameBuffers.get(i); frameBuffers matches the first entries of filters.
     */
    private final List<BaseHardVideoFilter> filters = new ArrayList<>();
    /**
     * Per filter, its frame buffer and that frame buffer's texture; empty before onInit.
     */
    private final List<int[]> frameBuffers = new ArrayList<>();

    public HardVideoGroupFilter() {
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    /**
     * After onInit the filter is initialised at the group's size, unless it already has it.
     */
    public void addFilter(BaseHardVideoFilter filter) {
        filters.add(filter);
        // Before onInit the size is 0, and the filter gets its frame buffer when onInit runs.
        if (SIZE_WIDTH > 0) {
            initFilter(filter);
        }
    }

    public void removeFilter(BaseHardVideoFilter filter) {
        int index = filters.indexOf(filter);
        if (index < 0) {
            return;
        }
        // Removing shifts the later filters and their frame buffers down together, which keeps the
        // pairing by index.
        filters.remove(index);
        // Only a filter that was initialised is destroyed; one added before onInit is simply
        // dropped.
        if (index < frameBuffers.size()) {
            filter.onDestroy();
            deleteFrameBuffer(frameBuffers.remove(index));
        }
    }

    /**
     * Takes over all filters of the given group, which is left empty and released.
     */
    public void put(HardVideoGroupFilter group) {
        for (BaseHardVideoFilter filter : group.filters) {
            addFilter(filter);
        }
        // Clearing first keeps onDestroy from destroying the moved filters, so only the old
        // group's frame buffers are deleted.
        group.filters.clear();
        group.onDestroy();
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);
        // Filters that already have a frame buffer keep it.
        for (int i = frameBuffers.size(); i < filters.size(); i++) {
            initFilter(filters.get(i));
        }
    }

    private void initFilter(BaseHardVideoFilter filter) {
        // Skips a second onInit when the filter already has this size, for example one moved in by
        // put from a group of the same size.
        if (filter.SIZE_WIDTH != SIZE_WIDTH || filter.SIZE_HEIGHT != SIZE_HEIGHT) {
            filter.onInit(SIZE_WIDTH, SIZE_HEIGHT);
        }
        if (directionFlag != -1) {
            filter.onDirectionUpdate(directionFlag);
        }
        int[] frameBuffer = new int[1];
        int[] texture = new int[1];
        GLHelper.createCamFrameBuff(frameBuffer, texture, SIZE_WIDTH, SIZE_HEIGHT);
        frameBuffers.add(new int[]{frameBuffer[0], texture[0]});
    }

    private void deleteFrameBuffer(int[] frameBuffer) {
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        // Index 1 of the pair is the texture.
        GLES20.glDeleteTextures(1, frameBuffer, 1);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        // Example with three filters: filter 0 draws cameraTexture into buffer 0, filter 1 draws
        // texture 0 into buffer 1, and filter 2 draws texture 1 into the target. An empty group
        // draws nothing.
        int texture = cameraTexture;
        int last = filters.size() - 1;
        for (int i = 0; i <= last; i++) {
            int frameBuffer = i == last ? targetFrameBuffer : frameBuffers.get(i)[0];
            filters.get(i).onDraw(texture, frameBuffer, shapeBuffer, textrueBuffer);
            texture = frameBuffers.get(i)[1];
        }
    }

    @Override
    public void onDirectionUpdate(int _directionFlag) {
        super.onDirectionUpdate(_directionFlag);
        for (BaseHardVideoFilter filter : filters) {
            filter.onDirectionUpdate(_directionFlag);
        }
    }

    @Override
    public void onDestroy() {
        // Filters stay in the list with zeroed sizes, so a later onInit initialises all of them
        // again with new frame buffers.
        super.onDestroy();
        for (BaseHardVideoFilter filter : filters) {
            filter.onDestroy();
        }
        for (int[] frameBuffer : frameBuffers) {
            deleteFrameBuffer(frameBuffer);
        }
        frameBuffers.clear();
    }

    /**
     * The frame buffer texture that a BeautyFilterProxy draws into, or -1 when there is none or
     * it draws straight into the target.
     */
    @Override
    public int getBeautyFrameBufferTexture() {
        // The last filter is skipped, because it draws into the target instead of its own frame
        // buffer.
        for (int i = 0; i < filters.size() - 1 && i < frameBuffers.size(); i++) {
            if (filters.get(i) instanceof BeautyFilterProxy) {
                return frameBuffers.get(i)[1];
            }
        }
        return -1;
    }
}
