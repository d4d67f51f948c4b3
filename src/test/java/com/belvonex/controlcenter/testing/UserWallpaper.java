package com.belvonex.controlcenter.testing;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Robolectric keeps the wallpaper a user sets but does not hand it back through getDrawable();
 * this shadow returns it (a plain one until a test sets its own), as a device always has one.
 * Use with {@code @Config(shadows = UserWallpaper.class)}.
 */
@Implements(WallpaperManager.class)
public class UserWallpaper extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        // Only the system wallpaper is returned; the lock-screen one is not consulted.
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        // A fresh 108x192 ARGB_8888 bitmap is created on each call when none is set, so callers
        // never get null.
        return new BitmapDrawable(bitmap != null ? bitmap : Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888));
    }
}
