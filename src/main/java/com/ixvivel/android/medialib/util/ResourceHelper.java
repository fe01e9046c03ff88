package com.ixvivel.android.medialib.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the shaders (raw resources) and LUT images (assets) that the beauty filters load; a
 * missing resource gives null, which the filter's onInit then fails on.
 */
public class ResourceHelper {

    /**
     * Decoded as UTF-8, with the whole resource held in memory.
     */
    public static String getStringFromRaw(Resources resources, int id) {
        try (InputStream is = resources.openRawResource(id)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toString("UTF-8");
        } catch (IOException | Resources.NotFoundException e) {
            ZLog.e("getStringFromRaw " + id, e);
            return null;
        }
    }

    /**
     * Null as well when the asset opens but BitmapFactory cannot decode it.
     */
    public static Bitmap getBitmapFromAsset(Resources resources, String name) {
        try (InputStream is = resources.getAssets().open(name)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            ZLog.e("getBitmapFromAsset " + name, e);
            return null;
        }
    }
}
