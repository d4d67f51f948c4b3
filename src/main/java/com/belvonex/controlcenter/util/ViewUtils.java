/*
 * Static view helpers: reading a bitmap wallpaper, copying views' visibility into a ConstraintSet,
 * converting Surface rotation constants into degree differences, and testing bit masks.
 */
package com.belvonex.controlcenter.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintSet;
import android.view.Surface;
import android.view.View;

public abstract class ViewUtils {
    /**
     * The system wallpaper when it is a bitmap; null when there is none, it is another drawable
     * type, or reading it is not permitted.
     */
    public static BitmapDrawable bitmapWallpaper(Context context) {
        try {
            Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
            return wallpaper instanceof BitmapDrawable ? (BitmapDrawable) wallpaper : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Each view's current visibility is recorded under its id. The layout changes only once the
     * caller applies the set.
     */
    public static void applyVisibility(ConstraintSet set, View[] views, View... more) {
        applyVisibility(set, views);
        applyVisibility(set, more);
    }

    public static void applyVisibility(ConstraintSet set, View... views) {
        for (View view : views) {
            set.setVisibility(view.getId(), view.getVisibility());
        }
    }

    /**
     * The result is not normalised. For example, ROTATION_90 to ROTATION_270 gives 90 - 270 =
     * -180, and results range from -270 to 270.
     */
    public static int diffRotation(int rotationFrom, int rotationTo) {
        return rotationToDegrees(rotationFrom) - rotationToDegrees(rotationTo);
    }

    public static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // Any value other than the four Surface constants throws rather than mapping to 0.
                throw new IllegalArgumentException("Invalid rotation argument");
        }
    }

    public static boolean hasFlag(int flags, int flagToCheck) {
        // Every bit of the mask must be set. For flags 0b0110, a mask of 0b0010 gives true and a
        // mask of 0b0011 gives false. A mask of 0 always gives true.
        return (flags & flagToCheck) == flagToCheck;
    }

    /**
     * Each mask is tested whole. An empty mask list gives false.
     */
    public static boolean hasAnyFlag(int flags, int... flagsToCheck) {
        for (int flagToCheck : flagsToCheck) {
            if (hasFlag(flags, flagToCheck)) return true;
        }

        return false;
    }
}
