/*
 * Builds the flipper pages from one BannerAdResponse: each image URL becomes one page, and Picasso
 * loads that URL into the page's ImageView.
 */
package com.belvonex.controlcenter.banner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;
import com.squareup.picasso.Picasso;

/**
 * Feeds the home banner's flipper with the images of one banner, one page per image.
 */
public class BannerAdapter extends BaseAdapter {

    private final Context context;
    private final BannerAdResponse banner;

    public BannerAdapter(Context context, BannerAdResponse banner) {
        this.context = context;
        this.banner = banner;
    }

    @Override
    public int getCount() {
        // A banner sent without images has no pages.
        return banner.getImages() == null ? 0 : banner.getImages().size();
    }

    @Override
    public String getItem(int position) {
        // Assumes the images list is non-null, which holds because getCount is 0 when it is null.
        return banner.getImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled page view is reused; a new one is inflated only when none is given.
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false);
        // fit() waits until the ImageView is measured and sizes the image to it, and centerCrop()
        // fills the view and trims the overflow.
        Picasso.with(context).load(getItem(position)).fit().centerCrop()
                .into((ImageView) v.findViewById(R.id.item_banner_image));
        return v;
    }
}
