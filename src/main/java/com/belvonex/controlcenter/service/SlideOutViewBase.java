/*
 * Drives a thin overlay window that the user drags vertically to pull a content panel in or out. A
 * touch down records the start window y and raw finger y. Each move clamps the new y to
 * 0..displayHeight - thumbSize, writes it into the window layout params, reports slide progress to
 * the content and asks the host to re-lay the window. On release the tracked velocity may extend
 * the target, SnapHelper picks the end y, and a ValueAnimator drives moveToY there. Subclasses
 * supply the thumb view, content and gravity; show builds the content and views on its first call,
 * which moveToY and onConfigurationChanged rely on.
 */
package com.belvonex.controlcenter.service;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.SnapHelper;
import com.belvonex.controlcenter.util.ViewUtils;
import com.belvonex.controlcenter.overlay.Overlay;
import com.belvonex.controlcenter.util.overlay.OverlayManager;

/**
 * Base class for the overlays.
 */
abstract class SlideOutViewBase<OM extends OverlayManager, CONTENT extends SlideOutContentAbs<OM>>
        extends ConstraintLayout implements View.OnTouchListener, Overlay {

    /**
     * Integer division gives 575; velocities below this magnitude are ignored when choosing the
     * fling target.
     */
    private static final int FLING_VELOCITY_THRESHOLD = 2300 / 4;

    /**
     * Supplies the context, display rect and window updates; subclasses cast it to their concrete
     * manager.
     */
    protected final OM host;
    /**
     * Height in px of the window, and the amount subtracted from displayHeight to get the
     * draggable range.
     */
    protected final int thumbSize;
    private CONTENT slideOutContent;
    private View draggedView;
    /**
     * @see Gravity
     */
    private int gravity = Gravity.BOTTOM;
    /**
     * Obtained in startDrag, then recycled and nulled in finishDrag.
     */
    private VelocityTracker velocityTracker;
    /**
     * Cached from the host's display rect on each show and configuration change; used for drag
     * bounds and slide fractions.
     */
    private int displayHeight;
    /**
     * Window y at drag start; each move adds the raw finger offset from touchStartRawY to it.
     */
    private int startY;
    private float touchStartRawY;
    private Animator flingAnimator;
    /**
     * Set once the first show call has built content and views; later calls only refresh
     * displayHeight.
     */
    private boolean initialized = false;
    /**
     * Posted to the content's queue rather than run inline, so the thumb is hidden after the
     * current move is handled.
     */
    private Runnable hideThumbRunnable = new Runnable() {
        @Override
        public void run() {
            getDragThumb().setVisibility(View.INVISIBLE);
        }
    };

    SlideOutViewBase(OM host, int thumbSizeRes) {
        this(host, thumbSizeRes, 0);
    }

    SlideOutViewBase(OM host, int thumbSizeRes, int defStyle) {
        // Uses the host's context and passes no attribute set.
        super(host.getContext(), null, defStyle);
        this.host = host;
        thumbSize = getContext().getResources().getDimensionPixelSize(thumbSizeRes);
    }

    protected abstract
    @NonNull
    View getDragThumb();

    @Override
    public void show(boolean animate) {
        // Refreshed on every call. In the one-time setup, setupDefaultLayout runs before
        // updateLayout, which casts the layout params to WindowManager.LayoutParams.
        displayHeight = host.getDisplayRect().height();
        if (!initialized) {
            host.setupDefaultLayout(this);
            slideOutContent = createContent();
            initViews();
            updateLayout(false);
            initialized = true;
        }
    }

    abstract void initViews();

    abstract CONTENT createContent();

    /**
     * @return the horizontal gravity flag.
     */
    private int getHorizontalGravity() {
        // Gravity.CENTER is mapped by equality; otherwise only the horizontal bits survive, so
        // END|TOP gives END and BOTTOM|CENTER_HORIZONTAL gives CENTER_HORIZONTAL.
        if (gravity == Gravity.CENTER) return Gravity.CENTER_HORIZONTAL;
        return ((gravity & Gravity.START)
                | (gravity & Gravity.END)
                | (gravity & Gravity.LEFT)
                | (gravity & Gravity.RIGHT)
                | (gravity & Gravity.CENTER_HORIZONTAL));
    }

    private void updateLayout(boolean refresh) {
        // The window is anchored to TOP, so y counts from the display top and bottom placement is
        // expressed through y instead. For example, a display bottom of 1920 and a thumbSize of 48
        // put the window at y 1872.
        gravity = getViewsGravity();
        ((WindowManager.LayoutParams) getLayoutParams()).gravity = getHorizontalGravity() | Gravity.TOP;
        getLayoutParams().height = thumbSize;
        if (ViewUtils.hasFlag(gravity, Gravity.BOTTOM)) {
            ((WindowManager.LayoutParams) getLayoutParams()).y = host.getDisplayRect().bottom - thumbSize;
        } else if (ViewUtils.hasFlag(gravity, Gravity.TOP)) {
            ((WindowManager.LayoutParams) getLayoutParams()).y = 0;
        } else {
            throw new IllegalArgumentException("Gravity top or bottom required (sliding to sides NYI");
        }
        // Pushes the change to the host only when asked and attached; the first call, from show,
        // passes false.
        if (refresh && isAttachedToWindow()) host.updateLayout(this);
    }

    /**
     * Parks the window at once at its slid-out target. updateLayout then re-reads getViewsGravity
     * and resets y to the resting position for that gravity, so collapse also applies a changed
     * gravity.
     */
    public final void collapse() {
        cancelFling();
        slideTo(true, false);
        updateLayout(true);
        onHidden();
        if (slideOutContent != null) {
            slideOutContent.onPanelHidden();
        }
    }

    public void onHidden() {
        // empty base class imp
    }

    @Override
    public void release() {
        cancelFling();
        if (slideOutContent != null) {
            slideOutContent.release();
        }
    }

    @Override
    public int getDelayFor(Class<? extends Overlay> overlayClass) {
        return 0;
    }

    abstract int getViewsGravity();

    @Override
    public View getViewForOverlay() {
        return this;
    }

    public final boolean isDragging() {
        // A drag started through this layout's own listener counts, since this view is never its
        // own parent; only drags begun from a direct child are excluded.
        return draggedView != null && !isOwnChild(draggedView);
    }

    boolean isOwnChild(View view) {
        return view.getParent() == this;
    }

    /**
     * @return the width available for the overlay in px.
     */
    public int getDisplayWidth() {
        return host.getDisplayRect().width();
    }

    /**
     * @return the height available for the overlay in px.
     */
    public int getDisplayHeight() {
        return displayHeight;
    }

    protected CONTENT getSlideOutContent() {
        return slideOutContent;
    }

    protected void cancelFling() {
        // Only a running animator is cancelled and cleared; a finished one stays referenced until
        // the next fling replaces it.
        if (flingAnimator != null && flingAnimator.isRunning()) {
            flingAnimator.cancel();
            flingAnimator = null;
        }
    }

    public void vibrateIfEnabled() {
        if (AppPrefs.isVibration(getContext())) {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(50);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        com.debug.log.DebugLog.trace();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(view, motionEvent);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishDrag();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a prior down starts the drag from this event.
                if (draggedView == null) startDrag(view, motionEvent);
                // Example: startY 1872, down at raw y 1900 and a move to 1500 give offset -400 and
                // newY 1472, which is then clamped to 0..displayHeight - thumbSize.
                int offsetY = (int) (motionEvent.getRawY() - touchStartRawY);
                int newY = startY + offsetY;
                int bottom = displayHeight - thumbSize;
                newY = android.support.v4.math.MathUtils.clamp(newY, 0, bottom);
                moveToY(newY);
                host.updateLayout(this);
                // The velocity is tracked in raw coordinates too: the touched view moves with the
                // finger, so its own coordinates hardly change.
                MotionEvent rawEvent = MotionEvent.obtain(motionEvent);
                rawEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
                velocityTracker.addMovement(rawEvent);
                rawEvent.recycle();
                return true;
        }
        return false;
    }

    /**
     * A second start while a drag is active is logged and ignored, keeping the first drag's start
     * values.
     */
    private synchronized void startDrag(View dragThumb, MotionEvent event) {
        if (this.draggedView != null) {
            Log.e("SlideOutViewAbs", "startDragEvent: drag event is already active! Triggered by " + this.draggedView);
            return;
        }
        vibrateIfEnabled();
        velocityTracker = VelocityTracker.obtain();
        // Caps the start at the lowest draggable y, the same bound onTouch clamps to, so a window
        // parked lower does not make the first move jump.
        startY = Math.min(getParamsY(), displayHeight - thumbSize);
        touchStartRawY = event.getRawY();
        draggedView = dragThumb;
        cancelFling();
        if (dragThumb.getParent() != null) {
            // Keeps the parent from intercepting the rest of the gesture.
            dragThumb.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A null top does nothing. The fraction measures how far the panel is out; with displayHeight
     * 1920 and thumbSize 48 the range is 1872.
     */
    private void moveToY(Integer top) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        float fract;
        if (top != null) {
            lp.y = top;
            if (ViewUtils.hasFlag(gravity, Gravity.BOTTOM)) {
                // Bottom gravity: y 1872 gives 0 and y 936 gives 0.5, so pulling up raises the
                // fraction.
                fract = 1f - (top / ((float) (displayHeight - thumbSize)));
                slideOutContent.onSlideProgress(top, fract);
            } else {
                // Top gravity: y 936 gives 0.5 and fractPx 24, and the content receives 936 + 24 -
                // 1920 = -960.
                fract = (top / (float) (displayHeight - thumbSize));
                int fractPx = (int) (fract * thumbSize);
                slideOutContent.onSlideProgress(top + fractPx - displayHeight, fract);
            }
            // Any positive progress hides the thumb; a fraction of 0 or below shows it again.
            if (fract > 0) {
                if (slideOutContent.isAttachedToWindow()) {
                    slideOutContent.post(hideThumbRunnable);
                }
            } else {
                getDragThumb().setVisibility(View.VISIBLE);
            }
        }
    }

    private int getParamsY() {
        return ((WindowManager.LayoutParams) getLayoutParams()).y;
    }

    /**
     * @param yFrom      From y pos
     * @param velocityY  initial velocity when finishing drag with user fling
     * @param useAnimate Whether to animate or not
     * @return a ValueAnimator to animate the overlay and the end Y position. Might be null if there's no need to animate.
     */
    private FlingResult createFlingAnimation(int yFrom, float velocityY, boolean useAnimate) {
        Rect rz = host.getDisplayRect();
        float distanceOffset = 0;
        // A fast fling adds the raw velocity value to the start y as a pixel offset; a slower one
        // snaps from the release position alone.
        if (Math.abs(velocityY) >= FLING_VELOCITY_THRESHOLD) {
            distanceOffset = velocityY;
        }
        int newY = SnapHelper.snapToPoint((int) (yFrom + distanceOffset), 0, rz.bottom - thumbSize);
        ValueAnimator animator = null;
        if (useAnimate) {
            // The animation starts from the current window y; yFrom only decides the target.
            animator = ValueAnimator.ofInt(getParamsY(), newY);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int top = (int) animation.getAnimatedValue();
                    moveToY(top);
                    // If the window was detached mid-animation, the fling is cancelled instead of
                    // updating a removed view.
                    if (isAttachedToWindow()) {
                        host.updateLayout(SlideOutViewBase.this);
                    } else {
                        cancelFling();
                    }
                }
            });
            animator.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        } else {
            // Without animation the window jumps straight to the target, and the caller then
            // pushes the layout.
            moveToY(newY);
        }
        return new FlingResult(newY, animator);
    }

    /**
     * Called on up or cancel; without an active drag it only logs.
     */
    private synchronized void finishDrag() {
        if (draggedView == null) {
            Log.e("SlideOutViewAbs", "finishDragAndFling: No view - illegal state");
            return;
        }
        draggedView = null;
        // Velocity comes out in pixels per 1150 ms, the unit passed here, and is used as is by
        // createFlingAnimation.
        velocityTracker.computeCurrentVelocity(1150);
        FlingResult flingAnimation = createFlingAnimation(getParamsY(), velocityTracker.getYVelocity(), true);
        if (flingAnimation.animator != null) {
            // Keeping the animator lets cancelFling stop it when a new drag, collapse or
            // configuration change arrives.
            flingAnimator = flingAnimation.animator;
            flingAnimator.start();
        } else {
            host.updateLayout(this);
            cancelFling();
        }
        try {
            // Recycle failures are ignored so the tracker reference is still cleared.
            velocityTracker.recycle();
        } catch (IllegalStateException ignored) {
        }
        velocityTracker = null;
    }

    private static final class FlingResult {
        private final int targetY;
        private final ValueAnimator animator;

        public FlingResult(int newY, ValueAnimator animator) {
            this.targetY = newY;
            this.animator = animator;
        }
    }

    public void slideTo(boolean slideOut, boolean animate) {
        int y = 0;
        // Bottom gravity: slide out goes to displayHeight and slide in to 0; top gravity is the
        // reverse. The target still passes through SnapHelper with the display-rect bound.
        if (ViewUtils.hasFlag(gravity, Gravity.BOTTOM)) {
            if (slideOut) y = displayHeight;
        } else if (!slideOut) {
            y = displayHeight;
        }
        FlingResult flingAnimation = createFlingAnimation(y, 0, animate);
        if (flingAnimation.animator != null) {
            flingAnimator = flingAnimation.animator;
            flingAnimator.start();
        } else {
            host.updateLayout(this);
            cancelFling();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelFling();
        boolean wasAtBottom;
        // Computed before displayHeight is refreshed; true when the panel was fully out (y 0 for
        // bottom gravity, y at the far end for top gravity).
        if (ViewUtils.hasFlag(gravity, Gravity.TOP)) {
            wasAtBottom = getParamsY() >= (displayHeight - thumbSize);
        } else {
            wasAtBottom = getParamsY() <= 0;
        }
        displayHeight = host.getDisplayRect().height();
        slideOutContent.onConfigChanged(newConfig);
        // Restores the same fully out or fully in state against the new displayHeight, without
        // animation.
        slideTo(!wasAtBottom, false);
    }
}
