// Stand-in for the support library's LinearOutSlowInInterpolator: a decelerating cubic Bezier
// curve (0,0)-(0.2,1).
package android.support.v4.view.animation;

import android.view.animation.PathInterpolator;

public class LinearOutSlowInInterpolator extends PathInterpolator {
    public LinearOutSlowInInterpolator() {
        super(0f, 0f, 0.2f, 1f);
    }
}
