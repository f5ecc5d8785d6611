/*
 * Stand-in helper shared by the cloud face search of the stand-in back-end and the face-SDK
 * stand-in: a "face" is the region of a grey picture that stands out from its background; its
 * feature is that region (with a small margin) scaled down to SIZE x SIZE grey values, centred and
 * normalised. Two features compare as 1 - |a - b| / (|a| + |b|), so a picture matches itself (1)
 * and not a picture of another shape.
 */
package stubs.face;

public final class FaceFeature {
    public static final int SIZE = 16;

    private FaceFeature() {
    }

    /** {left, top, right, bottom} (right/bottom exclusive) of the region that stands out, or null. */
    public static int[] region(int[] grey, int w, int h) {
        if (w < 8 || h < 8) return null;
        long sum = 0;
        int n = 0;
        for (int x = 0; x < w; x++) { sum += grey[x] + grey[(h - 1) * w + x]; n += 2; }
        for (int y = 0; y < h; y++) { sum += grey[y * w] + grey[y * w + w - 1]; n += 2; }
        int bg = (int) (sum / n);
        int maxDiff = 0;
        for (int g : grey) maxDiff = Math.max(maxDiff, Math.abs(g - bg));
        if (maxDiff < 32) return null;
        int limit = maxDiff / 2;
        int[] rows = new int[h], cols = new int[w];
        int count = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (Math.abs(grey[y * w + x] - bg) > limit) { rows[y]++; cols[x]++; count++; }
        if (count < w * h / 100) return null;
        int minRow = Math.max(1, max(rows) / 20), minCol = Math.max(1, max(cols) / 20);
        int top = first(rows, minRow), bottom = last(rows, minRow) + 1;
        int left = first(cols, minCol), right = last(cols, minCol) + 1;
        if (right - left < 4 || bottom - top < 4) return null;
        return new int[]{left, top, right, bottom};
    }

    /** Feature of the region that stands out, or null when no region does. */
    public static float[] of(int[] grey, int w, int h) {
        int[] r = region(grey, w, h);
        if (r == null) return null;
        int mx = (r[2] - r[0]) / 8 + 1, my = (r[3] - r[1]) / 8 + 1;
        int l = Math.max(0, r[0] - mx), t = Math.max(0, r[1] - my);
        int rw = Math.min(w, r[2] + mx) - l, rh = Math.min(h, r[3] + my) - t;
        float[] f = new float[SIZE * SIZE];
        for (int j = 0; j < SIZE; j++)
            for (int i = 0; i < SIZE; i++) {
                int x0 = l + i * rw / SIZE, x1 = Math.max(x0 + 1, l + (i + 1) * rw / SIZE);
                int y0 = t + j * rh / SIZE, y1 = Math.max(y0 + 1, t + (j + 1) * rh / SIZE);
                long s = 0;
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++) s += grey[y * w + x];
                f[j * SIZE + i] = (float) s / ((x1 - x0) * (y1 - y0));
            }
        double mean = 0, var = 0;
        for (float v : f) mean += v;
        mean /= f.length;
        for (float v : f) var += (v - mean) * (v - mean);
        double sd = Math.sqrt(var / f.length);
        for (int i = 0; i < f.length; i++) f[i] = sd == 0 ? 0 : (float) ((f[i] - mean) / sd);
        return f;
    }

    /** Similarity 0..1 of two features. */
    public static float similarity(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 0;
        double d = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            d += (a[i] - b[i]) * (a[i] - b[i]);
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        double norm = Math.sqrt(na) + Math.sqrt(nb);
        return norm == 0 ? 0 : (float) Math.max(0, 1 - Math.sqrt(d) / norm);
    }

    /** Grey values (0..255) of packed RGB pixels. */
    public static int[] grey(int[] rgb) {
        int[] g = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            g[i] = (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
        }
        return g;
    }

    private static int max(int[] a) {
        int m = 0;
        for (int v : a) m = Math.max(m, v);
        return m;
    }

    private static int first(int[] a, int min) {
        for (int i = 0; i < a.length; i++) if (a[i] >= min) return i;
        return 0;
    }

    private static int last(int[] a, int min) {
        for (int i = a.length - 1; i >= 0; i--) if (a[i] >= min) return i;
        return a.length - 1;
    }
}
