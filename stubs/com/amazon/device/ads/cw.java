// Stand-in for the Amazon Mobile Ads banner controller (obfuscated name cw), no network: a() "loads"
// a local test ad and tells the listener on the main looper; b() shows it in the container.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class cw {
    private final ViewGroup container;
    private final e_2 adLayout;
    private p listener;

    public cw(ViewGroup container) {
        this.container = container;
        this.adLayout = new e_2(container.getContext());
    }

    /** Sets the listener. */
    public void a(p listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.a(adLayout, new w());
            }
        });
    }

    /** Shows the loaded ad in the container. */
    public void b() {
        if (adLayout.getParent() == null) container.addView(adLayout);
    }
}
