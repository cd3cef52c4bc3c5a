/*
 * Parses one purchase record's JSON, keeping productId and purchaseToken. A missing field or bad
 * JSON throws JSONException, and IabHelper.consumeAsync reads the token.
 */
package com.beltetec.google.play.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mSku;
    final String mToken;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }
}
