// Stand-in for Google Play's billing service: a catalogue its caller fills, purchases it records and
// consumes; its purchase screen answers cancelled unless the caller sets paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public final Map<String, String> prices = new HashMap<>();
    public boolean paid;
    private final Map<String, String> purchases = new HashMap<>(); // by token
    private final Context context;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /**
     * Always answers 0, whatever the version or type, while the real service can report billing
     * unavailable.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) details.add(json(sku, "price", prices.get(sku)));
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) return answer(4);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        screen.putExtra("RESPONSE_CODE", paid ? 0 : 1);
        // Records the purchase as soon as the buy intent is made, before any screen is answered;
        // the real service records one only after payment completes.
        if (paid) {
            String token = UUID.randomUUID().toString();
            purchases.put(token, json(sku, "purchaseToken", token));
            screen.putExtra("INAPP_PURCHASE_DATA", purchases.get(token));
        }
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static String json(String sku, String key, String value) {
        return "{\"productId\":" + JSONObject.quote(sku) + ",\"" + key + "\":" + JSONObject.quote(value) + "}";
    }
}
