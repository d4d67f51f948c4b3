package com.belvonex.controlcenter.banner.network;

import com.belvonex.controlcenter.banner.network.api.BannerApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built singleton that holds the banner API client.
 */
public class BannerNetwork {

    public BannerApi service;

    private static BannerNetwork instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BannerNetwork getInstance() {
        if (instance == null)
            instance = new BannerNetwork();
        return instance;
    }

    private BannerNetwork() {
        // The base url ends with '/', so relative endpoint paths are appended to it. The setting
        // banner.base.url (a system property) replaces it, e.g. with a local banner server.
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("banner.base.url", "https://banner-server.example/inzynierka/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BannerApi.class);
    }
}
