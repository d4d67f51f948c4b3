// Stand-in for the support library's Guideline: an invisible ConstraintLayout child that sits at
// layout_constraintGuide_percent of the parent, vertical or horizontal by android:orientation.
package android.support.constraint;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Guideline extends View {
    private final boolean vertical;

    public Guideline(Context context) {
        this(context, null);
    }

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = attrs != null
                && attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 0) == 1;
        super.setVisibility(View.GONE);
    }

    boolean isVertical() {
        return vertical;
    }

    @Override
    public void setVisibility(int visibility) {
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
