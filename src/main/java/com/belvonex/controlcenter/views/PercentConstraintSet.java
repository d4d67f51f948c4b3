/*
 * ConstraintSet.load only reads constraints, so load then reads the same layout XML again with a
 * pull parser. Each element with an android:id gets a PercentConfig holding its app width and
 * height percents, 1 when absent. An include tag recurses into its referenced layout, and a merge
 * root is passed over. applyTo sets these on the LayoutParams of matching direct children. A parse
 * error is printed and leaves whatever entries were read before it.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads per-view width and height percents from layout XML in load and sets them on matching children
 * in applyTo, after the superclass has done its own work in each.
 */
public class PercentConstraintSet extends ConstraintSet {
	/**
	 * Keyed by view id; a later element with the same id replaces the earlier entry, including
	 * ones from included layouts.
	 */
	private final SparseArray<PercentConfig> configs = new SparseArray<>();
	/**
	 * Scratch values shared by parseConstraints and resolvePercent, each rewritten before it is
	 * read.
	 */
	private TypedValue mTmpValue = new TypedValue();
	private int viewId;
	private float widthPercent, heightPercent, percentValue;
	private int percentResId;


	@Override
	public void load(Context context, int constraintLayoutId) {
		super.load(context, constraintLayoutId);
		// Cleared so ids from a layout loaded earlier do not carry over.
		configs.clear();
		try {
			parseConstraints(context, constraintLayoutId);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	// Collects the width/height percents of every view with an id, following <include> tags.
	private void parseConstraints(Context context, int layoutId) throws XmlPullParserException, IOException {
		// try-with-resources closes the parser, including on the recursive calls for include.
		try (XmlResourceParser parser = context.getResources().getLayout(layoutId)) {
			if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
				throw new IOException("Invalid xml - no start document tag found");
			}

			parser.next();
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				// Only start tags with attributes are examined, so a bare include or an element
				// with no id adds nothing.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getAttributeCount() > 0) {
					if (parser.getName().equals("include")) {
						// include's layout attribute has no namespace; 0 means it is absent.
						viewId = parser.getAttributeResourceValue(null, "layout", 0);
						if (viewId > 0) {
							parseConstraints(context, viewId);
						}
					} else if (!parser.getName().equals("merge")) {
						viewId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
						if (viewId > 0) {
							// A missing percent attribute falls back to 1, the full size.
							widthPercent = 1f;
							heightPercent = 1f;
							for (int k = 0; k < parser.getAttributeCount(); k++) {
								if (parser.getAttributeNamespace(k).equals("http://schemas.android.com/apk/res-auto")) {
									if (parser.getAttributeName(k).equals("layout_constraintWidth_percent")) {
										widthPercent = resolvePercent(context, parser, k);
									} else if (parser.getAttributeName(k).equals("layout_constraintHeight_percent")) {
										heightPercent = resolvePercent(context, parser, k);
									}

								}
							}
							configs.put(viewId, new PercentConfig(viewId, widthPercent, heightPercent));
						}
					}
				}

				parser.next();
			}
		}
	}

	private float resolvePercent(Context context, XmlResourceParser attrs, int index) {
		// A resource reference is resolved through Resources; a literal is read as a float, and if
		// that fails the value becomes 1.
		percentResId = attrs.getAttributeResourceValue(index, 0);
		if (percentResId == 0) {
			try {
				percentValue = attrs.getAttributeFloatValue(index, 1f);
			} catch (RuntimeException e) {
				Log.e("ConstraintSetWP", "getResolvedFloatFrom: invalid resource and float value");
				percentValue = 1;
			}
		} else {
			mTmpValue.type = TypedValue.TYPE_FLOAT;
			context.getResources().getValue(percentResId, mTmpValue, true);
			percentValue = mTmpValue.getFloat();
		}
		return percentValue;

	}

	@Override
	public void applyTo(ConstraintLayout constraintLayout) {
		super.applyTo(constraintLayout);
		// With no entries, for example after a failed parse, only an error is logged.
		if (configs.size() < 1) {
			Log.e("ConstraintSetWP", "applyTo: constraintSet is empty");
		} else {
			// Only direct children are matched, though ids from included layouts are stored too.
			for (int i = 0; i < constraintLayout.getChildCount(); i++) {
				final View childView = constraintLayout.getChildAt(i);
				final PercentConfig config = configs.get(childView.getId());
				if (config != null) {
					ConstraintLayout.LayoutParams layoutParams =
							(ConstraintLayout.LayoutParams) childView.getLayoutParams();
					layoutParams.matchConstraintPercentWidth = config.widthPercent;
					layoutParams.matchConstraintPercentHeight = config.heightPercent;
					// Setting the params back requests a new layout with the new percents.
					childView.setLayoutParams(layoutParams);
				}
			}
		}
	}


	/**
	 * viewId duplicates the map key; only the two percents are read in applyTo.
	 */
	private static final class PercentConfig {
		private final int viewId;
		private final float widthPercent;
		private final float heightPercent;



		private PercentConfig(int viewId,
				float widthPercent, float heightPercent) {
			this.viewId = viewId;
			this.widthPercent = widthPercent;
			this.heightPercent = heightPercent;
		}
	}

}
