// Stand-in for the support library's rounded bitmap drawable factory, known to the code only by
// its obfuscated name: a(resources, bitmap) and a(resources, stream) make an f_2.
package android.support.v4.c.a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class h {
    private h() {
    }

    public static f_2 a(Resources res, Bitmap bitmap) {
        return new f_2(bitmap, res.getDisplayMetrics().densityDpi);
    }

    public static f_2 a(Resources res, InputStream stream) {
        return a(res, BitmapFactory.decodeStream(stream));
    }
}
