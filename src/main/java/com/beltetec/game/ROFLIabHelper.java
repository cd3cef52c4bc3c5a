/*
 * Connects Google Play in-app billing to a Unity game and reports every outcome to the Unity
 * object "ROFLIAP" as text messages. initProducts must run first: it creates the billing helper
 * and the purchase map, finishes setup, registers for purchase-update broadcasts, then queries
 * prices and owned items. buy posts a message to this Handler, which starts the purchase flow; a
 * successful purchase is stored by product id so a later consume call can find it. Transaction
 * results reach Unity as "code|productId": 0 purchased, 2 already owned, 4 consumed, 1 failed with
 * an empty id.
 */
package com.beltetec.game;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beltetec.google.play.billing.IabBroadcastReceiver;
import com.beltetec.google.play.billing.IabHelper;
import com.beltetec.google.play.billing.IabResult;
import com.beltetec.google.play.billing.Inventory;
import com.beltetec.google.play.billing.Purchase;
import com.beltetec.google.play.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Being a Handler, this class runs purchase requests from buy on the Looper of the thread that
 * constructed it.
 */
public class ROFLIabHelper extends Handler implements IabBroadcastReceiver.IabBroadcastListener {
    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Reports a price for each queried SKU that has details, and code 2 for each SKU the inventory
     * shows as already owned.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            ROFLUtils.debugLog("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                ROFLUtils.errorLog("Failed to query inventory: " + result);
                return;
            }

            // Loops over the SKUs that have details, so an owned SKU without details is not
            // reported here.
            for (String skuKey : inventory.getSkuDetailKeys()) {
                SkuDetails item = inventory.getSkuDetails(skuKey);
                if (item != null) {
                    ROFLUtils.debugLog("product " + restoreProductId(skuKey) + "price is " + item.getPrice());
                    // Price message is tab-separated, e.g. SKU "pkg.coins" priced "$0.99" becomes
                    // "coins\t$0.99".
                    UnityPlayer.UnitySendMessage("ROFLIAP", "OnPriceLocaleUpdated", restoreProductId(skuKey) + "\t" + item.getPrice());
                } else {
                    ROFLUtils.errorLog("skudetail is null.");
                }

                Purchase purchase = inventory.getPurchase(skuKey);
                if (purchase != null) {
                    ROFLUtils.debugLog("Find a product in purchasing..." + restoreProductId(skuKey));
                    // Code 2 tells Unity an owned purchase was found while querying, not made in
                    // this session.
                    purchaseResult("2", restoreProductId(skuKey));
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Each early exit sends the generic failure message so Unity never waits without an
        // answer.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            ROFLUtils.debugLog("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                purchaseFailed();
                return;
            }

            if (result.isFailure()) {
                purchaseFailed();
                ROFLUtils.errorLog("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                purchaseFailed();
                ROFLUtils.errorLog("Error purchasing. Authenticity verification failed.");
                return;
            }

            // Stored before Unity is told, so a consume call made in reaction to code 0 finds the
            // purchase.
            mPurchaseMap.put(restoreProductId(purchase.getSku()), purchase);
            purchaseResult("0", restoreProductId(purchase.getSku()));
            ROFLUtils.debugLog("Purchase successful... " + purchase.getSku());

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports code 4 on success; the stored purchase stays in mPurchaseMap afterwards.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            ROFLUtils.debugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                purchaseFailed();
                return;
            }

            if (result.isSuccess()) {
                purchaseResult("4", restoreProductId(purchase.getSku()));
                ROFLUtils.debugLog("Consumption successful. Provisioning.");
            } else {
                purchaseFailed();
                ROFLUtils.errorLog("Error while consuming: " + result);
            }

            ROFLUtils.debugLog("End consumption flow.");
        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Every message is treated as a purchase request, whatever its what value.
        purchaseProduct(msg);
    }

    @Override
    public void receivedBroadcast() {
        ROFLUtils.debugLog("Received broadcast notification. Querying inventory.");
        try {
            // Requeries without a SKU list, so the same listener re-reports owned purchases after
            // an outside change.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ROFLUtils.errorLog("Error querying inventory. Another async operation in progress.");
        }
    }

    public ROFLIabHelper(UnityPlayerActivity activity) {
        // A weak reference keeps this helper from holding the activity alive.
        mActivity = new WeakReference<UnityPlayerActivity>(activity);
    }

