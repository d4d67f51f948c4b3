package com.belvonex.controlcenter.record;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Sizes for a screen recording, read from the default display when created: the screen as it is
 * shown now (virtual display and screenshots), the video size (the screen rounded down to even
 * sides, as the H.264 encoder needs) and the base size (the screen in its natural orientation, for
 * bit rates that do not change with rotation).
 */
public class ScreenConfig {
  private final int screenWidth;
  private final int screenHeight;
  private final int screenDpi;
  private final int baseWidth;
  private final int baseHeight;

  public ScreenConfig(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    // Real metrics include the system bars, so the size is the full panel in the current
    // orientation.
    display.getRealMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    screenDpi = metrics.densityDpi;

    int rotation = display.getRotation();
    // At 90 or 270 degrees the sides are swapped back. A 2340x1080 landscape reading gives a base
    // of 1080x2340.
    boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    baseWidth = rotated ? screenHeight : screenWidth;
    baseHeight = rotated ? screenWidth : screenHeight;
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public int getScreenDpi() {
    return screenDpi;
  }

  public int getVideoWidth() {
    // Clearing the lowest bit rounds down to even: 1081 becomes 1080, and 1080 stays 1080.
    return screenWidth & ~1;
  }

  public int getVideoHeight() {
    return screenHeight & ~1;
  }

  public int getBaseWidth() {
    return baseWidth;
  }

  public int getBaseHeight() {
    return baseHeight;
  }

  /**
   * The virtual display mirrors the screen as it is shown, so the frames are already upright and
   * players need no rotation.
   */
  public int getOrientation() {
    return 0;
  }
}
