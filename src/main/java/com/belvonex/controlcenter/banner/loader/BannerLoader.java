package com.belvonex.controlcenter.banner.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvonex.controlcenter.banner.model.BannerItem;
import com.belvonex.controlcenter.banner.network.BannerNetwork;
import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;
import com.belvonex.controlcenter.banner.prefs.BannerPrefs;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the banner list from the banner server, keeps it in BannerPrefs with each banner's
 * enabled flag, and picks the banner to show. The banners take turns by the impression count.
 * When the server can't be reached the stored list is used.
 */
public class BannerLoader {

    public interface Listener {
        /** Called on the main thread with the banner picked. */
        void onBannerSelected(BannerItem item);
    }

    private static final String tag = BannerLoader.class.getSimpleName();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BannerLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BannerLoader create(Context context) {
        return new BannerLoader(context);
    }

    /**
     * Both outcomes end in select(), so a failed fetch still shows a banner from the stored list.
     * The listener is never called when no stored banner is enabled.
     */
    public void load(final Listener listener) {
        // The server is told how many banners this user has been shown.
        BannerNetwork.getInstance().service
                .fetchBanners(BannerPrefs.getImpressionCount(context))
                .enqueue(new Callback<List<BannerAdResponse>>() {
                    @Override
                    public void onResponse(Call<List<BannerAdResponse>> call, Response<List<BannerAdResponse>> response) {
                        // An error status or an empty body leaves the stored list and the update
                        // time as they were.
                        if (response.isSuccessful() && response.body() != null)
                            store(response.body());
                        select(listener);
                    }

                    @Override
                    public void onFailure(Call<List<BannerAdResponse>> call, Throwable t) {
                        Log.e(tag, "banner fetch failed: " + t);
                        select(listener);
                    }
                });
    }

    /**
     * Saves the new list; a banner already known (same url) keeps its enabled flag, a new one is
     * enabled.
     */
    private void store(List<BannerAdResponse> responses) {
        List<BannerItem> stored = BannerPrefs.getAds(context);
        List<BannerItem> items = new ArrayList<>();
        for (BannerAdResponse r : responses) {
            // indexOf relies on BannerItem.equals to find the stored copy. A banner the server no
            // longer sends is dropped from storage, and its flag with it.
            BannerItem item = new BannerItem(r, true);
            int i = stored == null ? -1 : stored.indexOf(item);
            if (i >= 0)
                item.setEnabled(stored.get(i).isEnabled());
            items.add(item);
        }
        BannerPrefs.saveAds(context, items);
        BannerPrefs.setUpdateTime(context, System.currentTimeMillis());
    }

    private void select(final Listener listener) {
        List<BannerItem> stored = BannerPrefs.getAds(context);
        List<BannerItem> enabled = new ArrayList<>();
        if (stored != null)
            for (BannerItem item : stored)
                if (item.isEnabled())
                    enabled.add(item);
        if (enabled.isEmpty())
            return;
        int impressions = BannerPrefs.getImpressionCount(context);
        // Rotates through the enabled banners. With 3 enabled and an impression count of 7, index
        // 1 is shown and the count becomes 8.
        final BannerItem chosen = enabled.get(impressions % enabled.size());
        BannerPrefs.setImpressionCount(context, impressions + 1);
        // Posted so the listener runs on the main thread, whatever thread the callback came on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBannerSelected(chosen);
            }
        });
    }
}
