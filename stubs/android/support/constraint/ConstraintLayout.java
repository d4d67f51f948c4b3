// Stand-in for the support library's ConstraintLayout, kept plain (no constraint solver). Each
// axis is resolved on its own: a child sits against the edges its constraints name (parent or
// sibling, with margins), between two anchors it is placed by its bias, a 0dp (match constraint)
// size fills the space between its anchors or takes its width/height percent of the parent, and
// a dimension ratio derives one size from the other. Siblings that point at each other form a
// chain whose members are spread evenly. Guideline children sit at their percent of the parent;
// a Placeholder lends its bounds to its content view. GONE children count as size 0.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ConstraintLayout extends ViewGroup {
    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** One child along one axis: anchors, margins, size rule and the result. */
    private static final class Node {
        View view;
        LayoutParams lp;
        int startId = LayoutParams.UNSET, startSide, endId = LayoutParams.UNSET, endSide;
        int marginStart, marginEnd, dim, size, pos;
        float percent, bias;
        boolean resolved;
    }

    // ---- measuring: both axes are resolved here; onLayout only places the results

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        int padH = getPaddingLeft() + getPaddingRight(), padV = getPaddingTop() + getPaddingBottom();
        int availW = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 4 : width - padH;
        int availH = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 4 : height - padV;
        int[] measuredW = new int[count], measuredH = new int[count];
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(childSpec(lp.width, availW), childSpec(lp.height, availH));
            measuredW[i] = child.getMeasuredWidth();
            measuredH[i] = child.getMeasuredHeight();
        }

        Node[] h = nodes(true, measuredW);
        int parentW = widthMode == MeasureSpec.EXACTLY ? width : provisionalSize(h, widthMode, width, padH);
        resolveAxis(h, true, parentW, measuredH);
        if (widthMode != MeasureSpec.EXACTLY) {
            parentW = Math.min(parentW, extent(h) + getPaddingRight());
            resolveAxis(h, true, parentW, measuredH);
        }
        // a width the constraints chose can change the wrapped height (e.g. text that wraps)
        for (int i = 0; i < count; i++) {
            if (h[i].size != measuredW[i] && h[i].lp.height == LayoutParams.WRAP_CONTENT) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(h[i].size, MeasureSpec.EXACTLY), childSpec(LayoutParams.WRAP_CONTENT, availH));
                measuredH[i] = child.getMeasuredHeight();
            }
        }
        Node[] v = nodes(false, measuredH);
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) widths[i] = h[i].size;
        int parentH = heightMode == MeasureSpec.EXACTLY ? height : provisionalSize(v, heightMode, height, padV);
        resolveAxis(v, false, parentH, widths);
        if (heightMode != MeasureSpec.EXACTLY) {
            parentH = Math.min(parentH, extent(v) + getPaddingBottom());
            resolveAxis(v, false, parentH, widths);
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Placeholder) {
                View content = findChild(((Placeholder) child).getContentId());
                if (content != null) {
                    int c = indexOfChild(content);
                    h[c].pos = h[i].pos;
                    h[c].size = h[i].size;
                    v[c].pos = v[i].pos;
                    v[c].size = v[i].size;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = h[i].lp;
            lp.resolvedLeft = h[i].pos;
            lp.resolvedTop = v[i].pos;
            if (child.getVisibility() != GONE && (child.getMeasuredWidth() != h[i].size || child.getMeasuredHeight() != v[i].size)) {
                child.measure(MeasureSpec.makeMeasureSpec(h[i].size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(v[i].size, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(Math.max(parentW, getSuggestedMinimumWidth()), Math.max(parentH, getSuggestedMinimumHeight()));
    }

    private static int childSpec(int dim, int available) {
        if (dim > 0) return MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY);
        if (available >= Integer.MAX_VALUE / 4) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (dim == LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST);
    }

    /** A first size for a wrapping parent: the spec's limit, or all children side by side. */
    private static int provisionalSize(Node[] nodes, int mode, int specSize, int padding) {
        if (mode == MeasureSpec.AT_MOST) return specSize;
        int sum = padding;
        for (Node n : nodes) sum += n.size + n.marginStart + n.marginEnd;
        return sum;
    }

    private static int extent(Node[] nodes) {
        int extent = 0;
        for (Node n : nodes) {
            if (n.view.getVisibility() != GONE) extent = Math.max(extent, n.pos + n.size + n.marginEnd);
        }
        return extent;
    }

    private View findChild(int id) {
        if (id == View.NO_ID) return null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) return getChildAt(i);
        }
        return null;
    }

    private Node[] nodes(boolean horizontal, int[] measured) {
        Node[] nodes = new Node[getChildCount()];
        for (int i = 0; i < nodes.length; i++) {
            Node n = new Node();
            n.view = getChildAt(i);
            n.lp = (LayoutParams) n.view.getLayoutParams();
            LayoutParams lp = n.lp;
            if (horizontal) {
                // Start and end map to left and right here whatever the layout direction, while
                // the library's ConstraintLayout swaps them for right-to-left layouts.
                int[] start = firstSet(lp.leftToLeft, 0, lp.leftToRight, 1, lp.startToStart, 0, lp.startToEnd, 1);
                int[] end = firstSet(lp.rightToRight, 1, lp.rightToLeft, 0, lp.endToEnd, 1, lp.endToStart, 0);
                n.startId = start[0];
                n.startSide = start[1];
                n.endId = end[0];
                n.endSide = end[1];
                n.marginStart = lp.getMarginStart();
                n.marginEnd = lp.getMarginEnd();
                n.dim = lp.width;
                n.percent = lp.matchConstraintPercentWidth;
                n.bias = lp.horizontalBias;
            } else {
                // Only top and bottom anchors are read. layout_constraintBaseline_toBaselineOf,
                // which the library supports, is ignored here, so such a view is placed as if it
                // had no vertical anchor.
                int[] start = firstSet(lp.topToTop, 0, lp.topToBottom, 1);
                int[] end = firstSet(lp.bottomToBottom, 1, lp.bottomToTop, 0);
                n.startId = start[0];
                n.startSide = start[1];
                n.endId = end[0];
                n.endSide = end[1];
                n.marginStart = lp.topMargin;
                n.marginEnd = lp.bottomMargin;
                n.dim = lp.height;
                n.percent = lp.matchConstraintPercentHeight;
                n.bias = lp.verticalBias;
            }
            n.size = measured[i];
            // GONE views drop their own margins. The layout_goneMargin attributes, which the
            // library applies to views anchored to a GONE view, are never read here.
            if (n.view.getVisibility() == GONE) {
                n.size = n.marginStart = n.marginEnd = 0;
            }
            nodes[i] = n;
        }
        return nodes;
    }

    /** Pairs of (id, side); the first id that is set wins. */
    private static int[] firstSet(int... idSide) {
        for (int i = 0; i < idSide.length; i += 2) {
            if (idSide[i] != LayoutParams.UNSET) return new int[]{idSide[i], idSide[i + 1]};
        }
        return new int[]{LayoutParams.UNSET, 0};
    }

    private Node target(Node[] nodes, int id) {
        for (Node n : nodes) {
            if (n.view.getId() == id) return n;
        }
        return null;
    }

    /** Edge position of an anchor, or null while the target is unresolved. A missing target counts as no anchor. */
    private Integer edge(Node[] nodes, int id, int side, boolean horizontal, int parentSize) {
        if (id == LayoutParams.PARENT_ID) {
            if (side == 0) return horizontal ? getPaddingLeft() : getPaddingTop();
            return parentSize - (horizontal ? getPaddingRight() : getPaddingBottom());
        }
        Node t = target(nodes, id);
        if (t == null) return Integer.MIN_VALUE;
        if (!t.resolved) return null;
        return side == 0 ? t.pos : t.pos + t.size;
    }

    private void resolveAxis(Node[] nodes, boolean horizontal, int parentSize, int[] otherSizes) {
        for (Node n : nodes) n.resolved = false;
        int inner = parentSize - (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        boolean progress = true;
        while (progress) {
            progress = false;
            for (int i = 0; i < nodes.length; i++) {
                Node n = nodes[i];
                if (n.resolved) continue;
                if (n.view instanceof Guideline) {
                    n.size = 0;
                    // Only guidePercent positions a guideline here. The library's
                    // layout_constraintGuide_begin and layout_constraintGuide_end are not read, so
                    // such a guideline keeps the -1 default and lands at round(-1 × parentSize),
                    // for example -1080 in a 1080 px parent.
                    n.pos = ((Guideline) n.view).isVertical() == horizontal ? Math.round(n.lp.guidePercent * parentSize) : 0;
                    n.resolved = progress = true;
                    continue;
                }
                Integer start = n.startId == LayoutParams.UNSET ? Integer.valueOf(Integer.MIN_VALUE)
                        : edge(nodes, n.startId, n.startSide, horizontal, parentSize);
                Integer end = n.endId == LayoutParams.UNSET ? Integer.valueOf(Integer.MIN_VALUE)
                        : edge(nodes, n.endId, n.endSide, horizontal, parentSize);
                if (start == null || end == null) continue;
                place(n, start, end, horizontal, inner, otherSizes[i]);
                progress = true;
            }
            // Every chain is laid out like the library's default spread style.
            // layout_constraintHorizontal_chainStyle (spread_inside, packed) and the chain weight
            // attributes are not read, so 0dp members always split the free space equally.
            if (!progress) progress = resolveChain(nodes, horizontal, parentSize);
        }
        // anything left depends on a cycle that is no chain: drop the unresolved anchors
        for (int i = 0; i < nodes.length; i++) {
            Node n = nodes[i];
            if (n.resolved) continue;
            Integer start = n.startId == LayoutParams.UNSET ? null : edge(nodes, n.startId, n.startSide, horizontal, parentSize);
            Integer end = n.endId == LayoutParams.UNSET ? null : edge(nodes, n.endId, n.endSide, horizontal, parentSize);
            place(n, start == null ? Integer.MIN_VALUE : start, end == null ? Integer.MIN_VALUE : end, horizontal, inner, otherSizes[i]);
        }
    }

    private void place(Node n, int start, int end, boolean horizontal, int inner, int otherSize) {
        boolean hasStart = start != Integer.MIN_VALUE, hasEnd = end != Integer.MIN_VALUE;
        // 0dp sizes here ignore the library's layout_constraintWidth_min, _max and _default and
        // their height counterparts, none of which are read.
        if (n.dim == 0 && n.view.getVisibility() != GONE) {
            float ratio = n.lp.ratio();
            if (n.percent != 1f) {
                n.size = Math.round(n.percent * inner);
            } else if (ratio > 0 && n.lp.ratioSetsWidth() == horizontal) {
                n.size = Math.round(horizontal ? otherSize * ratio : otherSize / ratio);
            } else if (hasStart && hasEnd) {
                n.size = Math.max(0, end - n.marginEnd - start - n.marginStart);
            }
        }
        if (hasStart && hasEnd) {
            int from = start + n.marginStart, to = end - n.marginEnd;
            n.pos = from + Math.round(n.bias * (to - from - n.size));
        } else if (hasStart) {
            n.pos = start + n.marginStart;
        } else if (hasEnd) {
            n.pos = end - n.marginEnd - n.size;
        } else {
            n.pos = (horizontal ? getPaddingLeft() : getPaddingTop()) + n.marginStart;
        }
        n.resolved = true;
    }

    /**
     * Finds one chain whose outer anchors are resolved: members linked end-to-start both ways. Its
     * members are spread evenly between the outer anchors; 0dp members share the free space.
     */
    private boolean resolveChain(Node[] nodes, boolean horizontal, int parentSize) {
        for (Node head : nodes) {
            if (head.resolved || head.startId == LayoutParams.UNSET || head.endId == LayoutParams.UNSET) continue;
            Integer start = edge(nodes, head.startId, head.startSide, horizontal, parentSize);
            if (start == null || start == Integer.MIN_VALUE) continue;
            List<Node> chain = new ArrayList<>();
            chain.add(head);
            Node last = head;
            while (true) {
                Node next = last.endSide == 0 ? target(nodes, last.endId) : null;
                if (next == null || next.resolved || chain.contains(next) || next.startId != last.view.getId() || next.startSide != 1) break;
                chain.add(next);
                last = next;
            }
            if (chain.size() < 2) continue;
            Integer end = edge(nodes, last.endId, last.endSide, horizontal, parentSize);
            if (end == null || end == Integer.MIN_VALUE) continue;
            int used = 0, stretch = 0;
            for (Node n : chain) {
                used += n.marginStart + n.marginEnd;
                if (n.dim == 0 && n.view.getVisibility() != GONE) stretch++;
                else used += n.size;
            }
            int free = Math.max(0, end - start - used);
            int gap = stretch > 0 ? 0 : free / (chain.size() + 1);
            int pos = start + gap;
            for (Node n : chain) {
                if (n.dim == 0 && n.view.getVisibility() != GONE) n.size = free / stretch;
                n.pos = pos + n.marginStart;
                pos = n.pos + n.size + n.marginEnd + gap;
                n.resolved = true;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.resolvedLeft, lp.resolvedTop,
                    lp.resolvedLeft + child.getMeasuredWidth(), lp.resolvedTop + child.getMeasuredHeight());
        }
    }

    // ---- layout params

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int MATCH_CONSTRAINT = 0;

        public int leftToLeft = UNSET, leftToRight = UNSET, rightToRight = UNSET, rightToLeft = UNSET;
        public int startToStart = UNSET, startToEnd = UNSET, endToEnd = UNSET, endToStart = UNSET;
        public int topToTop = UNSET, topToBottom = UNSET, bottomToBottom = UNSET, bottomToTop = UNSET;
        public float horizontalBias = 0.5f, verticalBias = 0.5f;
        public float matchConstraintPercentWidth = 1f, matchConstraintPercentHeight = 1f;
        public float guidePercent = -1f;
        public String dimensionRatio;
        int resolvedLeft, resolvedTop;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            leftToLeft = source.leftToLeft;
            leftToRight = source.leftToRight;
            rightToRight = source.rightToRight;
            rightToLeft = source.rightToLeft;
            startToStart = source.startToStart;
            startToEnd = source.startToEnd;
            endToEnd = source.endToEnd;
            endToStart = source.endToStart;
            topToTop = source.topToTop;
            topToBottom = source.topToBottom;
            bottomToBottom = source.bottomToBottom;
            bottomToTop = source.bottomToTop;
            horizontalBias = source.horizontalBias;
            verticalBias = source.verticalBias;
            matchConstraintPercentWidth = source.matchConstraintPercentWidth;
            matchConstraintPercentHeight = source.matchConstraintPercentHeight;
            guidePercent = source.guidePercent;
            dimensionRatio = source.dimensionRatio;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            leftToLeft = anchor(attrs, "layout_constraintLeft_toLeftOf");
            leftToRight = anchor(attrs, "layout_constraintLeft_toRightOf");
            rightToRight = anchor(attrs, "layout_constraintRight_toRightOf");
            rightToLeft = anchor(attrs, "layout_constraintRight_toLeftOf");
            startToStart = anchor(attrs, "layout_constraintStart_toStartOf");
            startToEnd = anchor(attrs, "layout_constraintStart_toEndOf");
            endToEnd = anchor(attrs, "layout_constraintEnd_toEndOf");
            endToStart = anchor(attrs, "layout_constraintEnd_toStartOf");
            topToTop = anchor(attrs, "layout_constraintTop_toTopOf");
            topToBottom = anchor(attrs, "layout_constraintTop_toBottomOf");
            bottomToBottom = anchor(attrs, "layout_constraintBottom_toBottomOf");
            bottomToTop = anchor(attrs, "layout_constraintBottom_toTopOf");
            horizontalBias = number(context, attrs, "layout_constraintHorizontal_bias", 0.5f);
            verticalBias = number(context, attrs, "layout_constraintVertical_bias", 0.5f);
            matchConstraintPercentWidth = number(context, attrs, "layout_constraintWidth_percent", 1f);
            matchConstraintPercentHeight = number(context, attrs, "layout_constraintHeight_percent", 1f);
            guidePercent = number(context, attrs, "layout_constraintGuide_percent", -1f);
            dimensionRatio = attrs.getAttributeValue(RES_AUTO, "layout_constraintDimensionRatio");
        }

        /** A sibling id, PARENT_ID for "parent", or UNSET when the attribute is absent. */
        private static int anchor(AttributeSet attrs, String name) {
            if (attrs.getAttributeValue(RES_AUTO, name) == null) return UNSET;
            return attrs.getAttributeResourceValue(RES_AUTO, name, PARENT_ID);
        }

        private static float number(Context context, AttributeSet attrs, String name, float fallback) {
            int resId = attrs.getAttributeResourceValue(RES_AUTO, name, 0);
            if (resId == 0) return attrs.getAttributeFloatValue(RES_AUTO, name, fallback);
            TypedValue value = new TypedValue();
            context.getResources().getValue(resId, value, true);
            return value.getFloat();
        }

        /** Width divided by height from "w:h", "W,w:h", "H,w:h" or a plain number; 0 when unset. */
        float ratio() {
            if (dimensionRatio == null || dimensionRatio.isEmpty()) return 0f;
            String r = dimensionRatio;
            int comma = r.indexOf(',');
            if (comma >= 0) r = r.substring(comma + 1);
            try {
                int colon = r.indexOf(':');
                if (colon < 0) return Float.parseFloat(r.trim());
                return Float.parseFloat(r.substring(0, colon).trim()) / Float.parseFloat(r.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return 0f;
            }
        }

        /** Whether the ratio derives the width (from the height) rather than the height. */
        boolean ratioSetsWidth() {
            if (dimensionRatio != null && dimensionRatio.startsWith("W,")) return true;
            if (dimensionRatio != null && dimensionRatio.startsWith("H,")) return false;
            return width == MATCH_CONSTRAINT && height != MATCH_CONSTRAINT;
        }
    }
}
