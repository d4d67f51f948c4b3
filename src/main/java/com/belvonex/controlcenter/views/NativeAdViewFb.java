/*
 * Shows a native ad from the Facebook Audience Network library inside a fixed view tree. The
 * direct parent is a wrapper that is shown or hidden, and its parent is a
 * ScrollableConstraintLayout holding a place_ad Placeholder and a spaceContentAd spacer. reloadAd
 * starts a new request. showAdWhenReady renders at once if that request has finished, or sets a
 * flag so the load callback renders it. The close button and detaching from the window hide the
 * whole block through the overridden setVisibility.
 */
package com.belvonex.controlcenter.views;

import android.content.Context;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewFb extends RelativeLayout
        implements View.OnClickListener {

    public interface AdClickListener {
        void onAdClicked();
    }

    private AdClickListener listener;
    /**
     * Cleared on detach together with showWhenLoaded; showAdWhenReady does nothing while it is
     * true.
     */
    private boolean adLoaded = false;
    /**
     * Set when showing was requested before the load finished, so onAdLoaded knows to render.
     */
    private boolean showWhenLoaded = false;
    private NativeAd nativeAd;
    private ImageView closeButton;
    private LinearLayout adChoicesContainer;
    private ImageView adIconView;
    private TextView titleView, socialContextView, bodyView;
    private Button ctaButton;
    private MediaView mediaView;

    public NativeAdViewFb(Context context) {
        super(context);
        initView();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NativeAdViewFb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.native_ad_view_fb, this);
        bindViews();
    }

    public void setNativeAdListener(AdClickListener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        closeButton = (ImageView) findViewById(R.id.closeButton);
        adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        adIconView = (ImageView) findViewById(R.id.native_ad_icon);
        titleView = (TextView) findViewById(R.id.native_ad_title);
        mediaView = (MediaView) findViewById(R.id.native_ad_media);
        socialContextView = (TextView) findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        ctaButton = (Button) findViewById(R.id.native_ad_call_to_action);
        // Only the close button is wired here; ad clicks are handled by the ad library after
        // registerViewForInteraction.
        closeButton.setOnClickListener(this);
    }

    public void reloadAd() {
        loadAd();
    }

    /**
     * Does nothing before reloadAd has created a request.
     */
    public void showAdWhenReady() {
        if (!adLoaded && nativeAd != null)
            if (nativeAd.isAdLoaded()) renderAd();
            else showWhenLoaded = true;
    }

    /**
     * Hides the block and drops any pending show request, so a reattached view stays hidden until
     * shown again.
     */
    @Override
    protected void onDetachedFromWindow() {
        adLoaded = false;
        showWhenLoaded = false;
        setVisibility(GONE);
        super.onDetachedFromWindow();
    }

    private void loadAd() {
        Log.e("NativeAdView", "load native ad");
        // Each call replaces the previous NativeAd object; the new one's callbacks refer back to
        // this view.
        nativeAd = new NativeAd(getContext(), "YOUR_FB_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                Log.e("NativeAdView", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                if (showWhenLoaded)
                    renderAd();
                // A successful load resets the stored ads count to 0.
                AppPrefs.setAdsCount(getContext(), 0);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                if (listener != null)
                    listener.onAdClicked();
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    public void renderAd() {
        // Releases any earlier registration so the views can be registered again below.
        if (nativeAd != null)
            nativeAd.unregisterView();
        // This goes through the overridden setVisibility so the layout around it updates.
        setVisibility(View.VISIBLE);
        titleView.setText(nativeAd.getAdTitle());
        socialContextView.setText(nativeAd.getAdSocialContext());
        ctaButton.setText(nativeAd.getAdCallToAction());

        // Download and display the ad icon.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIconView);
        // Download and display the cover image.
        mediaView.setNativeAd(nativeAd);

        // Add the AdChoices icon
        com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(getContext(), nativeAd, true);
        // Cleared first so rendering twice does not stack AdChoices icons.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView, 0);

        // Register the title, CTA button and media view to listen for clicks.
        List<View> clickables = new ArrayList<>();
        clickables.add(titleView);
        clickables.add(ctaButton);
        clickables.add(mediaView);
        // Only the title, call-to-action and media views respond to ad clicks; the body and icon
        // do not.
        nativeAd.registerViewForInteraction(this, clickables);
    }

    @Override
    public void setVisibility(int visibility) {
        Log.d("NativeAdView", "setVisibility: ad loaded!" + visibility);
        // Requires the grandparent to be a ScrollableConstraintLayout; prepareForLayoutChange runs
        // before anything changes.
        ScrollableConstraintLayout wrapper = (ScrollableConstraintLayout) getParent().getParent();
        wrapper.prepareForLayoutChange();
        // On Lollipop and later the change is animated as a transition within the wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            TransitionManager.beginDelayedTransition(wrapper);
        ((View) getParent()).setVisibility(visibility);
        Placeholder placeholder = (Placeholder) wrapper.findViewById(R.id.place_ad);
        View spaceContentAd = wrapper.findViewById(R.id.spaceContentAd);

        // Only GONE collapses the placeholder and spacer; VISIBLE and INVISIBLE both show them, so
        // INVISIBLE keeps the space while the ad is not drawn.
        if (visibility == GONE) {
            placeholder.setEmptyVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            spaceContentAd.setVisibility(View.GONE);
        } else {
            placeholder.setEmptyVisibility(View.VISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            spaceContentAd.setVisibility(View.VISIBLE);
        }

        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        // Closing hides the block and stops the ad from tracking clicks on these views.
        if (view == closeButton) {
            setVisibility(GONE);
            if (nativeAd != null) nativeAd.unregisterView();
        }
    }

    /**
     * Releases the view registration only; nativeAd stays set, so showAdWhenReady can still render
     * it.
     */
    public void destroyAd() {
        if (nativeAd != null) nativeAd.unregisterView();
    }
}
