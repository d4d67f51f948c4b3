package com.belvonex.controlcenter.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Decides from a view's intercepted touch events when a gesture should be taken from its children.
 */
public interface TouchInterceptor {
    boolean shouldIntercept(MotionEvent event);

    boolean isIntercepting();

    void reset();

    /**
     * Intercepts a drag once it has moved past the touch slop and its vertical distance is more
     * than ratio times the horizontal one.
     */
    class Default implements TouchInterceptor {
        private final int touchSlop;
        private final float ratio;
        private float downX;
        private float downY;
        private boolean intercepting;

        public Default(View view, float ratio) {
            this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            this.ratio = ratio;
        }

        @Override
        public boolean shouldIntercept(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates keep the distance measured against the screen, even
                    // if the view itself moves during the drag.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    intercepting = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dX = Math.abs(event.getRawX() - downX);
                    float dY = Math.abs(event.getRawY() - downY);
                    // Once set, intercepting stays true until the gesture ends or a new down
                    // arrives. For example, with slop 8 and ratio 2, dY 20 and dX 9 intercept (20
                    // > 18), while dX 11 does not (20 < 22).
                    if (!intercepting && dY > touchSlop && dY > dX * ratio) {
                        intercepting = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The result is read before reset() clears it, so the closing event still
                    // reports whether the gesture was taken.
                    boolean result = intercepting;
                    reset();
                    return result;
            }
            // Other actions, such as extra pointers, just report the current state.
            return intercepting;
        }

        @Override
        public boolean isIntercepting() {
            return intercepting;
        }

        @Override
        public void reset() {
            intercepting = false;
        }
    }
}
