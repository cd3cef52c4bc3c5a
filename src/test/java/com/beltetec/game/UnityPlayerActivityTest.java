/*
 * Robolectric tests that run the real activity with PlayStoreStandIn answering the billing bind.
 * They check the splash views and the messages the game receives, which UnityPlayer logs under tag
 * Unity. Each check reads those messages through sent(), which also clears them.
 */
package com.beltetec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The one price message expected after loading gold and gems, since only
     * com.beltetec.game.gold has a store price.
     */
    private static final String PRICE = "ROFLIAP.OnPriceLocaleUpdated: gold\t$0.99;";
    private static final String TRANSACTION = "ROFLIAP.OnTransactionUpdated: ";
    /**
     * The failure message, expected alike for a cancelled screen, an unpriced product, a busy
     * helper and an unbought consume.
     */
    private static final String FAILED = TRANSACTION + "1|;";
    private PlayStoreStandIn store;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // Gives every media source a 5000 ms duration and no preparation delay, so the splash's
        // MediaPlayer.create has media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
        store.prices.put("com.beltetec.game.gold", "$0.99");
        // Every bindService in the app gets the store, a local binder that asInterface accepts.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    // lets the helper threads run and the main looper answer them
    private void settle() throws Exception {
        // Runs 100 rounds of 10 ms real sleep and 20 ms of looper time: about 1 s for worker
        // threads and 2 s for posted work, well past the splash's 67 ticks.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private String sent() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.append(item.msg).append(';');
        ShadowLog.clear();
        return messages.toString();
    }

    private void initProducts() throws Exception {
        activity.mIabHelper.initProducts("gold|gems");
        settle();
    }

    private void buy(String id) {
        activity.mIabHelper.buy(id);
        // Runs main-looper work that is already due, without advancing the clock or waiting for
        // worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPurchaseScreen() {
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // Fires the buy screen's PendingIntent, then returns the started intent, carrying the
        // store's extras, as the activity result.
        screen.send();
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void buyGoldPaid() throws Exception {
        initProducts();
        store.paid = true;
        buy("gold");
        answerPurchaseScreen();
        sent();
    }

    @Test
    public void splashShowsLogoThenCheer() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(3, content.getChildCount());
        new ROFLSplash(activity);
        Thread.sleep(50);
        // The second splash adds children 3 and 4. The main looper has not been idled, so its logo
        // is still at alpha 0.
        assertEquals(0f, content.getChildAt(4).getAlpha(), 0f);
        settle();
        // Child 2 is the activity's own logo: 67 ticks give 1005 / 1000, which is within the 0.01
        // tolerance.
        assertEquals(1f, content.getChildAt(2).getAlpha(), 0.01f);
        MediaPlayer cheer = ReflectionHelpers.getField(activity.mSlash, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(cheer).getState());
    }

    @Test
    public void messageHidesSplash() {
        activity.mSlash.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void initProductsSendsPricesTheStoreKnows() throws Exception {
        initProducts();
        assertEquals(PRICE, sent());
    }

    @Test
    public void buyAnswersCancelledUnknownBusyOrPaid() throws Exception {
        initProducts();
        sent();
        buy("gold");
        answerPurchaseScreen();
        // Ruby has no store price. After paid is set, the first gold opens a screen and the second
        // finds the helper busy.
        buy("ruby");
        store.paid = true;
        buy("gold");
        buy("gold");
        assertEquals(FAILED + FAILED + FAILED, sent());
        answerPurchaseScreen();
        assertEquals(TRANSACTION + "0|gold;", sent());
    }

    @Test
    public void consumeAnswersConsumedOrNotBought() throws Exception {
        buyGoldPaid();
        activity.mIabHelper.consume("gold");
        settle();
        activity.mIabHelper.consume("gems");
        // Gold was bought and consumed, reported as 4; gems were never bought, so that consume
        // fails.
        assertEquals(TRANSACTION + "4|gold;" + FAILED, sent());
    }

    @Test
    public void purchasesUpdatedReportsOwnedProducts() throws Exception {
        buyGoldPaid();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
        assertEquals(PRICE + TRANSACTION + "2|gold;", sent());
    }

    @Test
    public void billingThatCannotBeSetUpOnlyLogsAndBuyFails() throws Exception {
        // Binding the billing service now fails, so setup gets code 3.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        initProducts();
        assertFalse(ShadowLog.getLogsForTag("*ERROR*The Stars").isEmpty());
        buy("gold");
        // The failed setup sent the game nothing; only this failed purchase appears.
        assertEquals(FAILED, sent());
    }
}
