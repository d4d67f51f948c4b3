/*
 * Draws the inherited image only inside a band from the top of the canvas down to clipHeight
 * pixels; setClipHeight stores a new height and redraws.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.graphics.Canvas;

public class ClipHeightView extends FittedMatrixImageView {
    /**
     * Starts at 0, so nothing is drawn until setClipHeight gives a positive height.
     */
    private int clipHeight;

    public ClipHeightView(Context context, int defStyle) {
        super(context, null, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, canvas.getWidth(), clipHeight);
        super.onDraw(canvas);
    }

    public void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
        invalidate();
    }
}
