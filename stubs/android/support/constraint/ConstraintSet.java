// Stand-in for the support library's ConstraintSet: load reads the layout params and visibility of
// every direct child with an id from a layout resource; setVisibility overrides a visibility;
// applyTo gives a ConstraintLayout's children (matched by id) copies of those params and the
// visibilities.
package android.support.constraint;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

public class ConstraintSet {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final int[] VISIBILITIES = {View.VISIBLE, View.INVISIBLE, View.GONE};

    private final SparseArray<ConstraintLayout.LayoutParams> params = new SparseArray<>();
    private final SparseIntArray visibilities = new SparseIntArray();

    public void load(Context context, int layoutId) {
        params.clear();
        visibilities.clear();
        try (XmlResourceParser parser = context.getResources().getLayout(layoutId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) continue;
                int id = parser.getAttributeResourceValue(ANDROID, "id", View.NO_ID);
                if (id == View.NO_ID || parser.getName().equals("include")) continue;
                try {
                    params.put(id, new ConstraintLayout.LayoutParams(context, parser));
                } catch (RuntimeException e) {
                    continue; // no layout_width/height: nothing to apply
                }
                int visibility = parser.getAttributeIntValue(ANDROID, "visibility", 0);
                visibilities.put(id, VISIBILITIES[Math.max(0, Math.min(visibility, 2))]);
            }
        } catch (Exception e) {
            throw new RuntimeException("ConstraintSet: cannot read layout " + layoutId, e);
        }
    }

    public void setVisibility(int viewId, int visibility) {
        visibilities.put(viewId, visibility);
    }

    public void applyTo(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            ConstraintLayout.LayoutParams lp = params.get(child.getId());
            if (lp != null) child.setLayoutParams(new ConstraintLayout.LayoutParams(lp));
            // A child whose id is not in the set is left as it is here, unlike the library, which
            // throws when a child has no id.
            if (visibilities.indexOfKey(child.getId()) >= 0) child.setVisibility(visibilities.get(child.getId()));
        }
        constraintLayout.requestLayout();
    }
}
