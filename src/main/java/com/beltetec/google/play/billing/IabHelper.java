/*
 * Talks to the Play in-app billing service for one-time products. startSetup binds the service and
 * keeps it only if it reports in-app billing supported; until then the query, purchase and consume
 * calls throw IllegalStateException. One operation runs at a time, guarded by a flag that
 * startAsync sets and endAsync clears. Inventory queries and consumes run on new threads and post
 * their listener call to the main looper. A purchase opens the store's buy screen and finishes in
 * handleActivityResult, so the hosting activity must forward its results there.
 */
package com.beltetec.google.play.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final int API_VERSION = 3;
    private static final int USER_CANCELED = 1;
    private static final int BAD_RESPONSE = -1002;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mPackageName;
    /**
     * Kept only when isBillingSupported answered 0 and cleared on disconnect; while it is null,
     * startAsync throws IllegalStateException.
     */
    private IInAppBillingService mService;
    private boolean mAsyncInProgress;
    /**
     * Request code and listener of the purchase awaiting its activity result; the listener is null
     * when none is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // no purchase signature is checked, so the public key is not used
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
    }

    // the helper writes no debug log
    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            // Runs on the main thread once bound. A non-zero answer or an exception leaves
            // mService null, yet the listener still hears that code.
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, mPackageName, "inapp");
                } catch (Exception e) {
                    response = BAD_RESPONSE;
                }
                if (response == 0) mService = service;
                listener.onIabSetupFinished(new IabResult(response));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind can't start, the listener hears code 3 straight away, on the calling
        // thread.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(3)); // billing unavailable
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    // no subscriptions are sold, so moreSubsSkus is not queried
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Called on the caller's thread, so a busy or unset helper throws before any thread
        // starts.
        IInAppBillingService service = startAsync("refresh inventory");
        new Thread(() -> {
            Inventory inv = new Inventory();
            int response;
            try {
                Bundle owned = service.getPurchases(API_VERSION, mPackageName, "inapp", null);
                response = owned.getInt(RESPONSE_CODE);
                if (response == 0) {
                    // A repeated SKU replaces the earlier purchase. One bad entry fails the query
                    // with -1002, though the entries parsed so far stay in inv.
                    for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                        Purchase purchase = new Purchase(json);
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                    if (querySkuDetails) response = querySkuDetails(service, inv, moreItemSkus);
                }
            } catch (Exception e) {
                response = BAD_RESPONSE;
            }
            IabResult result = new IabResult(response);
            // The listener receives inv even on failure, so it must check the result first.
            answer(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreItemSkus) throws Exception {
        // Owned SKUs come first and duplicates are dropped: owned {gold} with extras [gold, gems]
        // asks for [gold, gems]. An empty set succeeds without a service call.
        Set<String> skus = new LinkedHashSet<>(inv.mPurchaseMap.keySet());
        if (moreItemSkus != null) skus.addAll(moreItemSkus);
        if (skus.isEmpty()) return 0;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mPackageName, "inapp", query);
        int response = details.getInt(RESPONSE_CODE);
        if (response == 0) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails(json);
                inv.mSkuMap.put(skuDetails.mSku, skuDetails);
            }
        }
        return response;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        IInAppBillingService service = startAsync("launchPurchaseFlow");
        int response;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mPackageName, sku, "inapp", extraData);
            response = buy.getInt(RESPONSE_CODE);
            if (response == 0) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Stored only once the screen has started; the busy flag then stays set until
                // handleActivityResult ends it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (Exception e) {
            response = BAD_RESPONSE;
        }
        // A non-zero answer or an exception ends the operation and reaches the listener
        // synchronously, with a null purchase.
        endAsync();
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returns false for other request codes or when no purchase is pending, so the activity
        // passes the result on.
        if (requestCode != mRequestCode || listener == null) return false;
        // Cleared and ended before the listener runs, so a repeated result is ignored and the
        // listener may start a new operation.
        mPurchaseListener = null;
        endAsync();
        // RESULT_OK with data takes the RESPONSE_CODE extra, or 0 if it is absent; anything else,
        // such as RESULT_CANCELED, counts as USER_CANCELED (1).
        int response = resultCode == Activity.RESULT_OK && data != null ? data.getIntExtra(RESPONSE_CODE, 0) : USER_CANCELED;
        Purchase purchase = null;
        if (response == 0) {
            try {
                // Missing or unparsable purchase data turns the success into -1002 with no
                // purchase.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                response = BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        IInAppBillingService service = startAsync("consume");
        new Thread(() -> {
            int response;
            try {
                // The token is read on the worker thread, so a null purchase ends as -1002 rather
                // than throwing to the caller.
                response = service.consumePurchase(API_VERSION, mPackageName, purchase.mToken);
            } catch (Exception e) {
                response = BAD_RESPONSE;
            }
            IabResult result = new IabResult(response);
            answer(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * Synchronized with endAsync, which worker threads call. The set-up check comes first, so an
     * unset helper throws IllegalStateException even while busy.
     */
    private synchronized IInAppBillingService startAsync(String operation) throws IabAsyncInProgressException {
        if (mService == null) throw new IllegalStateException("IAB helper is not set up: " + operation);
        if (mAsyncInProgress) throw new IabAsyncInProgressException();
        mAsyncInProgress = true;
        return mService;
    }

    private synchronized void endAsync() {
        mAsyncInProgress = false;
    }

    // ends the async operation and answers on the main thread
    private void answer(Runnable callback) {
        // Clearing the flag before posting lets the callback start the next operation without
        // IabAsyncInProgressException.
        endAsync();
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
