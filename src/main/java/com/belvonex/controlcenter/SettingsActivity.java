/*
 * Shows the settings layout and loads a modeless interstitial ad into the container view in that
 * layout. When the ad loads, adShown is called to tell the ad SDK it is on screen; a failed load
 * only logs the error message.
 */
package com.belvonex.controlcenter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.ModelessInterstitialAd;
import com.debug.log.DebugLog;
import com.inoty.control.center.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        loadAds();
    }

    private void loadAds() {
        // The ad is drawn inside the container from the layout, so it needs no separate window.
        ModelessInterstitialAd adView = new ModelessInterstitialAd((ViewGroup)findViewById(R.id.testamazon));
        adView.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad adLayout, AdProperties info) {
                // Called right after loading because the container is already visible, so the ad
                // counts as shown from that point.
                adView.adShown();
            }

            @Override
            public void onAdFailedToLoad(Ad adLayout, AdError adError) {
                DebugLog.log(adError.getMessage());
            }
        });

        adView.loadAd();
    }
}
