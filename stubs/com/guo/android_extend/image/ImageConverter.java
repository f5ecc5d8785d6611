// Stand-in for android_extend (no served package): converts a bitmap into NV21 bytes.
package com.guo.android_extend.image;

import android.graphics.Bitmap;

public class ImageConverter {
    public static final int CP_PAF_NV21 = 2050;
    private int width, height, format;

    public boolean initial(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        return format == CP_PAF_NV21;
    }

    public boolean convert(Bitmap bitmap, byte[] out) {
        if (format != CP_PAF_NV21 || bitmap.getWidth() != width || bitmap.getHeight() != height
                || out.length < width * height * 3 / 2) return false;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return true;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public void destroy() {
    }
}