    /**
     * products is a pipe-separated list of bare product ids, e.g. "coins|gems"; both the helper
     * and the purchase map are created here.
     */
    public void initProducts(final String products) {
        final UnityPlayerActivity activity = mActivity.get();

        // A new map on each call drops purchases stored earlier.
        mPurchaseMap = new HashMap<String, Purchase>();

        ROFLUtils.debugLog("Creating IAB helper.");
        mHelper = new IabHelper(activity, "BASE64_PUBLIC_KEY_PLACEHOLDER");

        mHelper.enableDebugLogging(false);

        ROFLUtils.debugLog("Starting IabHelper setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                ROFLUtils.debugLog("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    ROFLUtils.errorLog("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // The receiver is registered only after setup succeeds, so failed setups leave no
                // receiver behind.
                mBroadcastReceiver = new IabBroadcastReceiver(ROFLIabHelper.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                ROFLUtils.debugLog("Setup successful.");

                final ArrayList<String> skuList = new ArrayList<String>();
                // The pipe is escaped because split takes a regex, where "|" alone means
                // alternation; "coins|gems" becomes SKUs "pkg.coins" and "pkg.gems".
                for (String id : products.split("\\|")) {
                    ROFLUtils.debugLog("find a product to query, id is " + id);
                    skuList.add(formProductSku(id));
                }

                try {
                    if (mHelper != null) {
                        // The true flag asks for SKU details as well, which mGotInventoryListener
                        // needs for prices.
                        mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    ROFLUtils.errorLog("Error querying inventory. Another async operation in progress.");
                } catch (IllegalStateException e) {
                    ROFLUtils.errorLog(e.getMessage());
                }
            }
        });
    }

    /**
     * Always returns true; the real result reaches Unity later through OnTransactionUpdated.
     */
    public boolean buy(String productId) {
        final Bundle data = new Bundle();
        data.putString(PRODUCTS_KEY, productId);

        Message msg = new Message();
        msg.what = 0;
        msg.setData(data);

        // The purchase flow is started from handleMessage on the handler's thread, not inside this
        // call.
        sendMessage(msg);
        return true;
    }

    /**
     * productId is the bare id; only purchases stored by mPurchaseFinishedListener in this session
     * can be consumed.
     */
    public void consume(String productId) {
        Purchase purchase = mPurchaseMap.get(productId);
        if (purchase != null) {
            try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                purchaseFailed();
                ROFLUtils.errorLog("Error consuming purchase " + purchase.getSku() );
            }
        } else {
            purchaseFailed();
            ROFLUtils.errorLog("Can't find product to consume. " + productId );
        }
    }

    private void purchaseProduct(final Message msg) {
        Bundle bundle = msg.getData();
        // A missing bundle or key is reported as a failure so Unity still gets an answer.
        if (bundle == null) {
            purchaseFailed();
            ROFLUtils.errorLog("Error PURCHASE_PRODUCTS_MESSAGE " + msg);
            return;
        }

        String productIdentifier = bundle.getString(PRODUCTS_KEY);
        if (productIdentifier == null) {
            purchaseFailed();
            ROFLUtils.errorLog("Error init products Bundle " + bundle);
            return;
        }

        try {
            // Request code 100 matches the result that handleActivityResult must forward to the
            // helper; the developer payload is empty.
            mHelper.launchPurchaseFlow(mActivity.get(), formProductSku(productIdentifier), 100, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            purchaseFailed();
            ROFLUtils.errorLog("Error launching purchase flow. Another async operation in progress.");
        } catch (IllegalStateException e) {
            purchaseFailed();
            ROFLUtils.errorLog(e.getMessage());
        }
    }

    /** Developer payload is not checked; every purchase is accepted. */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before initProducts has created the helper, so the caller handles the
        // result itself.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // not success state message
    private void purchaseFailed() {
        // Failure carries no product id, so Unity cannot tell which product failed.
        UnityPlayer.UnitySendMessage("ROFLIAP", "OnTransactionUpdated", "1|");
    }

    private void purchaseResult(String result, String productId) {
        ROFLUtils.debugLog("purchaseResult is called.... " + result + "," + productId);
        // E.g. result "0" and id "coins" give "0|coins".
        UnityPlayer.UnitySendMessage("ROFLIAP", "OnTransactionUpdated", result + "|" + productId);
    }

    private String formProductSku(String productId) {
        // Prefixes the app package name, e.g. package "pkg" and id "coins" give "pkg.coins";
        // restoreProductId reverses this.
        return mActivity.get().getPackageName() + "." + productId;
    }

    private String restoreProductId(String productSku) {
        // Cuts at the last dot, so an id that itself contains a dot comes back as only its last
        // part, e.g. "pkg.gold.100" gives "100".
        int dot = productSku.lastIndexOf(".");
        if (dot != -1) {
            return productSku.substring(dot + 1);
        } else {
            return productSku;
        }
    }

    protected WeakReference<UnityPlayerActivity> mActivity;
    /**
     * Keyed by bare product id; filled on successful purchase and read by consume.
     */
    private Map<String, Purchase> mPurchaseMap;

    private final static String PRODUCTS_KEY = "KEY";
}
