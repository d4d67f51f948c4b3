// Stand-in for the support library's view pager, known to the code only by its obfuscated name:
// shows one page of its adapter p at a time, filling the pager. a(int, boolean) moves to another
// page: the old page is destroyed and the new one created (no swipe or scroll animation).
package android.support.v4.j;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class u extends FrameLayout {
    private p adapter;
    private int currentItem;
    private Object currentPage;

    public u(Context context) {
        super(context);
    }

    public u(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(p adapter) {
        if (this.adapter != null && currentPage != null) {
            this.adapter.a(this, currentItem, currentPage);
        }
        this.adapter = adapter;
        currentItem = 0;
        currentPage = null;
        if (adapter != null && adapter.a() > 0) {
            currentPage = adapter.a(this, 0);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void a(int item, boolean smoothScroll) {
        if (adapter == null || adapter.a() == 0) return;
        item = Math.max(0, Math.min(item, adapter.a() - 1));
        if (item == currentItem && currentPage != null) return;
        if (currentPage != null) adapter.a(this, currentItem, currentPage);
        currentItem = item;
        currentPage = adapter.a(this, item);
    }
}
