// Stand-in helper for the ArcSoft face SDK (not served), kept apart so the cloud-face stand-in
// server can reuse it: a face is the region that stands out from the picture's background (the
// mean of its border pixels); its feature is the face's luminance on a 16x16 grid, normalised, so
// one picture compares near 1 with itself and lower with another; a live face has shading
// (its luminance varies), a flat picture has none.
package com.arcsoft.face;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FacePixels {
    public static final int FEATURE_SIZE = 1032;
    private static final int GRID = 16;
    private static final int MAGIC = 0x46534641;
    private static final int STAND_OUT = 40;

    private FacePixels() {
    }

    /** Luminance (0..255) of each pixel of an NV21 (2050), BGR24 (513) or 16-bit (3074) frame; null when the data is too short. */
    public static int[] luma(byte[] data, int width, int height, int format) {
        if (data == null || width <= 0 || height <= 0) return null;
        int n = width * height;
        int[] y = new int[n];
        if (format == 2050 && data.length >= n * 3 / 2) {
            for (int i = 0; i < n; i++) y[i] = data[i] & 0xFF;
        } else if (format == 513 && data.length >= n * 3) {
            for (int i = 0; i < n; i++)
                y[i] = (29 * (data[3 * i] & 0xFF) + 150 * (data[3 * i + 1] & 0xFF) + 77 * (data[3 * i + 2] & 0xFF)) >> 8;
        } else if (format == 3074 && data.length >= n * 2) {
            for (int i = 0; i < n; i++) y[i] = data[2 * i + 1] & 0xFF;
        } else {
            return null;
        }
        return y;
    }

    /** Luminance of ARGB pixels (Bitmap.getPixels, BufferedImage.getRGB). */
    public static int[] luma(int[] argb) {
        int[] y = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            y[i] = (29 * (p & 0xFF) + 150 * ((p >> 8) & 0xFF) + 77 * ((p >> 16) & 0xFF)) >> 8;
        }
        return y;
    }

    /** {left, top, right, bottom} of the region standing out from the border's mean, or null when there is none. */
    public static int[] findFace(int[] luma, int width, int height) {
        long sum = 0;
        int count = 0;
        for (int x = 0; x < width; x++) {
            sum += luma[x] + luma[(height - 1) * width + x];
            count += 2;
        }
        for (int y = 0; y < height; y++) {
            sum += luma[y * width] + luma[y * width + width - 1];
            count += 2;
        }
        int background = (int) (sum / count);
        int left = width, top = height, right = -1, bottom = -1, hits = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma[y * width + x] - background) <= STAND_OUT) continue;
                hits++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        int w = right - left + 1, h = bottom - top + 1;
        if (w < 8 || h < 8 || hits * 2 < w * h) return null;
        return new int[]{left, top, right + 1, bottom + 1};
    }

    private static int[] clamp(int[] box, int width, int height) {
        int l = Math.max(0, Math.min(box[0], width - 1)), t = Math.max(0, Math.min(box[1], height - 1));
        return new int[]{l, t, Math.max(l + 1, Math.min(box[2], width)), Math.max(t + 1, Math.min(box[3], height))};
    }

    private static float mean(int[] luma, int width, int l, int t, int r, int b) {
        long sum = 0;
        for (int y = t; y < b; y++) for (int x = l; x < r; x++) sum += luma[y * width + x];
        return (float) sum / Math.max(1, (r - l) * (b - t));
    }

    /** The feature (FEATURE_SIZE bytes) of the face in box. */
    public static byte[] feature(int[] luma, int width, int[] box) {
        int[] c = clamp(box, width, luma.length / width);
        int w = c[2] - c[0], h = c[3] - c[1];
        float[] cells = new float[GRID * GRID];
        float m = 0;
        for (int i = 0; i < cells.length; i++) {
            int cx = i % GRID, cy = i / GRID;
            int l = c[0] + cx * w / GRID, t = c[1] + cy * h / GRID;
            cells[i] = mean(luma, width, l, t, Math.max(l + 1, c[0] + (cx + 1) * w / GRID), Math.max(t + 1, c[1] + (cy + 1) * h / GRID));
            m += cells[i] / cells.length;
        }
        float var = 0;
        for (float v : cells) var += (v - m) * (v - m) / cells.length;
        float sd = (float) Math.sqrt(var);
        ByteBuffer out = ByteBuffer.allocate(FEATURE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(MAGIC).putInt(cells.length);
        for (float v : cells) out.putFloat(sd > 0 ? (v - m) / sd : 0);
        return out.array();
    }

    /** Similarity 0..1 of two features (their correlation); 0 when either is not a feature. */
    public static float similarity(byte[] a, byte[] b) {
        if (a == null || b == null || a.length < FEATURE_SIZE || b.length < FEATURE_SIZE) return 0;
        ByteBuffer x = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN), y = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (x.getInt() != MAGIC || y.getInt() != MAGIC) return 0;
        int n = x.getInt();
        y.getInt();
        float dot = 0;
        for (int i = 0; i < n; i++) dot += x.getFloat() * y.getFloat();
        return Math.max(0, Math.min(1, dot / n));
    }

    /** Liveness score 0..1: how much the face's luminance varies (a flat picture scores 0). */
    public static float liveness(int[] luma, int width, int[] box) {
        int[] c = clamp(box, width, luma.length / width);
        float m = mean(luma, width, c[0], c[1], c[2], c[3]), var = 0;
        for (int y = c[1]; y < c[3]; y++)
            for (int x = c[0]; x < c[2]; x++) var += (luma[y * width + x] - m) * (luma[y * width + x] - m);
        return Math.min(1f, (float) Math.sqrt(var / ((c[2] - c[0]) * (c[3] - c[1]))) / 32f);
    }

    /** {yaw, pitch, roll} in degrees, from how much brighter one half of the face is than the other. */
    public static float[] angles(int[] luma, int width, int[] box) {
        int[] c = clamp(box, width, luma.length / width);
        int mx = (c[0] + c[2]) / 2, my = (c[1] + c[3]) / 2;
        float l = mean(luma, width, c[0], c[1], mx, c[3]), r = mean(luma, width, mx, c[1], c[2], c[3]);
        float t = mean(luma, width, c[0], c[1], c[2], my), b = mean(luma, width, c[0], my, c[2], c[3]);
        return new float[]{90f * (r - l) / (r + l + 1), 90f * (b - t) / (b + t + 1), 0f};
    }
}
