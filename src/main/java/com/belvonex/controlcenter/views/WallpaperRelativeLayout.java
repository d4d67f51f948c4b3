package com.belvonex.controlcenter.views;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import image.blur.drawable.builder.BlurBuilder;

/**
 * Base for control panels. It puts a blurred copy of the system wallpaper behind the content and
 * holds the panel's click listener.
 */
public abstract class WallpaperRelativeLayout extends RelativeLayout {
	private OnControlClickListener controlListener;

	public WallpaperRelativeLayout(Context context) {
		super(context);
		setupBackground();
	}

	protected void setupBackground() {
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Index 0 puts the image below every child added later, so inflated content draws over it.
		addView(imageView, 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Drawable wallPaperDrawable;
		try {
			wallPaperDrawable = WallpaperManager.getInstance(getContext()).getDrawable();
		} catch (SecurityException e) {
			wallPaperDrawable = null;
		}
		// Only a bitmap wallpaper is used; with none, another drawable type or no permission to
		// read it, the background stays empty. The image is downsampled by 8 and blurred with
		// radius 20.
		if (!(wallPaperDrawable instanceof BitmapDrawable)) return;
		imageView.setImageDrawable(BlurBuilder.with(getContext()).from((BitmapDrawable) wallPaperDrawable).sampling(8).radius(20).build());
	}

	public void setControlViewListener(
			OnControlClickListener controlListener) {
		this.controlListener = controlListener;
	}

	/**
	 * Returns null until setControlViewListener has been called.
	 */
	public OnControlClickListener getControlViewListener() {
		return controlListener;
	}

	public interface OnControlClickListener {
		void onControlClick();
	}
}
