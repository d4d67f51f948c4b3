// Stand-in for the support library's RecyclerView, kept plain: a vertical list that creates and
// binds one holder for every adapter item (no recycling pool, no animations). Notify calls are
// applied to the holder list at once and the binds run on the next measure pass, as in the
// library, so adapters may swap their data right after notifying. Payload binds are passed through
// to onBindViewHolder(holder, position, payloads). Vertical drags scroll the list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean dataSetChanged;
    private int scrollOffset, contentHeight, pendingScrollPosition = NO_POSITION;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // The layout manager is only stored; unlike the library, which hands measuring, layout and
        // scrolling to it, this stub always stacks items vertically.
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            for (ViewHolder holder : holders) {
                if (holder != null) recycle(holder);
            }
            holders.clear();
            this.adapter.recyclerView = null;
            this.adapter.onDetachedFromRecyclerView(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            adapter.onAttachedToRecyclerView(this);
            dataSetChanged = true;
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void scrollToPosition(int position) {
        // The library passes this to its LayoutManager; this stub instead sets the offset at the
        // next layout to the summed heights and margins of the children before position, clamped
        // to the list end, so rows of 100px and position 2 give 200.
        pendingScrollPosition = position;
        requestLayout();
    }

    // ---- updates from the adapter

    void onChanged() {
        dataSetChanged = true;
        requestLayout();
    }

    void onItemRangeChanged(int start, int count, Object payload) {
        for (int i = start; i < start + count && i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            if (holder == null || holder.fullBind) continue;
            if (payload == null) {
                holder.fullBind = true;
                holder.payloads.clear();
            } else {
                holder.payloads.add(payload);
            }
        }
        requestLayout();
    }

    void onItemRangeInserted(int start, int count) {
        for (int i = 0; i < count; i++) holders.add(Math.min(start, holders.size()), null);
        requestLayout();
    }

    void onItemRangeRemoved(int start, int count) {
        for (int i = 0; i < count && start < holders.size(); i++) {
            ViewHolder holder = holders.remove(start);
            if (holder != null) recycle(holder);
        }
        requestLayout();
    }

    void onItemMoved(int from, int to) {
        if (from < holders.size() && to < holders.size()) holders.add(to, holders.remove(from));
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void recycle(ViewHolder holder) {
        removeView(holder.itemView);
        holder.owner = null;
        adapter.onViewRecycled(holder);
    }

    /** Creates holders for new items and runs the pending binds, keeping children in list order. */
    @SuppressWarnings("unchecked")
    private void processUpdates() {
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (dataSetChanged) {
            dataSetChanged = false;
            while (holders.size() > count) {
                ViewHolder holder = holders.remove(holders.size() - 1);
                if (holder != null) recycle(holder);
            }
            while (holders.size() < count) holders.add(null);
            for (ViewHolder holder : holders) {
                if (holder != null) holder.fullBind = true;
            }
        }
        for (int i = 0; i < holders.size() && i < count; i++) {
            ViewHolder holder = holders.get(i);
            int type = adapter.getItemViewType(i);
            if (holder != null && holder.viewType != type) {
                recycle(holder);
                holder = null;
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, type);
                holder.viewType = type;
                holder.owner = this;
                holder.fullBind = true;
                holders.set(i, holder);
                addView(holder.itemView);
                if (isAttachedToWindow()) adapter.onViewAttachedToWindow(holder);
            }
            if (holder.fullBind || !holder.payloads.isEmpty()) {
                List<Object> payloads = holder.fullBind ? Collections.emptyList()
                        : new ArrayList<>(holder.payloads);
                holder.fullBind = false;
                holder.payloads.clear();
                adapter.onBindViewHolder(holder, i, payloads);
            }
        }
        boolean inOrder = true;
        for (int i = 0, child = 0; inOrder && i < holders.size(); i++) {
            if (holders.get(i) != null) inOrder = getChildAt(child++) == holders.get(i).itemView;
        }
        if (!inOrder) {
            detachAllViewsFromParent();
            for (ViewHolder holder : holders) {
                if (holder != null) attachViewToParent(holder.itemView, -1, holder.itemView.getLayoutParams());
            }
            invalidate();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter == null) return;
        for (ViewHolder holder : holders) {
            if (holder != null) adapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter == null) return;
        for (ViewHolder holder : holders) {
            if (holder != null) adapter.onViewDetachedFromWindow(holder);
        }
    }

    // ---- measure and layout: children stacked from the top, shifted by the scroll offset

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        processUpdates();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        contentHeight = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, unspecified, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            contentHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (pendingScrollPosition != NO_POSITION) {
            int offset = 0;
            for (int i = 0; i < pendingScrollPosition && i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                offset += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
            scrollOffset = offset;
            pendingScrollPosition = NO_POSITION;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - (b - t)));
        int y = getPaddingTop() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            y += lp.topMargin;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }

    // ---- vertical drag scrolling

    private void scrollContentBy(int dy) {
        int newOffset = Math.max(0, Math.min(scrollOffset + dy, contentHeight - getHeight()));
        int delta = newOffset - scrollOffset;
        if (delta == 0) return;
        scrollOffset = newOffset;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetTopAndBottom(-delta);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                }
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollContentBy((int) (lastY - event.getY()));
                lastY = event.getY();
                return true;
            // Lift or cancel ends the drag with no fling, unlike the library, which keeps
            // scrolling with the release velocity; there are also no edge glows or scroll
            // listeners here.
            default:
                dragging = false;
                return true;
        }
    }

    // ---- layout params

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;
        int viewType;
        boolean fullBind;
        final ArrayList<Object> payloads = new ArrayList<>();

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // Unlike the library, which gives NO_POSITION for holders made invalid by
            // notifyDataSetChanged until the next layout, this returns the holder's current index
            // at once; it is NO_POSITION only after the holder has been recycled.
            return owner == null ? NO_POSITION : owner.holders.indexOf(this);
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * A single back reference, so an adapter reports to one RecyclerView only; the library's
         * adapter keeps an observer list and can serve several at once.
         */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int start, int count) {
            notifyItemRangeChanged(start, count, null);
        }

        public final void notifyItemRangeChanged(int start, int count, Object payload) {
            if (recyclerView != null) recyclerView.onItemRangeChanged(start, count, payload);
        }

        public final void notifyItemInserted(int position) {
            if (recyclerView != null) recyclerView.onItemRangeInserted(position, 1);
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null) recyclerView.onItemRangeRemoved(position, 1);
        }

        public final void notifyItemMoved(int from, int to) {
            if (recyclerView != null) recyclerView.onItemMoved(from, to);
        }
    }
}
