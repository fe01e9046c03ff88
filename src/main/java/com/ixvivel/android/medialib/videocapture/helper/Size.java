/*
 * An immutable width and height pair, read through its public fields.
 */
package com.ixvivel.android.medialib.videocapture.helper;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
