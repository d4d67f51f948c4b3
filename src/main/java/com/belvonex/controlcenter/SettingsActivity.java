package com.belvonex.controlcenter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.amazon.device.ads.cw;
import com.amazon.device.ads.e_2;
import com.amazon.device.ads.m;
import com.amazon.device.ads.p;
import com.amazon.device.ads.w;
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
        cw adView = new cw((ViewGroup)findViewById(R.id.testamazon));
        adView.a(new p() {
            @Override
            public void a(e_2 adLayout, w info) {
                adView.b();
            }

            @Override
            public void a(e_2 adLayout, m adError) {
                DebugLog.log(adError.b());
            }
        });

        adView.a();
    }
}
