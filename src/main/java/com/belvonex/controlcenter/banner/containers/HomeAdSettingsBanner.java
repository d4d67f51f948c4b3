/*
 * Shows one promotional banner ad fetched by BannerLoader. The view starts hidden, and when the
 * loader reports a selected item, showAd fills the title, subtitle, footer, icon and a slideshow,
 * then makes itself visible. An ad is displayed only if its on flag is 1 and its url does not
 * point at this app's own package. The flipper is sized to the container width at a 16:9 ratio
 * once layout first gives it a width. The close button hides the banner again, and the download
 * button opens the ad's url as a store listing.
 */
package com.belvonex.controlcenter.banner.containers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.banner.adapter.BannerAdapter;
import com.belvonex.controlcenter.banner.loader.BannerLoader;
import com.belvonex.controlcenter.banner.model.BannerItem;
import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;

public class HomeAdSettingsBanner extends LinearLayout implements View.OnClickListener {

    /**
     * Slideshow of the ad's images; it rotates every 3000 ms once showAd gives it an adapter.
     */
    private AdapterViewFlipper flipper;
    private TextView downloadButton, titleView, subtitleView, footerView;
    private ImageView iconView;
    /**
     * Last ad passed to showAd, kept even when it is not displayed; the download button reads its
     * url.
     */
    private BannerAdResponse ad;
    private String tag = HomeAdSettingsBanner.class.getSimpleName();

    private boolean loaded = false;

    public HomeAdSettingsBanner(Context context) {
        super(context);
        init();
    }

    public HomeAdSettingsBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeAdSettingsBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Stays GONE until showAd decides the ad may be displayed. Views and the flipper are set up
     * before getContent because the loader's callback writes into them.
     */
    public void init() {
        setVisibility(GONE);
        View v = inflate(getContext(), R.layout.home_ad_container, null);
        addView(v);
        bindViews();
        setupFlipper(v);
        getContent();
    }

    private void bindViews() {
        TextView closeButton = (TextView) findViewById(R.id.home_ad_container_close);
        downloadButton = (TextView) findViewById(R.id.home_ad_container_download);
        titleView = (TextView) findViewById(R.id.home_ad_container_body_title);
        subtitleView = (TextView) findViewById(R.id.home_ad_container_subtitle);
        footerView = (TextView) findViewById(R.id.home_ad_container_footer);
        iconView = (ImageView) findViewById(R.id.icon_image_view);

        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * The listener may run after init returns; each selected item goes through showAd, which
     * decides whether anything appears.
     */
    private void getContent() {
        BannerLoader
                .create(getContext())
                .load(new BannerLoader.Listener() {
                    @Override
                    public void onBannerSelected(BannerItem item) {
                        showAd(item.getResponse());
                    }
                });
    }

    private void showAd(BannerAdResponse b) {
        ad = b;
        // Null or switched-off ads leave the banner hidden.
        if (!isAdOn(b))
            return;
        // Example: url "com.other.app&src=home" gives "com.other.app", and only if that differs
        // from this app's package name is the banner shown.
        if (isExternalUrl(b)) {
            setVisibility(VISIBLE);
            Log.e(tag, b.getIconUrl());
            loadIcon(b);
            titleView.setText(b.getTitle());
            subtitleView.setText(b.getSubtitle());
            footerView.setText(b.getFooter());
            downloadButton.setText(b.getDownloadText());

            // Replaces any previous adapter, so a later selected ad restarts the slideshow with
            // its own images.
            flipper.setAdapter(new BannerAdapter(getContext(), b));
            flipper.startFlipping();
        }
    }

    private void loadIcon(BannerAdResponse b) {
        // fit() waits until the image view has been measured, and centerCrop fills it without
        // distortion; both callbacks only log.
        Picasso.with(getContext())
                .load(b.getIconUrl())
                .fit()
                .centerCrop()
                .into(iconView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e(tag, "icon success");
                    }

                    @Override
                    public void onError() {
                        Log.e(tag, "icon error");
                    }
                });
    }

    private boolean isExternalUrl(BannerAdResponse b) {
        // Compares only the text before the first '&'; a url with no '&' is compared whole.
        return !b.getUrl().split("&")[0].equals(getContext().getApplicationContext().getPackageName());
    }

    private boolean isAdOn(BannerAdResponse b) {
        boolean on = b != null;
        if (on) {
            // Any value other than 1 counts as off.
            on = b.getOn() == 1;
        }
        return on;
    }

    private void setupFlipper(View v) {
        flipper = (AdapterViewFlipper) v.findViewById(R.id.home_ad_container_viewfliper);
        flipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes may report width 0, so the listener waits for a real width
                // and then removes itself so the size is set once.
                if (flipper.getWidth() > 0) {
                    flipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flipper.getLayoutParams();
                    // Uses the container's width, not the flipper's, as the base for both
                    // dimensions.
                    params.width = v.getWidth();
                    params.height = calcAspectHeight(v.getWidth());
                }
            }
        });
        flipper.setFlipInterval(3000);
    }

    private int calcAspectHeight(int width) {
        // 9/16 of the width, a 16:9 frame; for example 1080 px gives 607.5, truncated to 607.
        return (int) (width * 0.5625);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.home_ad_container_close)
            setVisibility(GONE);

        // The banner turns visible only inside showAd, after ad has been assigned.
        if (id == R.id.home_ad_container_download)
            openStore(ad.getUrl());
    }

    /**
     * The full url, including any '&' parts, becomes the id query value. The market: scheme is
     * tried first, and when no app handles it, the same id opens as the store web page in a
     * browser.
     */
    private void openStore(String packageName) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
