// Stand-in for the support library's LinearLayoutManager: marks a vertical list; the plain
// RecyclerView stand-in always lays its items out vertically.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
