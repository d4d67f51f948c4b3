/*
 * Base for the control panels. The constructor puts a full-size ImageView at child index 0, behind
 * everything subclasses add later, showing a blurred copy of the bitmap wallpaper. The class also
 * holds an optional click listener that subclasses call through getControlViewListener.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvonex.controlcenter.util.ViewUtils;

import image.blur.drawable.builder.BlurBuilder;

public abstract class WallpaperRelativeLayout extends RelativeLayout {
	/**
	 * Null until setControlViewListener is called.
	 */
	private OnControlClickListener controlListener;

	public WallpaperRelativeLayout(Context context) {
		super(context);
		// Runs before any subclass constructor body, so an override of setupBackground cannot rely
		// on subclass fields.
		setupBackground();
	}

	protected void setupBackground() {
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Index 0 draws beneath every view inflated later.
		addView(imageView, 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapDrawable wallPaperDrawable = ViewUtils.bitmapWallpaper(getContext());
		// Only a bitmap wallpaper is used; without one the background stays empty. The image is
		// downsampled by 8 and blurred with radius 20.
		if (wallPaperDrawable == null) return;
		imageView.setImageDrawable(BlurBuilder.with(getContext()).from(wallPaperDrawable).sampling(8).radius(20).build());
	}

	public void setControlViewListener(
			OnControlClickListener controlListener) {
		this.controlListener = controlListener;
	}

	public OnControlClickListener getControlViewListener() {
		return controlListener;
	}

	public interface OnControlClickListener {
		void onControlClick();
	}
}
