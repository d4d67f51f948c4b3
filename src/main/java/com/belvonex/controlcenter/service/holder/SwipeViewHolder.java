/*
 * Adds horizontal swipe handling to notification rows. onTouch routes down, move and up/cancel
 * events to onDown, onMove and onUp. onDown inflates the swipe buttons beside the content on first
 * use, records the touch start and arms delayed pressed and long-press callbacks. onMove starts
 * dragging once horizontal travel passes the threshold and then moves content and buttons together
 * with dampening. onUp picks a resting position from distance plus velocity and animates to it.
 * The per-gesture fields downX, downY, dragging and velocityTracker are reset in onUp, and
 * updateState decides whether the row may be cleared or opened.
 */
package com.belvonex.controlcenter.service.holder;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.debug.log.DebugLog;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.views.LinearLayoutExt;

abstract class SwipeViewHolder<T extends NotificationItem>
        extends ItemViewHolder<T>
        implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener,
        LinearLayoutExt.OnConfigChangeListener {
    /** ID of the swipe button that opens the notification. */
    private static final int SWIPE_ACTION_BUTTON = R.id.btnVHSwipeOpen;
    /** ID of the swipe button that clears the notification. */
    private static final int SWIPE_CLEAR_BUTTON = R.id.btnVHSwipeClose;

    /**
     * Delay in ms before the content shows its pressed state.
     */
    private static final int INITIAL_PRESS_DELAY = 200;
    /** Duration of delay required to start a long press. */
    private static final long LONG_PRESS_DELAY = 1000;


    /** Container for main content. */
    final ViewGroup contentLayout;

    /** Swipe buttons revealed next to the content. */
    LinearLayoutExt swipeButtons;
    /** Whether this notification is currently clearable. */
    boolean clearable = true;
    /** X position of the down event, or -1 when not touched. */
    private float downX = -1;
    /** Velocity tracker to manage swipe movement. */
    private VelocityTracker velocityTracker;
    /**
     * Content translation at touch down, so a drag continues from an already open row.
     */
    private float startOffset = 0;
    /**
     * Travel in px needed on one axis before the gesture counts as a horizontal swipe or a
     * vertical scroll.
     */
    private float swipeThreshold;
    private float downY = -1;
    /**
     * Index 0 sets the pressed state and index 1 fires the long press; both are created together
     * on the first arm.
     */
    private final Runnable[] pressRunnables = new Runnable[2];
    /**
     * Set once horizontal travel passes swipeThreshold; cleared in onUp.
     */
    private boolean dragging = false;
    /** Whether open action can be performed on notification. */
    boolean hasContentIntent = false;
    /** Cached width of the content layout including margins, in px. */
    private int swipeWidth = 0;

    SwipeViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
        contentLayout = itemView.findViewById(R.id.layVHNotificationContent);
        swipeThreshold =
                getContext().getResources().getDimensionPixelSize(R.dimen.notification_swipe_threshold);
        // Without an adapter the row gets no touch or long-click handling at all.
        if (controller != null) {
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
        }
    }

    @Override
    void bindItem(T notification) {
        refreshItem(notification);
    }

    @Override
    void bindData(T item) {
        super.bindData(item);
    }

    void updateState(T item) {
        // Without a content intent, dampen resists right swipes and onUp never opens the
        // notification.
        hasContentIntent = item.getNotification().contentIntent != null;
        // Public-version items can be neither cleared nor long-pressed; otherwise ongoing
        // notifications cannot be cleared and a long press needs actions.
        if (item.isUsePublicVersion()) {
            clearable = false;
            itemView.setLongClickable(false);
        } else {
            clearable = !item.statusBarNotification.isOngoing();
            itemView.setLongClickable(item.getActions() != null);
        }
    }


    @Override
    void partialBind(T item, boolean multiple) {
        super.partialBind(item, multiple);
    }

    @Override
    void bindPayload(T item, Bundle payload) {
        refreshItem(item);
    }

    @Override
    void recycle() {
        // Stop tracking current notification
        closeSwipe(false);
        // Removes pending press callbacks so they do not fire on a row reused for another item.
        cancelLongPress();
    }
    LinearLayoutExt createSwipeButtons() {
        return (LinearLayoutExt) LayoutInflater.from(getContext()).inflate(
                R.layout.vh_notification_swipe_buttons, (ViewGroup) itemView, false);
    }

    private boolean onDown(MotionEvent ev) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Moves the ripple hotspot into content coordinates, since the content may already be
            // translated.
            contentLayout.drawableHotspotChanged(ev.getX() - contentLayout.getTranslationX(), ev.getY());
        }
        // Armed before the swipe setup so that a finger held still still reaches the long press.
        armLongPress();

        // Touch is inside some part of the notification
        // Prepare touch values for expected swipe
        if (swipeButtons == null) {
            // Inflated on the first touch only, then reused: closeSwipe(false) hides the buttons
            // and the else branch shows them again.
            swipeButtons = createSwipeButtons();
            ((ViewGroup) itemView).addView(swipeButtons);

            for (int i = 0; i < swipeButtons.getChildCount(); i++) {
                swipeButtons.getChildAt(i).setOnClickListener(this);
            }
            swipeButtons.setOnConfigChangeListener(this);
        } else {
            swipeButtons.setVisibility(View.VISIBLE);
        }
        // The buttons may have been created after the last bind, so their backgrounds are synced
        // with clearable on every touch.
        updateButtonBackgrounds();

        // Re-measure the content width and place the swipe buttons after the content
        swipeWidth = 0;
        // Places the buttons right after the content's right edge: content 1080 px wide with no
        // translation puts them at x = 1080, just off-screen.
        swipeButtons.setTranslationX(getSwipeWidth() + contentLayout.getTranslationX());

        startOffset = contentLayout.getTranslationX();
        downX = ev.getX();
        downY = ev.getY();
        // A fresh tracker for each gesture; onUp recycles it.
        velocityTracker = VelocityTracker.obtain();
        return true;
    }

    private boolean onMove(MotionEvent ev) {
        // The adapter is refreshed on every move; onUp and each animation frame refresh it too.
        controller.refresh();
        if (dragging && downX > -1 && downY > -1) {
            velocityTracker.addMovement(ev);

            // The content follows the finger from where it started: startOffset 0, downX 500 and
            // current x 300 give -200 before dampening.
            float newTranslation = startOffset + ev.getX() - downX;
            newTranslation = dampen(newTranslation);
            contentLayout.setTranslationX(newTranslation);
            swipeButtons.setTranslationX(newTranslation + getSwipeWidth());

        } else if (Math.abs(downX - ev.getX()) < swipeThreshold) {
            if (Math.abs(downY - ev.getY()) >= swipeThreshold) {
                // Vertical movement: end this touch and let the list handle it
                onUp(ev);
                return false;
            }
        } else if (downX > -1 && downY > -1) {
            // User's finger has dragged beyond our swiping threshold.
            dragging = true;

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            // Disallow parent RecyclerView to intercept this touch event.
            itemView.getParent().requestDisallowInterceptTouchEvent(true);
            cancelLongPress();
        }

        return true;
    }

    private float dampen(float newTranslation) {
        // Rubber-banding: a right swipe with nothing to open moves 3·sqrt(distance), so 100 px of
        // travel moves only 30 px. Past the full button width on the left the overshoot grows the
        // same way: buttons 300 px wide and a translation of -400 give -300 - 3·sqrt(100) = -330.
        if (!hasContentIntent && newTranslation > 0) {
            newTranslation = (float) (Math.sqrt(newTranslation) * 3);
        } else if (newTranslation < -measureWidth(swipeButtons)) {
            float rawTranslation = measureWidth(swipeButtons) + newTranslation;
            newTranslation =
                    (float) (-measureWidth(swipeButtons) - (Math.sqrt(Math.abs(rawTranslation)) * 3));
        }
        return newTranslation;
    }

    private int getSwipeWidth() {
        // 0 means not measured yet; onDown and onConfigChange reset it to force a new measurement.
        if (swipeWidth == 0) {
            swipeWidth = measureWidth(contentLayout);
        }
        return swipeWidth;
    }

    private int measureWidth(View v) {
        // The width includes both horizontal margins and assumes FrameLayout params; any other
        // params type throws ClassCastException.
        int width = v.getMeasuredWidth() + ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin;
        width += ((FrameLayout.LayoutParams) v.getLayoutParams()).rightMargin;
        return width;
    }


    private boolean onUp(MotionEvent ev) {
        controller.refresh();
        cancelLongPress();
        // A plain tap, or a drag released at rest, skips the animation and only resets the gesture
        // state.
        if (dragging && contentLayout.getTranslationX() != 0) {
            // You've released a swipe action; animate it according to velocity and distance
            Interpolator actionInterpolator = new OvershootInterpolator();
            Runnable endAction = null;

            int translationDuration = 1000;
            int actionTranslationDuration = translationDuration;

            final int translationTarget;
            final int swipeButtonsWidth = measureWidth(swipeButtons);
            int desiredWidth = getSwipeWidth() / 3;
            // Velocity is in px per second, capped at a third of the content width, and added to
            // the buttons' offset as a fling bonus. Example: content 900 px caps it at 300;
            // buttons at 700 (offset -200) with velocity -300 give x = -500.
            velocityTracker.computeCurrentVelocity(1000, desiredWidth);
            float x = swipeButtons.getTranslationX() - getSwipeWidth();
            x += velocityTracker.getXVelocity();

            // Past half the button width to the left snaps the buttons open (buttons 300 px wide
            // need x < -150); opening also asks the adapter to collapse this item.
            if (x < -(swipeButtonsWidth / 2)) {
                // Animate open buttons!
                translationTarget = -swipeButtonsWidth;
                controller.collapseNotification(getAdapterPosition());
            } else if (hasContentIntent && x > getSwipeWidth() / 2) {
                // Animate open the notification contents!
                translationTarget = getSwipeWidth();
                actionTranslationDuration = 150;

                endAction = new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.trace();
                        controller.openNotification(getAdapterPosition());
                    }
                };
                actionInterpolator = new DecelerateInterpolator();
            } else {
                // Animate back to the closed position
                translationTarget = 0;
            }
            // 0.75 ms per px of travel, at least 350 and at most 1000 ms, and at most 150 ms for
            // the open action; 600 px of travel gives 450 ms.
            int animationDuration = (int) Math.max(350.0f,
                    Math.abs(contentLayout.getTranslationX() - translationTarget) * .75f);
            animationDuration = Math.min(translationDuration, animationDuration);
            int actionAnimationDuration = Math.min(actionTranslationDuration, animationDuration);
            contentLayout.animate()
                    .translationX(translationTarget)
                    .setInterpolator(actionInterpolator)
                    .withEndAction(endAction)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Keeps the adapter redrawing while the content slides.
                            controller.refresh();
                        }
                    })
                    .setDuration(actionAnimationDuration);

            // The buttons move with the content and stay attached to its right edge.
            swipeButtons.animate()
                    .translationX(translationTarget + getSwipeWidth())
                    .setInterpolator(actionInterpolator)
                    .setDuration(actionAnimationDuration);

        }

        // Release all references since touch/swipe has stopped
        downX = -1;
        downY = -1;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return true;
    }

    void closeSwipe(boolean animated) {
        // An animated close slides the buttons fully out to the item's width; without animation
        // they are hidden outright.
        if (animated && contentLayout.getTranslationX() != 0) {
            int duration = (int) Math.max(350.0f, Math.abs(contentLayout.getTranslationX()) * .75f);
            final Interpolator interpolator = new OvershootInterpolator();
            contentLayout.animate()
                    .withEndAction(null)
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator);

            if (swipeButtons != null) {
                swipeButtons.animate()
                        .translationX(itemView.getWidth())
                        .setInterpolator(interpolator)
                        .setDuration(duration);
            }
        } else {
            // Stop running animations and reset the position immediately.
            contentLayout.animate().cancel();
            if (swipeButtons != null) {
                swipeButtons.animate().cancel();
                swipeButtons.setVisibility(View.GONE);
            }
            contentLayout.setTranslationX(0);
        }
    }

    private void refreshItem(T notification) {
        // State first, because the button backgrounds depend on clearable.
        updateState(notification);
        updateButtonBackgrounds();
    }

    void updateButtonBackgrounds() {
        if (swipeButtons != null) {
            View openButton = swipeButtons.findViewById(SWIPE_ACTION_BUTTON);
            // Padding is read before setBackground and restored after it, because a new background
            // drawable can replace the view's padding.
            int l = openButton.getPaddingLeft();
            int t = openButton.getPaddingTop();
            int r = openButton.getPaddingRight();
            int b = openButton.getPaddingBottom();
            // Clearable rows show the clear button, with the open button drawn as its left
            // segment; otherwise the open button stands alone with the full background.
            if (clearable) { // Still able to be removed, has an X button
                swipeButtons.findViewById(SWIPE_CLEAR_BUTTON).setVisibility(View.VISIBLE);
                openButton.setBackground(
                        ContextCompat.getDrawable(getContext(), R.drawable.notificationios10_left));
                openButton.setPadding(l, t, r, b);
            } else {
                swipeButtons.findViewById(SWIPE_CLEAR_BUTTON).setVisibility(View.GONE);
                openButton.setBackground(
                        ContextCompat.getDrawable(getContext(), R.drawable.notificationios10_background));
                openButton.setPadding(l, t, r, b);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        // The raw action is compared, so secondary-pointer events match no case and return false.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handled = onDown(motionEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                handled = onMove(motionEvent);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = onUp(motionEvent);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view ID fall through and do nothing.
        switch (view.getId()) {
            case SWIPE_ACTION_BUTTON:
                DebugLog.trace();
                controller.openNotification(getAdapterPosition());
                break;

            case SWIPE_CLEAR_BUTTON:
                DebugLog.trace();
                controller.closeNotification(getAdapterPosition());
                break;
        }
    }

    @Override
    public void onConfigChange(Configuration newConfig) {
        // Widths must be measured again after a configuration change
        swipeButtons.post(new Runnable() {
            @Override
            public void run() {
                swipeWidth = 0;
                closeSwipe(false);
            }
        });

    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    private void armLongPress() {
        // Arm the runnables for long press
        if (!itemView.isLongClickable()) {
            return;
        }

        if (pressRunnables[0] == null) {
            pressRunnables[0] = new PressedRunnable();
            pressRunnables[1] = new LongPressRunnable();
        }
        // The pressed state appears after 200 ms and the long press after 1000 ms, unless a drag
        // or release cancels both first.
        itemView.postDelayed(pressRunnables[0], INITIAL_PRESS_DELAY);
        itemView.postDelayed(pressRunnables[1], LONG_PRESS_DELAY);
    }

    private void cancelLongPress() {
        // Null means arm never ran, so nothing was posted.
        if (pressRunnables[0] != null) {
            itemView.removeCallbacks(pressRunnables[0]);
            itemView.removeCallbacks(pressRunnables[1]);
            contentLayout.setPressed(false);
        }
    }

    /**
     * Runnable called after initial touch to simulate pressed state.
     */
    private class PressedRunnable implements Runnable {
        @Override
        public void run() {
            contentLayout.setPressed(true);
        }
    }

    /**
     * Fires the long click, then ends the gesture through onUp; onUp never reads its event, so
     * passing null is accepted.
     */
    private class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            contentLayout.setPressed(false);
            itemView.performLongClick();
            onUp(null);
        }
    }
}
