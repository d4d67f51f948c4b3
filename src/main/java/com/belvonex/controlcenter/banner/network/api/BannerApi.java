package com.belvonex.controlcenter.banner.network.api;

import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;

import f.b.f_2;
import f.b.t;
import f.b_2;

import java.util.List;

public interface BannerApi {

    /**
     * Fetches the banner list, sending the user number as the "user" query parameter.
     */
    @f_2(a = "ads/banner1.1.php")
    b_2<List<BannerAdResponse>> fetchBanners(@t(a = "user") Integer user);
}
