// Stand-in for the support library's interpolator that SlideOutViewBase names only by its
// obfuscated name: a decelerating cubic Bezier curve (0,0)-(0.2,1).
package android.support.v4.j.b;

import android.view.animation.PathInterpolator;

public class c_2 extends PathInterpolator {
    public c_2() {
        super(0f, 0f, 0.2f, 1f);
    }
}
