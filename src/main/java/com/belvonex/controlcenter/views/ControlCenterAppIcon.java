/*
 * An image tile that draws a rounded backdrop behind its image and switches between normal and
 * active images and backdrop colours. On touch it scales up and fades in a white highlight, and it
 * reverses both on release. It also acts as a ClippedView.ClipPathProvider, giving the same
 * rounded outline so a ClippedView sibling can cut the tile's shape out of its background. The
 * bounds rectangle is shared by drawing and clip-path building and is reset on each layout.
 */
package com.belvonex.controlcenter.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.inoty.control.center.R;

public class ControlCenterAppIcon extends AppCompatImageView
    implements View.OnTouchListener, ClippedView.ClipPathProvider {

    /**
     * normalImageRes starts as the srcCompat image from the layout; activeImageRes comes from the
     * styleable attribute and defaults to ic_info_primary.
     */
    private int activeImageRes, normalImageRes;
    private Paint shadowPaint;
    private RectF bounds;
    private Paint highlightPaint;
    private boolean pressed = false;
    private boolean selected = false;
    private boolean animateEnabled;

    public ControlCenterAppIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ControlCenterAppIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attributeSet) {
        // Reads the raw srcCompat resource id from the app namespace so setState(false) can return
        // to the image declared in XML; it is 0 if none was given.
        normalImageRes = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                "srcCompat", 0);
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.ControlCenterAppIcon);
        activeImageRes = a.getResourceId(0, R.drawable.ic_info_primary);
        animateEnabled = a.getBoolean(1, true);
        a.recycle();
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(0xFF000000);
        shadowPaint.setAntiAlias(true);
        // A semi-transparent black backdrop, alpha 130 of 255, is the inactive look.
        shadowPaint.setAlpha(130);
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0xFFFFFFFF);
        // The highlight starts fully transparent and fades in only while pressed.
        highlightPaint.setAlpha(0);
        setOnTouchListener(this);
    }

    public void setImageResources(int normal, int active){
        normalImageRes = normal;
        activeImageRes = active;
        setImageResource(normalImageRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds == null) bounds = new RectF(0, 0, getWidth(), getHeight());
        // The corner radius is a quarter of the height, so 20 px for an 80 px tall icon. The
        // shadow is drawn first, the highlight over it, and the image on top.
        canvas.drawRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, shadowPaint);
        canvas.drawRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, highlightPaint);
        super.onDraw(canvas);
    }

    public void setState(boolean active) {
        if (active){
            // setColor replaces the alpha as well, so the active backdrop is opaque white; the
            // inactive branch has to restore alpha 130 after setting black.
            shadowPaint.setColor(0xFFFFFFFF);
            setImageResource(activeImageRes);
        } else {
            shadowPaint.setColor(0xFF000000);
            shadowPaint.setAlpha(130);
            setImageResource(normalImageRes);
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animatePress();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animateRelease();
                break;
        }
        // Returning false lets normal click handling run alongside the animation.
        return false;
    }

    private void animateRelease() {
        animate().scaleX(1f).scaleY(1f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Fades the highlight from alpha 40 back to 0 over 300 ms, redrawing on each step.
        ValueAnimator animation = ValueAnimator.ofInt(40, 0).setDuration(300);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                highlightPaint.setAlpha((Integer) animator.getAnimatedValue());
                invalidate();
            }
        });
        animation.start();
    }

    private void animatePress() {
        // Pivot at the centre so the 1.1 scale grows evenly on all sides.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        animate().scaleX(1.1f).scaleY(1.1f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        ValueAnimator animation = ValueAnimator.ofInt(0, 40).setDuration(300);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                highlightPaint.setAlpha((Integer) animator.getAnimatedValue());
                invalidate();
            }
        });
        animation.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size may have changed, so onDraw and getClipPath rebuild bounds.
        bounds = null;
    }

    @Override
    public Path getClipPath(ClippedView container) {
        // Bounds are made here too when the container draws before this icon after a layout.
        if (bounds == null) bounds = new RectF(0, 0, getWidth(), getHeight());
        // A new path on each call, so the container never shares state with this icon.
        Path path = new Path();
        path.addRoundRect(bounds, bounds.height() / 4, bounds.height() / 4, Path.Direction.CW);
        // In local coordinates; ClippedView moves it by the position difference.
        return path;
    }
}
