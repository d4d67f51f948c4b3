/*
 * Keeps the underlying SeekBar at a fixed max of 10000 for fine movement and exposes a coarser
 * rounded scale from 0 to roundedMax. The constructor installs an inner listener that receives
 * every change. It converts each one to the rounded scale and calls a RoundedProgressListener only
 * when that value changes, then always passes on the raw callback. The fromUser value given to
 * listeners is this class's own flag, set by markUserChange and cleared after each progress
 * callback. For example, with roundedMax 15, inner progress 3500 gives round(0.35 × 15) =
 * round(5.25) = 5.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RoundedSeekBar extends AppCompatSeekBar {
	/**
	 * False while the superclass constructor runs, so any setMax there is allowed; after
	 * construction any max other than 10000 throws.
	 */
	private boolean maxLocked = false;

	private OnSeekBarChangeListener externalListener;
	private int roundedMax;
	private int roundedProgress;
	private boolean fromUser;

	public RoundedSeekBar(Context context) {
		this(context, null);
	}

	public RoundedSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public RoundedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Goes to the superclass directly, because the override only stores the outside listener.
		super.setOnSeekBarChangeListener(innerListener);
		super.setMax(10000);
		maxLocked = true;
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.externalListener = listener;
	}

	protected final OnSeekBarChangeListener innerListener = new OnSeekBarChangeListener() {
		int newRoundedProgress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			newRoundedProgress = toRoundedProgress(progress);
			// applyProgress stores roundedProgress before moving the bar, so its own update finds
			// no change here and does not call the rounded listener.
			if (newRoundedProgress != RoundedSeekBar.this.roundedProgress) {
				RoundedSeekBar.this.roundedProgress = newRoundedProgress;
				if (externalListener instanceof RoundedProgressListener) {
					((RoundedProgressListener) externalListener).onRoundedProgressChanged(RoundedSeekBar.this, RoundedSeekBar.this.roundedProgress, RoundedSeekBar.this.fromUser);
				}
			}
			if (externalListener != null) {
				// The raw inner progress is passed on, with this class's flag in place of the
				// framework's fromUser.
				externalListener.onProgressChanged(seekBar, progress, RoundedSeekBar.this.fromUser);
			}
			// Cleared after every callback, so one markUserChange covers one change.
			RoundedSeekBar.this.fromUser = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (externalListener != null) {
				externalListener.onStartTrackingTouch(seekBar);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (externalListener != null) {
				externalListener.onStopTrackingTouch(seekBar);
			}
		}
	};

	protected void markUserChange() {
		this.fromUser = true;
	}

	public interface RoundedProgressListener extends OnSeekBarChangeListener {
		void onRoundedProgressChanged(RoundedSeekBar seekBar, int roundedProgress, boolean fromUser);
	}

	public synchronized void setRoundedProgress(int progress) {
		applyProgress(progress, false);
	}

	public void applyProgress(int progress, boolean animate) {
		// Out-of-range values are clamped to 0..roundedMax before comparing.
		progress = android.support.v4.math.MathUtils.clamp(progress, 0, roundedMax);
		if (progress != roundedProgress) {
			roundedProgress = progress;
			// Rounded 5 of 15 maps to round(5 / 15 × 10000) = round(3333.3) = 3333.
			int progressInInnerRange = Math.round((roundedProgress / (float) roundedMax) * 10000f);
			// setProgress with an animate argument exists only from API 24.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				super.setProgress(progressInInnerRange);
			} else {
				super.setProgress(progressInInnerRange, animate);
			}
		}
	}

	public int getRoundedProgress() {
		return roundedProgress;
	}

	public synchronized void setRoundedMax(int max) {
		roundedMax = max;
		// The stored value follows the bar, which keeps its place on the new range.
		roundedProgress = toRoundedProgress(getProgress());
	}

	public int getRoundedMax() {
		return roundedMax;
	}

	public int toRoundedProgress(int innerProgress) {
		return Math.round((innerProgress / 10000f) * roundedMax);
	}

	@Override
	public synchronized void setMax(int max) {
		if (maxLocked && max != 10000) {
			throw new IllegalArgumentException("max value cannot be modified - must be equal to INNER_MAX (10000)." +
					" Use setRoundedMax and setRoundedProgress instead.");
		}
		super.setMax(max);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Override
	public synchronized int getProgress() {
		return super.getProgress();
	}

	@Override
	public synchronized int getMax() {
		return super.getMax();
	}
}
