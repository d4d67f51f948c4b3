// Stand-in for the Amazon Mobile Ads AdListener: loaded / failed.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);
}
