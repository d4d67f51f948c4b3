package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The panel's grab bar: a flat line while the panel moves, bent into a downward chevron as the
 * panel opens fully.
 */
public class DragOutThumb extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress;

    public DragOutThumb(Context context) {
        this(context, null);
    }

    public DragOutThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xCCFFFFFF);
    }

    /**
     * @param progress slide progress from 0 (closed) to 1 (open); only the last 30% bends the bar.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a third of the view's height. Every edge is inset by half a stroke, so the
        // round caps and joins stay inside the view.
        float stroke = getHeight() / 3f;
        paint.setStrokeWidth(stroke);
        // Only progress from 0.7 to 1 bends the bar, clamped to 0..1. For example, 0.85 gives
        // (0.85 - 0.7) / 0.3 = 0.5, half bent, and anything at or below 0.7 gives a flat line.
        float bend = Math.max(0f, Math.min(1f, (progress - 0.7f) / 0.3f));
        float left = getPaddingLeft() + stroke / 2;
        float right = getWidth() - getPaddingRight() - stroke / 2;
        float top = stroke / 2;
        float bottom = getHeight() - stroke / 2;
        float mid = (top + bottom) / 2;
        path.reset();
        // The two ends rise toward the top inset while the midpoint sinks toward the bottom inset.
        // At bend 1 the chevron spans the full stroke-inset height.
        path.moveTo(left, mid - (mid - top) * bend);
        path.lineTo((left + right) / 2, mid + (bottom - mid) * bend);
        path.lineTo(right, mid - (mid - top) * bend);
        canvas.drawPath(path, paint);
    }
}
