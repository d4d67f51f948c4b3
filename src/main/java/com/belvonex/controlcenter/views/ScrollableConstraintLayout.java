/*
 * Makes a layout scroll horizontally over children that reach past its right edge, with touch
 * dragging, flinging, spring-back and optional edge glows. onLayout derives contentWidth from the
 * rightmost visible child. onInterceptTouchEvent and onTouchEvent turn horizontal moves past the
 * touch slop into overScrollBy steps. Letting go either flings the OverScroller or springs back
 * into range. computeScroll advances the scroller on each frame, and scrollTo clamps positions to
 * 0..contentWidth - width. A registered listener is told each new and previous horizontal offset.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

public class ScrollableConstraintLayout extends OrientationCachedLayout {
    /**
     * Receives the new and previous horizontal offsets after each scroll change; the vertical
     * offset is not passed.
     */
    public interface ScrollListener {
        void onScrolled(ScrollableConstraintLayout layout, int scrolledX, int oldScrollX);
    }
    private final Rect tempRect = new Rect();
    private OverScroller scroller;
    /**
     * This and the four fields below are filled from ViewConfiguration in initScroller, so they
     * scale with screen density.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int overscrollDistance;
    private int overflingDistance;
    /**
     * X of the active pointer at the last handled event; drag distances are measured from it.
     */
    private int lastMotionX;
    /**
     * The larger of the view width and the rightmost visible child edge; the scroll range is
     * contentWidth - getWidth().
     */
    private int contentWidth;
    private ScrollListener scrollListener;

    public ScrollableConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    public ScrollableConstraintLayout(Context context) {
        this(context, null);
    }

    public ScrollableConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns this so calls can be chained.
     */
    public ScrollableConstraintLayout setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
        return this;
    }


    /**
     * Called before children change their visibility, so the next pass measures and lays out
     * again instead of replaying the cached orientation results.
     */
    public void prepareForLayoutChange() {
        clearCache();
    }

    /**
     * Drops the cached measurements and asks for a new layout pass, after children changed.
     */
    public void refreshLayout() {
        clearCache();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only seeds contentWidth before the first layout so that scroll math has a nonzero width;
        // onLayout replaces it afterwards.
        if (contentWidth == 0) {
            contentWidth = getMeasuredWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starting from the view width means content narrower than the view gives a scroll range
        // of 0.
        contentWidth = getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // GONE children take no space, so their stale right edges must not widen the range.
            if (child.getVisibility() == View.GONE) continue;
            contentWidth = Math.max(contentWidth, child.getRight());
        }

        // Example: with width 400, scrolled to 350, and children shrinking so content reaches 600,
        // 750 > 600 pulls the offset back to 200.
        if (contentWidth == getWidth()) {
            scrollTo(0, 0);
        } else if (getScrollX() + getWidth() > contentWidth) {
            scrollTo(contentWidth - getWidth(), 0);
        }
    }

    private void initScroller() {
        scroller = new OverScroller(getContext());
        // Children get focus first; the layout itself takes focus only when none of them wants it.
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // Needed so the overridden draw runs and paints the edge glows.
        setWillNotDraw(false);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        overscrollDistance = configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        if (getChildCount() == 0) return 0.0f;
        final int length = getHorizontalFadingEdgeLength();
        // Fades in over the first fading-edge length of scroll, e.g. length 40 and scrollX 10 give
        // 0.25.
        if (getScrollX() < length) {
            return (float) getScrollX() / length;
        }
        return 1.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        if (getChildCount() == 0) return 0.0f;
        final int length = getHorizontalFadingEdgeLength();
        // span is the scroll left before the right end: width 400, content 700 and scrollX 250
        // give negativeScrollRange -300 and span 50.
        final int negativeScrollRange = getWidth() - contentWidth;
        final int span = -getScrollX() - negativeScrollRange;
        if (span < length) {
            return (float) span / length;
        }
        return 1.0f;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Once a descendant claims the gesture, the velocity collected so far is dropped.
        if (disallowIntercept) {
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Shared by both touch handlers; it becomes true once a move passes the slop, or at once when
     * a fling is still running as the finger comes down.
     */
    private boolean isDragging = false;
    /**
     * -1 means no pointer is being tracked; it is reset to -1 on up and cancel.
     */
    private int activePointerId = -1;
    private VelocityTracker velocityTracker;

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Clears an existing tracker instead of allocating a new one, so each gesture starts from zero
     * velocity.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Keeps any movement already recorded, unlike resetVelocityTracker.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE && isDragging) {
            return true; //if dragging & events are moved, then intercept the action event.
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    lastMotionX = (int) event.getX();
                    activePointerId = event.getPointerId(0);

                    resetVelocityTracker();
                    velocityTracker.addMovement(event);

                    // Touching down during a running fling counts as a drag straight away, so the
                    // gesture is taken from the children.
                    isDragging = !scroller.isFinished();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    isDragging = false;
                    activePointerId = -1;
                    // springBack returns true only when the offset lies outside 0..range and an
                    // animation back into range has started.
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth - getWidth(), 0, 0)) {
                        postInvalidateOnAnimation();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int activePointerId = this.activePointerId;
                    // -1 here means no DOWN has been seen for this gesture, so there is no
                    // reference x.
                    if (activePointerId == -1) {
                        break;
                    }

                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) {
                        Log.e("GCL", "Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                        break;
                    }

                    final int x = (int)event.getX(pointerIndex);
                    // Only horizontal distance counts, so vertical swipes are left to the
                    // children.
                    final int deltaX = Math.abs(x - lastMotionX);
                    if (deltaX > touchSlop) {
                        // ensure we start dragging
                        isDragging = true;
                        lastMotionX = x;

                        ensureVelocityTracker();
                        velocityTracker.addMovement(event);

                        // Once this layout starts dragging, ancestors are kept from taking over
                        // the gesture.
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A pointer that comes down becomes the tracked one, so the drag follows the
                    // newest finger.
                    final int indexOfPointer = event.getActionIndex();
                    lastMotionX = (int) event.getX(indexOfPointer);
                    activePointerId = event.getPointerId(indexOfPointer);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // onSecondaryPointerUp may switch activePointerId, so the reference x is read
                    // again for whichever pointer is now active.
                    onSecondaryPointerUp(event);
                    final int index = event.findPointerIndex(activePointerId);
                    lastMotionX = (int) event.getX(index);
                    break;
                }
            }
        }
        // Returning true sends CANCEL to the children and routes the rest of the gesture to
        // onTouchEvent.
        return isDragging;
    }

    private EdgeEffect leftEdge;
    private EdgeEffect rightEdge;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event handled here is recorded, DOWN included, so the release velocity covers the
        // whole drag.
        ensureVelocityTracker();
        velocityTracker.addMovement(event);
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A touch during a fling stops it where it is, and the gesture continues as a drag
                // from that spot.
                isDragging = !scroller.isFinished();
                if (isDragging) {
                    // while a scroll is still running, keep the parent from intercepting the touch events
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // Remember where the motion event started
                lastMotionX = (int) event.getX();
                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e("GCL", "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }

                final int x = (int) event.getX(activePointerIndex);
                // A positive deltaX means the finger moved left, which scrolls toward larger x.
                int deltaX = lastMotionX - x;
                if (!isDragging && Math.abs(deltaX) > touchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    isDragging = true;
                    // The slop is taken off so the content does not jump when dragging starts: a
                    // 30 px move with slop 24 scrolls 6 px.
                    if (deltaX > 0) {
                        deltaX -= touchSlop;
                    } else {
                        deltaX += touchSlop;
                    }
                }
                if (isDragging) {
                    // Scroll to follow the motion event
                    lastMotionX = x;
                    final int oldX = getScrollX();
                    // 0 when the content fits the view, so any movement then is overscroll only.
                    final int scrollRange = contentWidth - getWidth();

                    final int overscrollMode = getOverScrollMode();
                    final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS ||
                            (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && scrollRange > 0);

                    // overScrollBy allows up to overscrollDistance past either end and reports the
                    // result through onOverScrolled; a true return means the offset hit that
                    // limit, and the velocity recorded so far is dropped.
                    if (overScrollBy(deltaX, 0, getScrollX(), 0, scrollRange, 0,
                            overscrollDistance, 0, true)) {
                        velocityTracker.clear();
                    }

                    if (canOverscroll) {

                        // Uses the unclamped target, so a pull past either end is seen even when
                        // overScrollBy held the offset back.
                        final int pulledToX = oldX + deltaX;
                        if (pulledToX < 0) {
                            // Pull strength is the drag as a fraction of the width; the
                            // displacement is measured from the bottom for the left glow, matching
                            // its 270-degree rotation in draw.
                            pullEdgeEffect(leftEdge, (float) deltaX / getWidth(),
                                           1.f - event.getY(activePointerIndex) / getHeight());
                            if (!rightEdge.isFinished()) {
                                rightEdge.onRelease();
                            }
                        } else if (pulledToX > scrollRange) {
                            pullEdgeEffect(rightEdge, (float) deltaX / getWidth(),
                                           event.getY(activePointerIndex) / getHeight());
                            if (!leftEdge.isFinished()) {
                                leftEdge.onRelease();
                            }
                        }
                        // Keeps frames coming while either glow is still animating.
                        if (leftEdge != null && (!leftEdge.isFinished() || !rightEdge.isFinished())) {
                            postInvalidateOnAnimation();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP: {
                if (isDragging) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity in pixels per second, capped at the system maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocity = (int)velocityTracker.getXVelocity(activePointerId);
                    if (Math.abs(initialVelocity) > minFlingVelocity) {
                        // Negated because a finger moving right, with positive velocity, scrolls
                        // toward smaller x.
                        fling(-initialVelocity);
                    } else {
                        // A slow release only springs back, and only if the drag left the offset
                        // outside the range.
                        if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth - getWidth(), 0, 0)) {
                            postInvalidateOnAnimation();
                        }
                    }
                    activePointerId = -1;
                    isDragging = false;
                    // The tracker is released at the end of each drag; ensureVelocityTracker
                    // obtains a new one on the next event.
                    recycleVelocityTracker();
                    if (leftEdge != null) {
                        leftEdge.onRelease();
                        rightEdge.onRelease();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (isDragging) {
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth - getWidth(), 0, 0)) {
                        postInvalidateOnAnimation();
                    }
                    activePointerId = -1;
                    isDragging = false;
                    recycleVelocityTracker();
                    if (leftEdge != null) {
                        leftEdge.onRelease();
                        rightEdge.onRelease();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
        }

        // Always consumes the event, so a touch that lands on no child keeps reaching this layout
        // for the whole gesture.
        return true;
    }

    private void pullEdgeEffect(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The two-argument onPull, which places the glow along the edge, exists only from API
            // 21; older versions get the plain pull.
            effect.onPull(deltaDistance, displacement);
        } else {
            effect.onPull(deltaDistance);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Lets the scrollbar size reflect the full content instead of the view width.
        return contentWidth;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // The pointer-index bits of the action say which pointer went up.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // If the active pointer lifted, tracking moves to pointer 0, or to 1 when 0 is the one
            // lifting; velocity restarts because it was measured on the other finger.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = (int) ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }


    public void fling(int velocityX) {
        final int right = getWidth() - getPaddingRight();
        final int left = getPaddingLeft();
        final int visibleWidth = right - left;


        // The fling's upper bound is content width minus the padded-in width, never below 0:
        // content 700, width 400 and 10 px padding on each side give 700 - 380 = 320.
        scroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0, Math.max(0, contentWidth - visibleWidth), 0, 0, 0, 0);

        postInvalidateOnAnimation();
    }


    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state only after a short delay, since a touch may turn into
        // a horizontal scroll.
        return true;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // While the scroller runs, the clamping scrollTo is used, and an offset clamped at an end
        // starts a spring-back; during a finger drag the scroller is finished, so super.scrollTo
        // applies and can hold an offset up to overscrollDistance past either end.
        if (!scroller.isFinished()) {
            scrollTo(scrollX, scrollY);
            if (clampedX) {
                scroller.springBack(getScrollX(), getScrollY(), 0, contentWidth - getWidth(), 0, 0);
            }
        } else {
            super.scrollTo(scrollX, scrollY);
        }

        // Shows the scrollbars after each change of offset.
        awakenScrollBars();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scroll positions are clamped to 0..contentWidth - width horizontally and 0..height
        // vertically. A call that changes nothing is skipped, so no scroll-changed callback fires.
        x = android.support.v4.math.MathUtils.clamp(x, 0, contentWidth - getWidth());
        y = android.support.v4.math.MathUtils.clamp(y, 0, getHeight());
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires for drags, flings and layout corrections alike.
        if (scrollListener!=null) scrollListener.onScrolled(this, l, oldl);
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Edge glows exist only while overscroll is allowed; rightEdge is always created and
        // cleared together with leftEdge, so draw and the release paths test only leftEdge for
        // null.
        if (mode != OVER_SCROLL_NEVER) {
            if (leftEdge == null) {
                final Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
            }
        } else {
            leftEdge = null;
            rightEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the glows appear on top of them.
        super.draw(canvas);
        if (leftEdge != null) {
            final int scrollX = getScrollX();
            if (!leftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                // EdgeEffect draws along the top of its bounds, so rotating by 270 degrees lays it
                // along the left side, and setSize takes height by width to match the rotated
                // axes.
                canvas.rotate(270);

                canvas.translate(-height + getPaddingTop(),
                                 Math.min(0, scrollX));
                leftEdge.setSize(height, getWidth());
                if (leftEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!rightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                // Rotated by 90 degrees for the right side; translating by -contentWidth places
                // the glow at the far end of the content, which is on screen when scrolled to the
                // end.
                canvas.rotate(90);

                canvas.translate(-getPaddingTop(),
                                 -contentWidth);

                rightEdge.setSize(height, width);
                if (rightEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(restoreCount);
            }
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has ended, so this does nothing
        // between flings.
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                final int contentWidth = this.contentWidth;

                final int overscrollMode = getOverScrollMode();
                final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS ||
                        (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && contentWidth > 0);

                // Applies the frame's step through overScrollBy with up to overflingDistance past
                // the ends; this goes through onOverScrolled and its clamping scrollTo.
                overScrollBy(x - oldX, y - oldY, oldX, oldY, contentWidth, 0,
                             overflingDistance, 0, false);

                // Reports the frame's change from the offsets before this step, even when the
                // scroll inside overScrollBy has already reported it.
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);

                if (canOverscroll) {
                    // A glow absorbs the fling speed only on the frame that first crosses an end,
                    // so it is not triggered again on every frame.
                    if (x < 0 && oldX >= 0) {
                        leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                    } else if (x > contentWidth && oldX <= contentWidth) {
                        rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }
                }
            }

            // awakenScrollBars returns true when it has already asked for a redraw; otherwise one
            // is posted here.
            if (!awakenScrollBars()) {
                // Keep on drawing until the animation has finished.
                postInvalidateOnAnimation();
            }
        }
    }
}
