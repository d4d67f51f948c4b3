package com.belvonex.controlcenter.banner.network.model;

import java.util.List;

/**
 * One banner as the banner server sends it in its JSON list; the fields carry the JSON names.
 */
public class BannerAdResponse {
    /**
     * Named after the JSON keys, download_text included, so renaming a field breaks its match with
     * the server's list.
     */
    private int on;
    private String url;
    private String iconUrl;
    private String title;
    private String subtitle;
    private String footer;
    private String download_text;
    private List<String> images;

    public int getOn() {
        return on;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public String getDownloadText() {
        return download_text;
    }

    /**
     * Null when the server omits images; BannerAdapter treats that as no pages.
     */
    public List<String> getImages() {
        return images;
    }
}
