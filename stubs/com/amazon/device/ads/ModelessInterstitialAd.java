// Stand-in for the Amazon Mobile Ads ModelessInterstitialAd, no network: loadAd() "loads" a local
// test ad and tells the listener on the main looper; adShown() shows it in the container.
package com.amazon.device.ads;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ModelessInterstitialAd implements Ad {
    private final ViewGroup container;
    private final FrameLayout adLayout;
    private AdListener listener;

    public ModelessInterstitialAd(ViewGroup container) {
        this.container = container;
        adLayout = new FrameLayout(container.getContext());
        TextView text = new TextView(container.getContext());
        text.setText("Test ad");
        text.setGravity(Gravity.CENTER);
        adLayout.setBackgroundColor(Color.LTGRAY);
        adLayout.addView(text, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(ModelessInterstitialAd.this, new AdProperties());
            }
        });
    }

    public void adShown() {
        if (adLayout.getParent() == null) container.addView(adLayout);
    }
}
