/*
 * Drives the store bridge the way the game does, through storeCall and the replies it posts. It
 * covers full-screen and open ads with their watchdog timers, the ad-free subscription and its
 * cached flag, and one-time packs handed on as G messages until they are consumed. It also covers
 * links. Before a call, MobileAds.keepNextAdUp and failNextLoad set how the next ad behaves, and
 * BillingClient.armPayment sets how the next purchase flow ends. held opens a second billing
 * client to read what the store recorded.
 */
package com.renvovo.waystone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import org.junit.Test;
import org.libsdl.app.Engine;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 to 9: ads, the ad-free subscription, one-time packs, links and privacy. */
public class StoreTest extends GameHost {

    private WaystoneActivity started() {
        launch();
        // Idling lets billing and ad loading finish their setup before the test's first call.
        idle();
        return act;
    }

    private Intent nextStarted() { return shadowOf(act).getNextStartedActivity(); }

    @Test public void showPutsUpAnAdAndAnswersWhenItCloses() throws Exception {
        started();
        MobileAds.keepNextAdUp(true);
        // While the ad stays up, call 1 gets no answer; a second show in the meantime is answered
        // at once and nothing more is shown.
        assertNull("the ad is up", state(call(1, "show", "end"), 1));
        assertNotNull("nothing while another ad is up", state(call(2, "show", "open"), 2));
        List<String> got = call(3, "show", "end");
        assertNotNull(state(got, 3));
        // 70 s is short of the 77 s limit, so call 1 stays unanswered until 7 s more have passed.
        pass(70_000);
        assertNull(state(since(0), 1));
        pass(7_000);
        assertNotNull("77 s after an impression", state(since(0), 1));
        // The timeout answers the call and brings the activity back with CLEAR_TOP and SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, nextStarted().getFlags());
        assertNotNull("an ad that closes answers", state(call(4, "show", "end"), 4));
    }

    @Test public void watchBringsTheGameBackAt21sWithoutImpressionOnlyInFront() throws Exception {
        started();
        // With no impression the watchdog fires at 21 s: there is nothing at 14 s and the answer
        // comes at 21 s.
        MobileAds.keepNextAdUp(false);
        call(1, "show", "end");
        pass(14_000);
        assertNull(state(since(0), 1));
        pass(7_000);
        assertNotNull(state(since(0), 1));
        assertNotNull(nextStarted());
        // Long after that the reply is still single; state would throw on a second one.
        pass(100_000);
        state(since(0), 1);   // still answered once
        MobileAds.keepNextAdUp(false);
        call(2, "show", "end");
        // With the process cached, the watchdog neither answers nor brings the game back.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        pass(100_000);
        assertNull("not while the app is away", state(since(0), 2));
        assertNull(nextStarted());
    }

    @Test public void openAdWaitsForItsLoadAndAFailedLoadAnswersAtOnce() throws Exception {
        started();
        // The first open ad is shown and closes, so call 1 is answered.
        assertNotNull(state(call(1, "show", "open"), 1));
        // the open ad is not reloaded on close: the next show waits for a load, which wakes it
        MobileAds.keepNextAdUp(true);
        assertNull("shown once loaded", state(call(2, "show", "open"), 2));
        pass(77_000);
        // After a failed load the call does not wait for the next one.
        MobileAds.failNextLoad();
        assertNotNull("a failed load answers without waiting", state(call(3, "show", "open"), 3));
        int before = Engine.replies().size();
        act.storeCall(4, "show", "open");
        act.storeCall(5, "show", "open");   // both come while no open ad is loaded
        idle();
        // Both requests queued while no open ad was loaded must be answered.
        assertNotNull("every request is answered", state(since(before), 4));
        assertNotNull(state(since(before), 5));
    }

