// Stand-in for the Facebook Audience Network NativeAd (no network): loadAd answers on the main
// looper with a plain local test ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    /** An ad image; here a solid colour placeholder. */
    public static class Image {
        final int color;

        Image(int color) {
            this.color = color;
        }
    }

    private AdListener listener;
    private boolean loaded;
    private final List<View> registered = new ArrayList<>();

    /**
     * Context and placement id are ignored; the real ad requests by placement id.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    /** Whether an ad has loaded. */
    public boolean isAdLoaded() {
        return loaded;
    }

    /** Icon image. */
    public Image getAdIcon() {
        return new Image(Color.rgb(66, 103, 178));
    }

    /** Cover image. */
    Image getCover() {
        return new Image(Color.LTGRAY);
    }

    /** Title. */
    public String getAdTitle() {
        return "Test ad";
    }

    /** Call to action. */
    public String getAdCallToAction() {
        return "Install";
    }

    /** Social context / body line. */
    public String getAdSocialContext() {
        return "A local test ad";
    }

    /** Unregisters the views earlier registered for clicks. */
    public void unregisterView() {
        for (View view : registered) view.setOnClickListener(null);
        registered.clear();
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        if (image != null && view != null) view.setImageDrawable(new ColorDrawable(image.color));
    }

    public void registerViewForInteraction(View view, List<View> clickables) {
        unregisterView();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        };
        for (View v : clickables) {
            v.setOnClickListener(click);
            registered.add(v);
        }
        // Reported at once here; the real SDK reports the impression when shown.
        if (listener != null) listener.onLoggingImpression(this);
    }
}
