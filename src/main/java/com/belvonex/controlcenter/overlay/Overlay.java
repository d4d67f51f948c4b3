package com.belvonex.controlcenter.overlay;

import android.view.View;

/**
 * One window shown by an OverlayManager. show and hide run the overlay's own animations and call
 * back the manager's onOverlayShown and removeOverlay when done.
 */
public interface Overlay {

    void show(boolean animate);

    void hide(boolean animate);

    void release();

    /**
     * @return delay in ms before this overlay is shown after an overlay of the given class was
     * hidden.
     */
    int getDelayFor(Class<? extends Overlay> overlayClass);

    /**
     * @return the view added to the window manager for this overlay.
     */
    View getViewForOverlay();

    /**
     * Layer 0 unless an overlay overrides it for the given type.
     */
    default int getLayerFor(Class type) {
        return 0;
    }

    /**
     * Dispatches to show or hide, passing the same animate flag.
     */
    default void setShown(boolean shown, boolean animate) {
        if (shown) show(animate);
        else hide(animate);
    }

    /**
     * Same as release unless overridden.
     */
    default void dispose() {
        release();
    }

    default void refresh() {
    }

    default void reset() {
    }
}
