/*
 * Presents a seek bar upright by measuring and drawing the parent bar with width and height
 * swapped and the canvas rotated. It then draws a thumb icon bitmap at 80% of the view's height.
 * Touch handling is its own. A press scales the view up and schedules a long click. Vertical
 * movement past the touch slop starts tracking, and from then on the finger's height sets the
 * progress. Release or cancel reports the end of tracking and scales the view back down.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.inoty.control.center.R;

public class VerticalSeekbar extends RoundedSeekBar {

    /**
     * Drawable resource for the icon; its bitmap is rendered on the first draw and kept.
     */
    private int thumbResId = R.drawable.ic_info_primary;
    private Bitmap thumbBitmap;

    public VerticalSeekbar(Context context) {
        this(context, null);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null){
            final TypedArray array = getContext().obtainStyledAttributes(
                    attrs, R.styleable.VerticalSeekbar);

            // Falls back to the default icon when no thumb resource is given, as without
            // attributes.
            thumbResId = array.getResourceId(
                    0, R.drawable.ic_info_primary);

            array.recycle();
        }

        // The scaled system slop, used to tell a tap or long press from a vertical drag in
        // onTouchEvent.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void updateThumb(){
        thumbBitmap = loadThumbBitmap(thumbResId);
    }

    private Bitmap loadThumbBitmap(int resId) {
        // Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, so each frame
        // draws the cached pixels.
        Drawable thumbDrawable = AppCompatDrawableManager.get().getDrawable(this.getContext(), resId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(thumbDrawable.getIntrinsicWidth(),
                thumbDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888); // Create a new image bitmap and attach a brand new canvas to it

        //Set the drawable size to canvas size
        canvas.setBitmap(bitmap);
        thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(),
                thumbDrawable.getIntrinsicHeight());

        thumbDrawable.draw(canvas); //draw the drawable to canvas
        return bitmap;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed in exchanged and the result swapped back: in a 60-wide, 300-tall
        // slot the parent measures as if 300 wide and 60 tall, and the view reports its size with
        // width and height swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c){
        c.save();
        // Rotating by -90 degrees after shifting by the height maps the parent's left-to-right
        // drawing onto bottom-to-top, so the low end of the range sits at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        // The thumb bitmap is loaded on the first draw.
        if (thumbBitmap == null) updateThumb();
        super.onDraw(c);
        c.restore();
        // Drawn after restore, so the icon is upright, centred across the width at 80% of the
        // height: a height of 300 and a 24 px icon put its top at 240 - 12 = 228.
        c.drawBitmap(thumbBitmap,
                getWidth()/2 - thumbBitmap.getWidth()/2,
                getHeight() * 0.8f - thumbBitmap.getHeight()/2,
                null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the size on swapped, so the parent works with the rotated dimensions it was
        // measured with.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs when the finger stays down for the long-press timeout without tracking
            // starting.
            performLongClick();
        }
    };
    private boolean isTracking;
    private float touchDownY;
    private int touchSlop;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops ancestors such as scrolling containers from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchDownY = event.getY();
                // Cancelled on release, on cancel, or once tracking starts.
                getHandler().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTracking) {
                    isTracking = false;
                    innerListener.onStopTrackingTouch(this);
                }
                getHandler().removeCallbacks(longPressRunnable);
                animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Tracking starts only after vertical movement past the slop; the event that
                // crosses the slop starts tracking but does not yet move the progress.
                if (!isTracking && Math.abs(event.getY() - touchDownY) > touchSlop) {
                    innerListener.onStartTrackingTouch(this);
                    getHandler().removeCallbacks(longPressRunnable);
                    isTracking = true;
                } else if (isTracking) {
                    int progress = android.support.v4.math.MathUtils.clamp(
                            getMax() - (int) (10000f * event.getY() / getHeight()), 0, getMax());
                    markUserChange();
                    if (progress >= 0) setProgress(progress);
                    else setProgress(0);
                    // Calls onSizeChanged with the current size, which passes it on swapped to the
                    // parent after each progress change.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pivot at the centre, so the press scale-up grows evenly around the middle.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
    }
}
