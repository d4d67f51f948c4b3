/*
 * Top-anchored, full-width slide-out panel for notifications: it inflates a layout holding a drag
 * thumb, listens to its own touches and uses a NotificationOverlayView as its sliding content.
 * Showing reports to the owning NotificationOverlayManager through onOverlayShown, while hiding
 * asks that manager to remove the overlay and then stops any fling. Many of the other overrides
 * just defer to SlideOutViewBase.
 */
package com.belvonex.controlcenter.service;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.overlay.Overlay;

@SuppressLint("ViewConstructor")
public class NotificationDragView extends SlideOutViewBase implements View.OnTouchListener, Overlay {

    private View dragThumb;

    @Override
    public int getLayerFor(Class type) {
        return super.getLayerFor(type);
    }

    @Override
    public void setShown(boolean shown, boolean animate) {
        super.setShown(shown, animate);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    SlideOutContentAbs createContent() {
        return createNotificationContent();
    }

    @Override
    public int getDisplayHeight() {
        return super.getDisplayHeight();
    }

    @Override
    public int getDisplayWidth() {
        return super.getDisplayWidth();
    }

    @Override
    public View getViewForOverlay() {
        return super.getViewForOverlay();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return super.onTouch(view, event);
    }

    public NotificationDragView(NotificationOverlayManager overlay) {
        // The base gets the drag-handle height resource and the app theme; show, hide and
        // createNotificationContent cast host to NotificationOverlayManager, so this view expects
        // that manager type.
        super(overlay, R.dimen.drag_handle_noti_size_height, R.style.AppTheme);
    }

    @Override
    public void show(boolean animate) {
        super.show(animate);
        ((NotificationOverlayManager)host).onOverlayShown(this, animate);
    }

    @Override
    void initViews() {
        ((WindowManager.LayoutParams)getLayoutParams()).width = WindowManager.LayoutParams.MATCH_PARENT;
        // Width is set to MATCH_PARENT on the existing window params before inflating, so the
        // panel spans the screen width; the thumb is looked up after inflation and returned by
        // getDragThumb.
        inflate(getContext(), R.layout.view_overlay_noti, this);
        dragThumb = findViewById(R.id.viewThumb);
        setOnTouchListener(this);
    }

    /**
     * Unlike show, hide does not call the base: removal goes through the manager, and any fling in
     * progress is cancelled afterwards.
     */
    @Override
    public void hide(boolean animate) {
        ((NotificationOverlayManager) host).removeOverlay(this, animate);
        cancelFling();
    }

    NotificationOverlayView createNotificationContent() {
        return new NotificationOverlayView(this, (NotificationOverlayManager) host);
    }

    @Override
    int getViewsGravity() {
        // Views sit at the top centre, the edge the panel is pulled from.
        return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    }

    @Override
    protected View getDragThumb() {
        return dragThumb;
    }
}
