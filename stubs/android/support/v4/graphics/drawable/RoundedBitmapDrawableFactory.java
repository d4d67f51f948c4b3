// Stand-in for the support library's RoundedBitmapDrawableFactory: create(resources, bitmap) and
// create(resources, stream) make a RoundedBitmapDrawable.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class RoundedBitmapDrawableFactory {
    private RoundedBitmapDrawableFactory() {
    }

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(bitmap, res.getDisplayMetrics().densityDpi);
    }

    public static RoundedBitmapDrawable create(Resources res, InputStream stream) {
        return create(res, BitmapFactory.decodeStream(stream));
    }
}
