// Stand-in for the support library's pager adapter, known to the code only by its obfuscated name:
// a() page count, a(View, Object) whether a page view belongs to a key object,
// a(ViewGroup, int) creates a page, a(ViewGroup, int, Object) destroys it.
package android.support.v4.j;

import android.view.View;
import android.view.ViewGroup;

public abstract class p {
    public abstract int a();

    public abstract boolean a(View view, Object object);

    public abstract Object a(ViewGroup container, int position);

    public abstract void a(ViewGroup container, int position, Object object);
}
