// Stand-in for the blur library's render builder (image.blur.render.core.BlurBuilder): blurs a
// bitmap in plain Java with a two-pass box blur of the given radius.
package image.blur.render.core;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurBuilder {
    private Bitmap bitmap;
    private int radius = 1;

    public static BlurBuilder with(Context context) {
        return new BlurBuilder();
    }

    public BlurBuilder from(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public BlurBuilder radius(int radius) {
        this.radius = radius;
        return this;
    }

    public BlurBuilder prepare() {
        return this;
    }

    public BlurBuilder render() {
        bitmap = blur(bitmap, radius);
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Box blur of the bitmap, horizontal then vertical, edges clamped; returns a new bitmap. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        pass(pixels, tmp, w, h, 1, w, radius);
        pass(tmp, pixels, h, w, w, 1, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // Blurs `lines` lines of `len` pixels; step is the distance between neighbours in a line,
    // lineStep between line starts.
    private static void pass(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
        int n = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[base + clamp(i, len) * step];
                a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
                int add = in[base + clamp(i + r + 1, len) * step];
                int sub = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
