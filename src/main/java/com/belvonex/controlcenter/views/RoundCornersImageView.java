/*
 * Shows images as RoundedBitmapDrawables with a corner radius taken either from a ratio of the
 * view width or from a fixed pixel size read from XML attributes. The bitmap, URI and drawable
 * setters all route through setImageDrawable, which resets appliedRadius to -1. The next onDraw
 * then computes the radius and applies it once. When the ratio form is used, each layout pass
 * clears the radius again so that it follows width changes.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.inoty.control.center.R;

import java.io.IOException;
import java.io.InputStream;

public class RoundCornersImageView extends AppCompatImageView {

    /**
     * -1 means unset for both; in onDraw any ratio above -1 wins over the pixel radius.
     */
    private int cornerRadius = -1;
    private float cornerRatio = -1f;

    /**
     * Radius last given to the drawable; a negative value marks it to be recomputed on the next
     * draw.
     */
    float appliedRadius = -1;

    public RoundCornersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundCornersImageView);

            // Index 0 is read as a pixel dimension and index 1 as a float; entries missing from
            // the XML keep the -1 defaults.
            cornerRadius = array.getDimensionPixelSize(
                    0,
                    cornerRadius);
            cornerRatio = array.getFloat(
                    1,
                    cornerRatio);
            array.recycle();
        }
    }
    public RoundCornersImageView(Context context){
        this(context, null );
    }
    public  RoundCornersImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(RoundedBitmapDrawableFactory.create(getResources(), bitmap));
    }

    @Override
    public void setImageURI(Uri uri) {
        Drawable drawable = null;

        // A null URI, a null stream or an IOException each leave drawable null, which clears the
        // image.
        if (uri != null) try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
            if (stream != null) drawable = RoundedBitmapDrawableFactory.create(getResources(), stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setImageDrawable(drawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof RoundedBitmapDrawable) ((RoundedBitmapDrawable) drawable).setAntiAlias(true);
        appliedRadius = -1f;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (appliedRadius < 0 && drawable instanceof RoundedBitmapDrawable) {
            if (cornerRatio > -1) {
                // Example: a width of 200 with ratio 0.5 gives a radius of 100.
                appliedRadius = getWidth() * cornerRatio;
            } else if (cornerRadius > 0) {
                appliedRadius = cornerRadius;
            }
            ((RoundedBitmapDrawable) drawable).setCornerRadius(appliedRadius);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the ratio form depends on width, so only it is recomputed after layout.
        if (cornerRatio > -1) {
            appliedRadius = -1f;
        }
    }
}
