package com.ixvivel.android.medialib;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's GLES20 shadow with a little more of a GPU for the tests: each looked-up uniform
 * gets its own location and keeps the last value set to it, and glReadPixels fills the buffer with
 * one RGBA colour.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * A uniform's location is its index in this list. Every lookup appends, so a name looked up
     * twice gets two locations that both map back to it.
     */
    private static final List<String> locations = new ArrayList<>();
    private static final Map<String, float[]> uniforms = new HashMap<>();
    /**
     * Tests set this before a read. reset() puts it back to all zeros.
     */
    public static byte[] pixelColor = {0, 0, 0, 0};
    public static int readPixelsCount;

    public static void reset() {
        locations.clear();
        uniforms.clear();
        pixelColor = new byte[]{0, 0, 0, 0};
        readPixelsCount = 0;
    }

    /**
     * The uniform names looked up since the last reset.
     */
    public static List<String> uniformNames() {
        return locations;
    }

    /**
     * The values last set to the named uniform, or null when none was set.
     */
    public static float[] uniform(String name) {
        return uniforms.get(name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        locations.add(name);
        // Locations count up from 0 across all programs; the program argument is ignored.
        return locations.size() - 1;
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        uniforms.put(locations.get(location), new float[]{x});
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        // Count vec2 values take 2 * count floats. For example, count 1 at offset 0 copies v[0]
        // and v[1].
        uniforms.put(locations.get(location), Arrays.copyOfRange(v, offset, offset + 2 * count));
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        readPixelsCount++;
        ByteBuffer buffer = (ByteBuffer) pixels;
        // Whole 4-byte pixels are written from the current position, and a tail shorter than four
        // bytes is left untouched. Any Buffer other than a ByteBuffer fails the cast.
        while (buffer.remaining() >= 4) {
            buffer.put(pixelColor);
        }
    }
}
