/*
 * Stretches the drawable to the view's measured size in MATRIX mode, scaling each axis separately,
 * and rotates it when the display rotation changes. fitToView stores the rotation at fit time and
 * the two scale factors. onMeasure reuses them, each time the rotation differs from the last one
 * seen, to rebuild the matrix: the same scale, then a rotation about the view centre by the angle
 * ViewUtils.diffRotation gives between the stored and current rotations.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.controlcenter.util.ViewUtils;

public class FittedMatrixImageView extends AppCompatImageView {

	private final Matrix drawMatrix = new Matrix();
	private final RectF drawBounds = new RectF();
	/**
	 * Set only by fitToView when a drawable is present, and reused by onMeasure so a rotation
	 * keeps the original stretch.
	 */
	private float scaleX, scaleY;
	private int initialRotation;
	/**
	 * Last display rotation applied, so onMeasure rebuilds the matrix only when the rotation
	 * moves.
	 */
	private int lastRotation;



	public FittedMatrixImageView(Context context) {
		super(context);
	}

	public FittedMatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getScaleType() == ScaleType.MATRIX)
			fitToView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The matrix is rebuilt from scratch, not rotated further, so repeated turns do not add
		// up.
		if (getDrawable() != null && getScaleType() == ScaleType.MATRIX && lastRotation != getDisplay().getRotation()) {
			drawBounds.set(getDrawable().getBounds());
			drawMatrix.reset();
			drawMatrix.preScale(scaleX, scaleY);
			drawMatrix.postRotate(ViewUtils.diffRotation(initialRotation, getDisplay().getRotation()),
					getMeasuredWidth() / 2, getMeasuredHeight() / 2);
			lastRotation = getDisplay().getRotation();
			// drawBounds now holds the scaled and rotated image's box; shifting by its left and
			// top puts that box's corner at the view origin.
			drawMatrix.mapRect(drawBounds);
			drawMatrix.postTranslate(-drawBounds.left, -drawBounds.top);
			setImageMatrix(drawMatrix);
		}
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Fitting happens only on a change into MATRIX, not when MATRIX is set again, nor from the
		// parent constructor, which runs before drawMatrix exists and before any drawable is set.
		boolean changedTypeToMatrix = getScaleType() != ScaleType.MATRIX && scaleType == ScaleType.MATRIX;
		super.setScaleType(scaleType);
		if (changedTypeToMatrix && drawMatrix != null) {
			fitToView();
		}
	}

	private void fitToView() {
		// getDisplay is null until attached; the stored rotations then keep their old values.
		if (getDisplay() != null) {
			initialRotation = getDisplay().getRotation();
			lastRotation = initialRotation;
		}
		drawMatrix.reset();
		if (getDrawable() != null) {
			// A 1080x540 view showing a 540x540 drawable gives scaleX 2 and scaleY 1.
			scaleX = (float) getMeasuredWidth() / getDrawableWidth();
			scaleY = (float) getMeasuredHeight() / getDrawableHeight();
			drawMatrix.preScale(scaleX, scaleY);
			setImageMatrix(drawMatrix);
		}
	}

	private int getDrawableWidth() {
		return getDrawable().getIntrinsicWidth();
	}

	private int getDrawableHeight() {
		return getDrawable().getIntrinsicHeight();
	}
}
