// Stand-in for the blur library's drawable builder (image.blur.drawable.builder.BlurBuilder):
// downsamples the bitmap by the sampling factor, then box-blurs it with the radius.
package image.blur.drawable.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BlurBuilder {
    private final Context context;
    private BitmapDrawable drawable;
    private int sampling = 1;
    private int radius = 1;

    private BlurBuilder(Context context) {
        this.context = context;
    }

    public static BlurBuilder with(Context context) {
        return new BlurBuilder(context);
    }

    public BlurBuilder from(BitmapDrawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public BlurBuilder sampling(int sampling) {
        this.sampling = Math.max(1, sampling);
        return this;
    }

    public BlurBuilder radius(int radius) {
        this.radius = radius;
        return this;
    }

    public BitmapDrawable build() {
        Bitmap source = drawable.getBitmap();
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / sampling),
                Math.max(1, source.getHeight() / sampling), true);
        Bitmap blurred = image.blur.render.core.BlurBuilder.blur(small, radius);
        return new BitmapDrawable(context.getResources(), blurred);
    }
}
