/*
 * Declares the one Retrofit endpoint: a GET that returns the banner list, with the user number
 * sent as a query parameter.
 */
package com.belvonex.controlcenter.banner.network.api;

import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

public interface BannerApi {

    @GET("ads/banner1.1.php")
    Call<List<BannerAdResponse>> fetchBanners(@Query("user") Integer user);
}
