/*
 * Parses one product's JSON details into its productId and its price string, such as "$0.99"; if
 * either field is missing, it throws JSONException.
 */
package com.beltetec.google.play.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    final String mSku;
    private final String mPrice;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
