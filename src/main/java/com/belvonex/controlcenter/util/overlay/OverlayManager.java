package com.belvonex.controlcenter.util.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belvonex.controlcenter.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the overlays of a service as windows of overlay type: one overlay per state, plus raw
 * content windows added and removed by the overlays themselves.
 */
public abstract class OverlayManager<S extends Context> {

    private final S context;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Views of the overlays currently added to the window manager. */
    private final List<View> overlayWindows = new ArrayList<>();
    /** Content windows added through addRawOverlay. */
    private final List<View> rawOverlays = new ArrayList<>();

    public OverlayManager(S context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public S getContext() {
        return context;
    }

    public abstract Overlay[] getOverlays();

    /**
     * @return the overlay shown in the given state; none by default.
     */
    protected Overlay overlayForState(int state) {
        return null;
    }

    /**
     * @return the whole display in px.
     */
    public Rect getDisplayRect() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    /**
     * From Android 8.0, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; TYPE_PHONE
     * serves older releases. Both need the draw-over-other-apps permission.
     */
    private static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    private void setLayout(View view, int size, int flags, boolean update) {
        // Width and height both take size. With TOP|LEFT gravity, the x and y of the params count
        // from the screen's top-left corner.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, overlayType(),
                flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(lp);
        // updateLayout ignores a view that is not yet added, so passing update before the first
        // show changes nothing.
        if (update) updateLayout(view);
    }

    /**
     * Small, not focusable window, as for a drag handle.
     */
    public void setupDefaultLayout(View view) {
        setLayout(view, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, false);
    }

    /**
     * Window over the whole screen that does not take key input.
     */
    public void setFullScreenLayout(View view, boolean update) {
        setLayout(view, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, update);
    }

    /**
     * Window over the whole screen that takes key input.
     */
    public void setInputLayout(View view, boolean update) {
        setLayout(view, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, update);
    }

    public void updateLayout(View view) {
        // WindowManager.updateViewLayout throws for a view it does not hold, hence the check.
        if (overlayWindows.contains(view) || rawOverlays.contains(view)) {
            windowManager.updateViewLayout(view, view.getLayoutParams());
        }
    }

    /**
     * Shows the overlay of the state and hides every other one.
     */
    public void setState(int state, final boolean animate) {
        final Overlay shown = overlayForState(state);
        int delay = 0;
        for (Overlay overlay : getOverlays()) {
            // Only overlays whose window is added are hidden. The overlay being shown is never
            // hidden, even when it is already up.
            if (overlay != shown && overlayWindows.contains(overlay.getViewForOverlay())) {
                overlay.hide(animate);
                // The show waits for the longest delay asked after any hidden overlay. Hiding two
                // overlays that ask for 150 and 300 ms delays it by 300 ms.
                if (shown != null) delay = Math.max(delay, shown.getDelayFor(overlay.getClass()));
            }
        }
        // When no overlay belongs to the state, every overlay is hidden and nothing is shown.
        if (shown == null) return;
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show(shown, animate);
                }
            }, delay);
        } else {
            show(shown, animate);
        }
    }

    private void show(Overlay overlay, boolean animate) {
        overlay.show(animate);
        // addWindow does nothing for a view already added, so repeated shows still add only one
        // window.
        addWindow(overlay.getViewForOverlay());
    }

    private void addWindow(View view) {
        if (!overlayWindows.contains(view)) {
            // The view must already carry window layout params from one of the set*Layout methods.
            windowManager.addView(view, view.getLayoutParams());
            overlayWindows.add(view);
        }
    }

    /**
     * Called back by an overlay once it is shown.
     */
    public void onOverlayShown(Overlay overlay, boolean animate) {
        addWindow(overlay.getViewForOverlay());
    }

    /**
     * Called back by an overlay once it is hidden: its window goes away.
     */
    public void removeOverlay(Overlay overlay, boolean animate) {
        View view = overlay.getViewForOverlay();
        // Only a window this manager added is removed, so hiding twice, or hiding an overlay never
        // shown, does nothing. removeViewImmediate detaches the view before returning.
        if (overlayWindows.remove(view)) {
            windowManager.removeViewImmediate(view);
        }
    }

    /**
     * Adds the overlay's window again, e.g. when the service is started once more.
     */
    public void reattachOverlay(Overlay overlay) {
        View view = overlay.getViewForOverlay();
        // A view that already has window params gets its window back without running show.
        // Otherwise show runs without animation.
        if (view.getLayoutParams() instanceof WindowManager.LayoutParams) {
            addWindow(view);
        } else {
            show(overlay, false);
        }
    }

    public void addRawOverlay(View view) {
        if (!rawOverlays.contains(view)) {
            windowManager.addView(view, view.getLayoutParams());
            rawOverlays.add(view);
        }
    }

    public void removeRawOverlay(View view) {
        if (rawOverlays.remove(view)) {
            windowManager.removeViewImmediate(view);
        }
    }

    public void setRawOverlaysVisible(boolean visible) {
        for (View view : rawOverlays) {
            // The windows stay added; GONE only hides their content.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes every window and releases the overlays.
     */
    public void release() {
        // Iterates over a copy because removeRawOverlay removes from rawOverlays.
        for (View view : new ArrayList<>(rawOverlays)) removeRawOverlay(view);
        for (Overlay overlay : getOverlays()) {
            // Runs for every overlay, shown or not; removeOverlay ignores those without a window.
            removeOverlay(overlay, false);
            overlay.release();
        }
    }

    /**
     * Releases on the next pass of the main loop, after the current event is handled.
     */
    public void releaseLazy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }
}
