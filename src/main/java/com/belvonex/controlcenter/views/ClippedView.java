/*
 * Draws a filled rounded rectangle over the whole view, with the shapes of chosen sibling views
 * cut out of it. Sibling ids come from a comma-separated attribute and are resolved on the first
 * draw. Each becomes the sibling itself if it implements ClipPathProvider, or a rectangle wrapper
 * otherwise. Both paths are built during drawing and discarded on every layout so they follow new
 * sizes and positions. Providers must share this view's parent, because their offsets are the
 * difference between their left and top and this view's.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Collection;

public class ClippedView extends View {
    public ClippedView(Context context) {
        this(context, null);
    }

    public ClippedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outside the layout editor the view must draw, since all its output comes from onDraw.
        setWillNotDraw(isInEditMode());
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, com.inoty.control.center.R.styleable.ClippedView);
            // Index 0 is the corner ratio, 1 the comma-separated id list and 2 the fill colour.
            cornerRatio = attributes.getFloat(0, DEFAULT_RATIO);
            pendingIds = parseIds(context, attributes.getString(1));
            setColor(attributes.getColor(2, DEFAULT_BG_COLOR));
            attributes.recycle();
        } else {
            cornerRatio = DEFAULT_RATIO;
            setColor(DEFAULT_BG_COLOR);
        }
    }

    /**
     * Translucent black with alpha 0x82.
     */
    private final static int DEFAULT_BG_COLOR = 0x82000000;
    /**
     * Fraction of width and height used as corner radii; 0.1 on a 200 by 100 view gives radii of
     * 20 and 10.
     */
    private final static float DEFAULT_RATIO = .1f;

    private final float cornerRatio;
    private final RectF bounds = new RectF();
    private Path backgroundPath;
    private Path clipPath;

    /**
     * A set, so a ClipPathProvider listed twice is added once, while a plain view gets a new
     * wrapper each time it is listed.
     */
    private final android.support.v4.util.ArraySet<ClipPathProvider> providers = new android.support.v4.util.ArraySet<>();
    /**
     * Resolving needs the parent, so it waits for the first draw; the field stays non-null until
     * then.
     */
    private int[] pendingIds;
    private Path tempPath;

    private Paint fillPaint;
    int saveCount;

    public void setColor(int color){
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Runs once, because resolveProviders clears pendingIds afterwards.
        if (pendingIds != null)
            resolveProviders();
        // Rebuilt only after onLayout has cleared it, so provider moves between layouts are not
        // picked up.
        if (clipPath == null && providers.size() > 0) {
            clipPath = new Path();
            applyClipPaths(providers);
        }
        if (backgroundPath == null) {
            backgroundPath = new Path();
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = getWidth();
            bounds.bottom = getHeight();
            backgroundPath.addRoundRect(bounds, getWidth() * cornerRatio,
                    getHeight() * cornerRatio,
                    Path.Direction.CW
            );
        }
        // Restoring to this count keeps the XOR clip from affecting anything drawn later on the
        // canvas.
        saveCount = canvas.save();
        // Cut the providers' shapes out of the background
        if (clipPath != null)
            canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawPath(backgroundPath, fillPaint);
        canvas.restoreToCount(saveCount);
    }

    private void applyClipPaths(Collection<ClipPathProvider> providers) {
        for (ClipPathProvider clipPathProvider : providers) {
            // Providers under another parent are skipped, since their coordinates would not be
            // comparable.
            if (clipPathProvider.getParent() != getParent())
                continue;

            this.tempPath = clipPathProvider.getClipPath(this);

            // The offset moves the provider's local shape into this view's space; a provider at
            // left 40, top 20 over this view at left 10, top 5 is shifted by 30 and 15.
            if (this.tempPath != null && !this.tempPath.isEmpty())
                this.clipPath.addPath(this.tempPath,
                        clipPathProvider.getLeft() - getLeft(),
                        clipPathProvider.getTop() - getTop());
            else
                Log.e(ClippedView.class.getSimpleName(), "inflateClipPathFrom: null was returned from " + clipPathProvider);
        }
        this.tempPath = null;
    }

    private void resolveProviders() {
        // Ids are looked up only within the direct parent, so they cannot be resolved while the
        // view is detached or under a non-ViewGroup parent.
        if (!(getParent() instanceof ViewGroup))
            throw new IllegalStateException("findPathProviders: this view needs a ViewGroup parent to resolve provided IDs");

        ViewGroup parent = (ViewGroup) getParent();
        for (int clip_id : pendingIds) {
            View view = parent.findViewById(clip_id);
            // Custom providers supply their own shape; any other view is cut out as its full
            // rectangle.
            if ( view instanceof ClipPathProvider) {
                providers.add((ClipPathProvider) view);
            } else if (view != null)
                providers.add(new ViewClipProvider(view));
            else
                Log.e(ClippedView.class.getSimpleName(), "findPathProviders: " + clip_id + " does not exist in same parent");
        }
        pendingIds = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both paths depend on size and position, so they are rebuilt on the next draw.
        backgroundPath = null;
        clipPath = null;
    }

    /**
     * Returns null for a missing or empty attribute, and for a string of only commas, since split
     * drops trailing empty pieces. Names are trimmed, so "icon_a, icon_b" works. An unknown name
     * throws, while an empty piece between commas is kept as id 0.
     */
    private int[] parseIds(Context context, String idString) {
        if (idString == null || idString.isEmpty())
            return null;
        String[] split = idString.split(",");
        int[] ids = null;
        if (split.length > 0) {
            Resources resources = context.getResources();
            ids = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                String idName = split[i].trim();
                ids[i] = resources.getIdentifier(idName, "id", context.getPackageName());
                if (ids[i] == 0 && !idName.isEmpty()) {
                    throw new IllegalArgumentException(idName + " is not a valid idRes!");
                }
            }
        }
        return ids;
    }

    public static class ViewClipProvider implements ClipPathProvider {
        final View view;
        final Path path;
        final RectF bounds;

        private ViewClipProvider(View view) {
            this.view = view;
            this.path = new Path();
            this.bounds = new RectF();
        }

        @Override
        public int getLeft() {
            return view.getLeft();
        }

        @Override
        public int getTop() {
            return view.getTop();
        }

        @Override
        public ViewParent getParent() {
            return view.getParent();
        }

        @Override
        public Path getClipPath(ClippedView container) {
            // Reuses one path per wrapper; left and top of bounds stay 0, so the rectangle is in
            // the view's local coordinates.
            path.reset();
            bounds.right = view.getWidth();
            bounds.bottom = view.getHeight();
            path.addRect(bounds, Path.Direction.CW);
            return path;
        }
    }

    /**
     * Implemented by views that supply a custom cut-out; getLeft, getTop and getParent place the
     * shape relative to the ClippedView.
     */
    public interface ClipPathProvider {

        int getLeft();

        int getTop();

        ViewParent getParent();

        Path getClipPath(ClippedView container);
    }
}
