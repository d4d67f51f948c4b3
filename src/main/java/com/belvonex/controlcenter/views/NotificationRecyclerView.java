/*
 * Fades a RecyclerView's first and last visible rows by the share of their height that lies past
 * the top edge or past the parent's bottom. The alphas are worked out again on every draw, so they
 * follow scrolling. The parent's height is read on draw until it is at least 2 pixels, and is kept
 * after that.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.debug.log.DebugLog;

public class NotificationRecyclerView extends RecyclerView {
    public NotificationRecyclerView(final Context context) {
        super(context);
        init();
    }

    private int parentHeight = 0;
    private float fadeAlpha;

    public NotificationRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Draw must be enabled so that onDraw, which sets the fades, is called for this ViewGroup.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas){
        // A value under 2 is taken as not yet laid out, so the height is read again on later draws
        // until the parent has a real size.
        if(parentHeight<2){
            parentHeight = ((View)getParent()).getHeight();
        }
        // Fade out the first and last children when they are partially scrolled out of view
        for (int n = 0; n < getChildCount(); n++) {
            if (getChildAt(n)!=null){
                final int childHeight = getChildAt(n).getHeight();
                // With a single child only this top fade applies, because the first-child branch
                // is taken before the last-child test.
                if (n == 0){
                    if (getChildAt(n).getTop()<0){
                        // Example: a 100 px row with top -30 gets (-30 + 100) / 100 = 0.7, and a
                        // top of -100 gives 0.
                        fadeAlpha = (float)(getChildAt(n).getTop()+childHeight)/childHeight;
                    }else{
                        fadeAlpha = 1.0f;
                    }
                }else if (n == getChildCount() - 1){
                    if (getChildAt(n).getBottom()>parentHeight){
                        // Example: with a parent 800 px tall, a 100 px row whose bottom is at 840
                        // gets 1 - 40 / 100 = 0.6.
                        fadeAlpha = 1.0f-(float)(getChildAt(n).getBottom()-parentHeight)/childHeight;
                    }else{
                        fadeAlpha = 1.0f;
                    }
                }else{
                    fadeAlpha = 1.0f;
                }
                getChildAt(n).setAlpha(fadeAlpha);
            }else{
                DebugLog.log("child is null");
            }
        }
        super.onDraw(canvas);
    }
}
