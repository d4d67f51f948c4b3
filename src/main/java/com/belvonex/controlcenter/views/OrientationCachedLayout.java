/*
 * Caches the measured size and child bounds for each value of Configuration.orientation, so a
 * later pass in an orientation already seen skips the constraint solver. The first measure in an
 * orientation runs ConstraintLayout and stores the size, and later measures return it. Layout does
 * work only when the orientation differs from the previous pass. It then either runs the real
 * layout and records each child's rectangle, or places the children from the cached rectangles.
 * clearCache forces both to run afresh.
 */
package com.belvonex.controlcenter.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;

public class OrientationCachedLayout extends ConstraintLayout {
	/**
	 * Created lazily in onMeasure and set back to null by clearCache.
	 */
	private Point[] cachedSizes;
	/**
	 * Indexed directly by the orientation constant, which is 0, 1 or 2.
	 */
	private final Rect[][] cachedBounds = new Rect[3][];
	// -1 means no orientation has been laid out yet
	private int lastOrientation = -1;

	public OrientationCachedLayout(Context context) {
		super(context);
	}

	public OrientationCachedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrientationCachedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (cachedSizes == null)
			cachedSizes = new Point[3];
		int currentOrientation = getContext().getResources().getConfiguration().orientation;
		// Worked out once per orientation; later measure specs are ignored for it.
		if (cachedSizes[currentOrientation] == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			cachedSizes[currentOrientation] = new Point(getMeasuredWidth(), getMeasuredHeight());
		} else {
			setMeasuredDimension(cachedSizes[currentOrientation].x, cachedSizes[currentOrientation].y);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int currentOrientation = getContext().getResources().getConfiguration().orientation;
		// Passes in an unchanged orientation skip layout entirely, so children keep their current
		// positions.
		if (currentOrientation != lastOrientation) {
			if (cachedBounds[currentOrientation] == null) {
				super.onLayout(changed, left, top, right, bottom);
				cachedBounds[currentOrientation] = new Rect[getChildCount()];
				for (int i = 0; i < getChildCount(); i++) {
					cachedBounds[currentOrientation][i] = getChildBounds(i);
				}
			} else if (cachedBounds[currentOrientation] != null && cachedBounds[currentOrientation].length == getChildCount()) {
				for (int i = 0; i < getChildCount(); i++) {
					layoutFromCache(currentOrientation, i);
				}
			} else if (cachedBounds[currentOrientation] == null) {
				Log.e("MeasureConstraint", "layoutChildren: missing bounds");
			} else {
				Log.e("MeasureConstraint", "layoutChildren: view count changed but measured cache was not invalidated");
			}
		}
		lastOrientation = currentOrientation;

	}

	private Rect getChildBounds(int i) {

		return new Rect(getChildAt(i).getLeft(), getChildAt(i).getTop(), getChildAt(i).getRight(), getChildAt(i).getBottom());
	}

	private void layoutFromCache(int currentOrientation, int i) {
		getChildAt(i).layout(cachedBounds[currentOrientation][i].left, cachedBounds[currentOrientation][i].top,
				cachedBounds[currentOrientation][i].right, cachedBounds[currentOrientation][i].bottom);
	}

	public void clearCache() {
		cachedSizes = null;
		cachedBounds[Configuration.ORIENTATION_PORTRAIT] = null;
		cachedBounds[Configuration.ORIENTATION_LANDSCAPE] = null;
		// -1 matches no orientation, so the next onLayout runs again.
		lastOrientation = -1;
	}
}
