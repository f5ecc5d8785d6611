// Stand-in for android_extend's ImageConverter (not served): turns a bitmap into NV21 (2050) data.
package com.guo.android_extend.image;

import android.graphics.Bitmap;

public class ImageConverter {
    private int width, height, format;

    public void initial(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public boolean convert(Bitmap bitmap, byte[] data) {
        if (format != 2050 || bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height
                || data.length < width * height * 3 / 2) return false;
        int[] px = new int[width * height];
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = px[y * width + x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                data[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if (y % 2 == 0 && x % 2 == 0 && uv + 1 < data.length) {
                    data[uv++] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    data[uv++] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        return true;
    }

    public void destroy() {
        width = height = 0;
    }
}
