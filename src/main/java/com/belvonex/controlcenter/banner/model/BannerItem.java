package com.belvonex.controlcenter.banner.model;

import android.util.Log;

import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;

/**
 * A banner entry pairs a server ad with a local enabled flag; identity is decided by the ad's url
 * alone.
 */
public class BannerItem {
    public BannerAdResponse response;
    public boolean enabled;
    private String tag = BannerItem.class.getSimpleName();

    public BannerItem(BannerAdResponse response, boolean enabled) {
        this.response = response;
        this.enabled = enabled;
    }

    public BannerAdResponse getResponse() {
        return response;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // if banner has the same url that means it is the same
        Log.e("TEST", "equals check");
        // Two items are equal when their urls match; the enabled flag is ignored. Anything that is
        // not a BannerItem differs, and two ads without a url match.
        if (!(obj instanceof BannerItem)) return false;
        return java.util.Objects.equals(getResponse().getUrl(), ((BannerItem) obj).getResponse().getUrl());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(getResponse().getUrl());
    }
}
