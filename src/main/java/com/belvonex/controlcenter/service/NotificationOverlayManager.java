/*
 * Owns a single NotificationDragView, built together with the manager, and returns it both as the
 * only overlay and as the overlay for state 1; other states fall back to OverlayManager.
 */
package com.belvonex.controlcenter.service;

import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.util.overlay.OverlayManager;

public class NotificationOverlayManager extends OverlayManager<SlideOutService> {
    private final NotificationDragView overlayView = new NotificationDragView(this);

    public NotificationOverlayManager(SlideOutService context) {
        super(context);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[] {
                overlayView
        };
    }

    @Override
    protected Overlay overlayForState(int state) {
        switch (state) {
            case 1:
                return overlayView;
            default:
                return super.overlayForState(state);
        }
    }

    /**
     * Reattaches that same view rather than building a new one.
     */
    void finalizeRelease() {
        reattachOverlay(overlayView);
    }

}
