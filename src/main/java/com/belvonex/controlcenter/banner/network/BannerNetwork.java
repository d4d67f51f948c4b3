package com.belvonex.controlcenter.banner.network;

import com.belvonex.controlcenter.banner.network.api.BannerApi;

import f.m;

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
        // The base url ends with '/', so relative endpoint paths are appended to it.
        service = new m.a_2()
                .a("https://banner-server.example/inzynierka/")
                .a(f.a.a.a_2.a())
                .a()
                .a(BannerApi.class);
    }
}
