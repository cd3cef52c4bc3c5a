/*
 * Holds purchases and product details by SKU, which IabHelper in this package fills in place. An
 * unknown SKU looks up as null, and getSkuDetailKeys hands out the map's live key set.
 */
package com.beltetec.google.play.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Set<String> getSkuDetailKeys() {
        return mSkuMap.keySet();
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
