/*
 * Manages the slide-out service's overlays with a single DragHandleView. It is returned as the
 * only overlay and for state 1, and finalizeRelease() reattaches it.
 */
package com.belvonex.controlcenter.service;

import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.util.overlay.OverlayManager;

public class SlideOutPanelManager extends OverlayManager<SlideOutService> {

    private final DragHandleView dragHandle = new DragHandleView(this);

    public SlideOutPanelManager(SlideOutService service) {
        super(service);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[]{dragHandle};
    }

    @Override
    protected Overlay overlayForState(int state) {
        if (state == 1) {
            return dragHandle;
        }
        // Any other state falls back to the base manager's choice.
        return super.overlayForState(state);
    }

    void finalizeRelease() {
        reattachOverlay(dragHandle);
    }
}
