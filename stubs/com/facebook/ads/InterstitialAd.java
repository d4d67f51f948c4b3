// Stand-in for the Facebook Audience Network InterstitialAd (no network): loadAd answers on the
// main looper with a local test ad; show() puts it up as a dialog whose dismissal is reported.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InterstitialAd implements Ad {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;
    private Dialog dialog;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            loaded = true;
            if (listener != null) listener.onAdLoaded(InterstitialAd.this);
        }
    };

    /**
     * The placement id is ignored; every load succeeds on the main looper, and onError,
     * onAdClicked and onLoggingImpression are never called, unlike the network SDK.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(answer);
    }

    public boolean show() {
        if (!loaded) return false;
        TextView content = new TextView(context);
        content.setText("Test ad");
        dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        dialog.show();
        if (listener != null) listener.onInterstitialDisplayed(this);
        return true;
    }

    public void destroy() {
        handler.removeCallbacks(answer);
        loaded = false;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
