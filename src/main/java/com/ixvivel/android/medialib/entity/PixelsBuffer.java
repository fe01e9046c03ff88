package com.ixvivel.android.medialib.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * RGBA pixels with a valid mark: a buffer is invalid until it has been filled, and becomes invalid
 * again once its reader has consumed it.
 */
public class PixelsBuffer {
    private final ByteBuffer buffer;
    private boolean invalid = true;

    /**
     * Direct and in native byte order, as the GL calls that read pixels into a Java buffer need.
     */
    public static PixelsBuffer allocate(int size) {
        return new PixelsBuffer(ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()));
    }

    /**
     * The buffer is stored as passed, keeping its own order, position and limit.
     */
    public static PixelsBuffer wrap(ByteBuffer buffer) {
        return new PixelsBuffer(buffer);
    }

    private PixelsBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void valid() {
        invalid = false;
    }

    public void invalid() {
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Resets position and limit only; the valid mark is left as it is.
     */
    public void clear() {
        buffer.clear();
    }

    public void position(int position) {
        buffer.position(position);
    }
}
