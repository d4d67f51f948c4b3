/*
 * Native ad row that appears in the notification list when NotificationsAdapter turns ads on.
 * Loading starts in the constructor. On success the adapter rebinds position 1, where it places
 * the ad row, and a click slides the panel through the adapter's controller. Load errors are only
 * logged, and getNativeAd returns the ad object whether or not it has loaded. Any two ad rows
 * match with equal content, so diffs keep the row in place.
 */
package com.belvonex.controlcenter.service.holder;

import android.content.Context;

import com.debug.log.DebugLog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.inoty.control.center.R;

public class FacebookAdItem extends ListItem {
    private final Context context;
    private final NotificationsAdapter adapter;

    private NativeAd nativeAd;

    public FacebookAdItem(Context context, NotificationsAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        loadAd();
    }

    @Override
    public int getLayoutId() {
        return R.layout.vh_facebook_native_ad;
    }

    private void loadAd() {
        nativeAd = new NativeAd(context, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                DebugLog.log(error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                DebugLog.log("Ad loaded");
                adapter.notifyItemChanged(1);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                adapter.controller.slideTo(true, true);
            }
        });
        nativeAd.loadAd();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    boolean isSameItem(ListItem other) {
        return other instanceof FacebookAdItem;
    }

    @Override
    boolean isContentSame(ListItem item) {
        return true;
    }
}
