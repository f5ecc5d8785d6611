// Stand-in for ArcSoft's imageutil (not served): aligns a bitmap for the engine (width a multiple
// of 4, height of 2) and turns it into BGR24 data.
package com.arcsoft.imageutil;

import android.graphics.Bitmap;

public class ArcSoftImageUtil {
    public static Bitmap getAlignedBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth() & ~3, h = bitmap.getHeight() & ~1;
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) return bitmap;
        if (w == 0 || h == 0) return null;
        Bitmap aligned = Bitmap.createBitmap(bitmap, 0, 0, w, h);
        if (recycle) bitmap.recycle();
        return aligned;
    }

    public static byte[] createImageData(int width, int height, ArcSoftImageFormat format) {
        return new byte[width * height * 3];
    }

    public static int bitmapToImageData(Bitmap bitmap, byte[] data, ArcSoftImageFormat format) {
        if (bitmap == null || data == null || format != ArcSoftImageFormat.BGR24) return ArcSoftImageUtilError.CODE_INVALID_PARAM;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (data.length < w * h * 3) return ArcSoftImageUtilError.CODE_INVALID_PARAM;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            data[3 * i] = (byte) pixels[i];
            data[3 * i + 1] = (byte) (pixels[i] >> 8);
            data[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return ArcSoftImageUtilError.CODE_SUCCESS;
    }
}
