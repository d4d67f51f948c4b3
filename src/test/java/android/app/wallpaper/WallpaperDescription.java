package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the SDK 35 android-all jar
 * lacks; an empty class lets the shadow load.
 */
public final class WallpaperDescription {
}
