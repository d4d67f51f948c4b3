/*
 * Shows a Facebook native ad as one row of the notification list. The constructor hides the ad
 * root and caches the child views. bindItem passes the item's NativeAd to showAd only once the ad
 * reports it is loaded. showAd fills title, social context, call-to-action, icon, media and
 * AdChoices, registers the clickable views, and only then reveals the root. recycle and
 * bindPayload are empty, so payload updates never redraw the ad.
 */
package com.belvonex.controlcenter.service.holder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.debug.log.DebugLog;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.inoty.control.center.R;

import java.util.ArrayList;
import java.util.List;

public class AdViewHolder extends ItemViewHolder<FacebookAdItem> {


    private TextView titleText;
    private TextView bodyText;
    private Button ctaButton;
    private TextView socialText;
    private LinearLayout choicesContainer;
    private ImageView iconView;
    private MediaView mediaView;
    private final View rootView;

    AdViewHolder(NotificationsAdapter controller, View itemView) {
        super(controller, itemView);
        rootView = itemView.findViewById(R.id.native_ad_root);
        // Stays hidden until showAd finishes, so a row whose ad never loads shows no blank
        // placeholder views.
        rootView.setVisibility(View.GONE);
        this.findViews(itemView);
    }

    private void findViews(View rootView) {
        choicesContainer = (LinearLayout) rootView.findViewById(R.id.ad_choices_container);
        iconView = (ImageView) rootView.findViewById(R.id.native_ad_icon);
        titleText = (TextView) rootView.findViewById(R.id.native_ad_title);
        mediaView = (MediaView) rootView.findViewById(R.id.native_ad_media);
        socialText = (TextView) rootView.findViewById(R.id.native_ad_social_context);
        bodyText = (TextView) rootView.findViewById(R.id.native_ad_body);
        ctaButton = (Button) rootView.findViewById(R.id.native_ad_call_to_action);
    }

    @Override
    void bindItem(FacebookAdItem adItem) {
        NativeAd nativeAd = adItem.getNativeAd();
        // An ad that is still loading is skipped; the row stays hidden and nothing here binds it
        // again later.
        if (nativeAd.isAdLoaded()) {
            showAd(nativeAd);
        }
    }

    @Override
    void recycle() {
    }

    @Override
    void bindPayload(FacebookAdItem adItem, Bundle payload) {
    }

    public void showAd(NativeAd nativeAd) {
        if (nativeAd != null) {
            // Drops any earlier interaction registration so that a re-bound holder registers its
            // views afresh below.
            nativeAd.unregisterView();
        }
        DebugLog.log("load ad content");
        // Setting the Text
        this.titleText.setText(nativeAd.getAdTitle());
        this.socialText.setText(nativeAd.getAdSocialContext());
        this.ctaButton.setText(nativeAd.getAdCallToAction());

        // Downloading and setting the ad icon.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), this.iconView);

        // Setting the MediaView
        mediaView.setNativeAd(nativeAd);

        // Add the AdChoices icon
        AdChoicesView adChoicesView =
                new AdChoicesView(getContext(), nativeAd, true);
        // Clearing first keeps a reused holder from stacking one AdChoices view per bind.
        choicesContainer.removeAllViews();
        choicesContainer.addView(adChoicesView, 0);

        // Register the title, CTA button and media view to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleText);
        clickableViews.add(ctaButton);
        clickableViews.add(mediaView);
        nativeAd.registerViewForInteraction(itemView, clickableViews);
        // Made visible last, after every field has been filled.
        rootView.setVisibility(View.VISIBLE);
    }

}