    /** What the store holds of a type, as a second client of the billing service reads it. */
    private static List<Purchase> held(String type) {
        // A separate client is used, so the purchases are read from the billing service and not
        // from the activity's own client.
        BillingClient b = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, l) -> {}).build();
        b.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult r) {}
            public void onBillingServiceDisconnected() {}
        });
        idle();
        // The one-slot array lets the callback hand out its list; the idle after the query runs
        // that callback before returning.
        List<Purchase>[] got = new List[1];
        b.queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType(type).build(),
            (r, l) -> got[0] = l);
        idle();
        return got[0];
    }

    @Test public void subscribingMakesTheGameAdFreeAcknowledgedAndCached() throws Exception {
        started();
        assertFalse(state(call(1, "subscribe", ""), 1).getBoolean("adFree"));   // the user cancelled
        // Once armed, the next flow ends PURCHASED, and the activity must acknowledge the
        // subscription.
        BillingClient.armPayment(Purchase.PurchaseState.PURCHASED);
        List<String> got = call(2, "subscribe", "");
        assertTrue(state(got, 2).getBoolean("adFree"));
        for (String m : got) assertFalse("the subscription is no pack", m.startsWith("G"));
        assertTrue(held(BillingClient.ProductType.SUBS).get(0).isAcknowledged());
        BillingClient.armPayment(Purchase.PurchaseState.PURCHASED);
        // While ad-free, another subscribe starts no flow, so the store still holds a single
        // subscription.
        call(3, "subscribe", "");
        assertEquals("ad-free subscribes no more", 1, held(BillingClient.ProductType.SUBS).size());
        assertNotNull("nothing is shown while ad-free", state(call(4, "show", "end"), 4));
        // The flag is cached in the "ads" preferences for later starts.
        assertTrue(act.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean("adFree", false));
    }

    @Test public void cachedAdFreeServesUntilAFullStoreRead() throws Exception {
        // The cached flag is set before the activity is built, and the activity is built here
        // without the focus change that launch adds.
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE)
            .edit().putBoolean("adFree", true).commit();
        c = org.robolectric.Robolectric.buildActivity(WaystoneActivity.class).create().start().resume().visible();
        act = c.get();
        // the first call sets the store up; it is answered before the store has been read
        assertTrue(state(call(1, "show", "end"), 1).getBoolean("adFree"));
        // restore reads the store in full, which holds no subscription, so the cached flag gives
        // way.
        assertFalse("the store holds none", state(call(2, "restore", ""), 2).getBoolean("adFree"));
    }

    @Test public void aFlowThatFailsToLaunchAnswersAtOnce() throws Exception {
        started();
        BillingClient billing = field(field(act, "ads"), "billing");
        // With the connection ended the flow cannot launch, so buy has to answer at once.
        billing.endConnection();
        BillingClient.armPayment(Purchase.PurchaseState.PURCHASED);
        assertNotNull(state(call(1, "buy", "runes_100"), 1));
        assertNotNull(state(call(2, "buy", "runes_550"), 2));   // buying went back to idle
    }

    @Test public void boughtPacksAreHandedToTheGameUntilConsumed() throws Exception {
        started();
        BillingClient.armPayment(Purchase.PurchaseState.PURCHASED);
        List<String> got = call(1, "buy", "runes_100");
        assertNotNull(state(got, 1));
        // A grant reads "G<token>\t<id>"; the token is the text between the G and the first tab.
        String grant = got.stream().filter(m -> m.startsWith("G")).findFirst().get();
        assertTrue(grant, grant.endsWith("\trunes_100"));
        // pending repeats every grant that has not been consumed.
        assertTrue(call(2, "pending", "").contains(grant));
        String token = grant.substring(1, grant.indexOf('\t'));
        // Consuming by token removes the grant from later pending lists.
        assertNotNull(state(call(3, "consume", token), 3));
        assertFalse(call(4, "pending", "").contains(grant));
    }

    @Test public void onlyPurchasedListedPacksAreHandedOn() throws Exception {
        started();
        // A PENDING purchase is handed on neither at buy nor through pending.
        BillingClient.armPayment(Purchase.PurchaseState.PENDING);
        for (String m : call(1, "buy", "runes_550")) assertFalse(m, m.startsWith("G"));
        for (String m : call(2, "pending", "")) assertFalse(m, m.startsWith("G"));
        BillingClient.armPayment(Purchase.PurchaseState.PURCHASED);
        // An id that is not among the listed packs is answered without a flow, so the store still
        // holds only the earlier PENDING purchase.
        assertNotNull("an unlisted id answers at once", state(call(3, "buy", "ore_120000_xp_120000"), 3));
        assertEquals("no flow ran", 1, held(BillingClient.ProductType.INAPP).size());
    }

    @Test public void onlyHttpsLinksOpenAndManageOpensTheSubscriptionPage() throws Exception {
        started();
        // A plain http link is answered but opens nothing.
        assertNotNull(state(call(1, "link", "http://studio.example"), 1));
        assertNull(nextStarted());
        call(2, "link", "https://studio.example/news");
        assertEquals("https://studio.example/news", nextStarted().getDataString());
        call(3, "manage", "");
        // manage opens the store's subscription page for ad_free and this package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=ad_free&package=com.renvovo.waystone",
            nextStarted().getDataString());
        // privacy is checked only for getting an answer.
        assertNotNull(state(call(4, "privacy", ""), 4));
    }
}
