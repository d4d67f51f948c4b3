/*
 * Provides the base layer for slide-out panel content, sized to the full display. Slide progress
 * moves the content and adds or removes this view as a raw overlay through the owner.
 * contentAttached tracks a longer lifetime than the window: onContentAttached runs on the first
 * attach after a cleanup, and onContentDetached only after 5000 ms of being detached or on
 * release(), so brief detaches keep content state.
 */
package com.belvonex.controlcenter.service;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belvonex.controlcenter.util.overlay.OverlayManager;
import com.belvonex.controlcenter.util.ViewUtils;

abstract class SlideOutContentAbs<OM extends OverlayManager> extends FrameLayout {

    protected final SlideOutViewBase<OM, ?> panel;
    protected final OM owner;
    // Releases the children if the content stays detached for a while
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            if (contentAttached) {
                cleanupChildren();
            }
        }
    };
    private boolean contentAttached;

    SlideOutContentAbs(SlideOutViewBase<OM, ?> panel, OM owner) {
        super(owner.getContext());
        this.panel = panel;
        this.owner = owner;
    }


    void onConfigChanged(Configuration newConfig) {

    }

    void onSlideProgress(int yPosition, float progress) {
        // Vertical translation is applied only for top or bottom gravity.
        if (ViewUtils.hasAnyFlag(panel.getViewsGravity(), new int[]{Gravity.BOTTOM, Gravity.TOP})) {
            setContentTranslation(0, yPosition);
        }
        if (progress == 0) {
            // At progress 0 the view leaves the window, unless a drag is still in progress. Any
            // nonzero progress re-adds it if it is detached.
            if (isAttachedToWindow() && !panel.isDragging()) {
                owner.removeRawOverlay(this);
            }
        } else if (!isAttachedToWindow()) {
            owner.addRawOverlay(this);
        }
    }

    protected void setContentTranslation(int x, int yPosition) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setTranslationX(x);
            getChildAt(index).setTranslationY(yPosition);
        }
    }

    public void onPanelHidden() {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        panel.removeCallbacks(null);
        // Cleanup waits 5000 ms; re-attaching in that time cancels it.
        panel.postDelayed(cleanupRunnable, 5000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        panel.removeCallbacks(cleanupRunnable);
        // A re-attach within the grace period finds contentAttached still true, so
        // onContentAttached is not called again.
        if (!contentAttached) {
            onContentAttached();
        }
        contentAttached = true;
    }

    final void cleanupChildren() {
        if (contentAttached) {
            Log.d("SlideOutContentAbs", "cleanupChildren: cleaning up");
            onContentDetached();
            contentAttached = false;
        }
    }

    public void release() {
        if (contentAttached) {
            panel.removeCallbacks(cleanupRunnable);
            cleanupChildren();
        }
    }

    abstract void onContentAttached();

    abstract void onContentDetached();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored, and the view is always measured exactly at the panel's
        // display width and height.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(panel.getDisplayWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panel.getDisplayHeight(), MeasureSpec.EXACTLY)
        );
    }
}
