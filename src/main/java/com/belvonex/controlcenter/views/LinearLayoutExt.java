/*
 * Passes each configuration change this layout receives on to one optional listener, after
 * LinearLayout has handled it itself, so the listener sees the new configuration only once the
 * layout has processed it.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener about configuration changes.
 */
public class LinearLayoutExt extends LinearLayout {
    /**
     * One slot: a later call to setOnConfigChangeListener replaces the earlier listener, and
     * passing null stops the forwarding.
     */
    private OnConfigChangeListener onConfigChangeListener;

    public LinearLayoutExt(Context context) {
        super(context);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnConfigChangeListener(OnConfigChangeListener listener) {
        this.onConfigChangeListener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super, so the listener reacts to a layout that has already taken in the
        // change; with no listener set the change is simply not passed on.
        if (onConfigChangeListener != null) onConfigChangeListener.onConfigChange(newConfig);
    }

    public interface OnConfigChangeListener {
        void onConfigChange(Configuration newConfig);
    }
}
