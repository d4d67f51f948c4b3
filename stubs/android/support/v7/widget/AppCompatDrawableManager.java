// Stand-in for the support library's AppCompatDrawableManager: loads drawables through the
// platform Context.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {
    private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

    public static AppCompatDrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        // Plain platform lookup only; the support library's manager also applies its own tinting
        // and vector drawable inflation.
        return context.getDrawable(resId);
    }
}
