/*
 * Parses one purchase JSON from the billing service, keeping its productId as the sku and the raw
 * text for toString.
 */
package com.belvonex.controlcenter.util.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service describes it in JSON.
 */
public class Purchase {
    private final String sku;
    private final String originalJson;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws JSONException when productId is absent, so every Purchase has a sku.
        sku = o.getString("productId");
        originalJson = json;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
