/*
 * Lets RenderScript's YUV to RGB step run under Robolectric. copyFrom keeps the NV21 bytes on the
 * input allocation, and forEach decodes the input given to setInput into ARGB pixels kept on the
 * output allocation. copyTo then writes those pixels into a bitmap, which stays untouched until
 * forEach has run.
 */
package host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** RenderScript's YUV to RGB intrinsic, which Robolectric lacks: allocations keep their data and NV21 becomes ARGB. */
public class HostRenderScript {
    @Implements(Allocation.class)
    public static class HostAllocation {
        byte[] bytes;
        int[] argb;

        @Implementation
        protected void copyFrom(byte[] d) {
            // Cloned, so later writes to the caller's array don't change what forEach decodes.
            bytes = d.clone();
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            if (argb != null) b.setPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class HostYuvToRgb {
        private Allocation input;

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void forEach(Allocation out) {
            byte[] d = ((HostAllocation) Shadow.extract(input)).bytes;
            int w = out.getType().getX(), h = out.getType().getY();
            int[] argb = new int[w * h];
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    // NV21 puts one V,U pair per 2x2 block after the Y plane; for w=4, h=2, pixel
                    // (3,1) reads uv = 8 + 0*4 + 2 = 10, so V is at 10 and U at 11.
                    int y = d[j * w + i] & 255, uv = w * h + j / 2 * w + (i & ~1);
                    int v = (d[uv] & 255) - 128, u = (d[uv + 1] & 255) - 128;
                    // The sums can leave 0..255: y=255 and v=127 give r of about 433, which is
                    // clamped to 255.
                    int r = clamp(y + 1.402 * v), g = clamp(y - 0.344 * u - 0.714 * v), b = clamp(y + 1.772 * u);
                    argb[j * w + i] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            ((HostAllocation) Shadow.extract(out)).argb = argb;
        }

        private static int clamp(double v) {
            return (int) Math.max(0, Math.min(255, v));
        }
    }
}
