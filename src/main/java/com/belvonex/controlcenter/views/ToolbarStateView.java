/*
 * Draws a filled circle in the configured colour behind the image while the view is checked, and
 * gives out the same circle as a clip path through getClipPath. The circle is built on first use
 * from the padded width and height. It is then reused by later draws and clip queries, and dropped
 * after each layout so the next use rebuilds it at the new size. setState switches the fill on or
 * off and redraws.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.inoty.control.center.R;

public class ToolbarStateView extends AppCompatImageView implements ClippedView.ClipPathProvider {

    private Paint paint;
    private Path clipPath;

    private int color;
    private boolean checked = false;

    public ToolbarStateView(Context context) {
        super(context);
        initAttributes(null);
    }

    public ToolbarStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);

    }

    public ToolbarStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.ToolbarStateView);
        // Index 0 is read as the fill colour; with no value the colour is 0, fully transparent, so
        // a checked state shows no fill.
        color = array.getColor(0, 0);

        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    private void updateClipPath() {
        clipPath = new Path();
        // The radius is half the padded width, and the centre is placed within the padded size
        // counted from 0, not from the padding: 48 by 48 with 4 px padding gives centre (20, 20)
        // and radius 20.
        clipPath.addCircle(getPaddedWidth() / 2, getPaddedHeight() / 2,
                getPaddedWidth() / 2, Path.Direction.CCW);
    }

    private int getPaddedWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getPaddedHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath == null) {
            updateClipPath();
        }
        // The circle is painted before super.onDraw so the icon shows on top of it.
        if (checked) canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Dropped after each layout pass because the size may have changed; the next draw or clip
        // query rebuilds it.
        clipPath = null;
    }

    public void setState(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean getState() {
        return checked;
    }

    @Override
    public Path getClipPath(ClippedView clippedView) {
        if (clipPath == null) {
            updateClipPath();
        }
        return clipPath;
    }
}
