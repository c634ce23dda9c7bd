/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. It answers as the store would for a user who has paid nothing: the
 * products it lists come from catalogue.json beside it, no purchase is held, and a billing
 * flow ends with the user cancelling. Only a test's own call to armPayment makes the next
 * flow pay. What the store holds is kept per application, so each run starts with nothing.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingClient {
    // The billing library's response codes that this store gives.
    private static final int OK = 0, SERVICE_DISCONNECTED = -1, USER_CANCELED = 1,
        ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private static List<ProductDetails> catalogue;
    private static Object app;
    private static final List<Purchase> held = new ArrayList<>();
    private static Integer armed;   // the state of the purchase that the next flow makes, or null

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored here, whereas the real builder keeps it to reach the store.
     */
    public static Builder newBuilder(Context c) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * The params are ignored, and build() never checks that this was called.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }

        /**
         * Does nothing here, since this stub's connection never drops.
         */
        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    /** For tests only: the next billing flow pays, making a purchase in this state. */
    public static void armPayment(int purchaseState) { held(); armed = purchaseState; }

    /** What the store holds for this user; a new application starts with nothing. */
    private static List<Purchase> held() {
        Object now = ActivityThread.currentApplication();
        if (now != app) { app = now; held.clear(); armed = null; }
        return held;
    }

    /**
     * This always succeeds on the next turn of the main looper, and onBillingServiceDisconnected
     * is never called, whereas the real client can fail to connect or lose its connection.
     */
    public void startConnection(BillingClientStateListener l) {
        main.post(() -> { ready = true; l.onBillingSetupFinished(new BillingResult(OK)); });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) for (QueryProductDetailsParams.Product asked : p.products) {
            ProductDetails d = listed(asked.id);
            if (d != null && d.type.equals(asked.type)) found.add(d);
        }
        main.post(() -> l.onProductDetailsResponse(result(), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        if (ready) for (Purchase h : held()) if (h.type.equals(p.type)) found.add(h);
        main.post(() -> l.onQueryPurchasesResponse(result(), found));
    }

    /**
     * The activity is ignored, no purchase screen is shown, and only the first item's product id
     * is read, so its offer token has no effect.
     */
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
        if (!ready) return new BillingResult(SERVICE_DISCONNECTED);
        ProductDetails d = p.items.isEmpty() ? null : listed(p.items.get(0).details.getProductId());
        if (d == null) return new BillingResult(ITEM_UNAVAILABLE);
        Integer pays = armed;
        armed = null;
        main.post(() -> {
            if (pays == null) { listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null); return; }
            Purchase bought = new Purchase(d.type, d.getProductId(), UUID.randomUUID().toString(), pays);
            held().add(bought);
            listener.onPurchasesUpdated(new BillingResult(OK), List.of(bought));
        });
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        Purchase h = owned(p.token);
        if (h != null) h.acknowledged = true;
        main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(h == null ? ITEM_NOT_OWNED : OK)));
    }

    public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
        Purchase h = owned(p.token);
        boolean gone = h != null && h.type.equals(ProductType.INAPP) && held().remove(h);
        main.post(() -> l.onConsumeResponse(new BillingResult(gone ? OK : ITEM_NOT_OWNED), p.token));
    }

    private BillingResult result() { return new BillingResult(ready ? OK : SERVICE_DISCONNECTED); }

    private Purchase owned(String token) {
        if (ready) for (Purchase h : held()) if (h.getPurchaseToken().equals(token)) return h;
        return null;
    }

    /** The store's listing of a product, or null when the store does not list it. */
    private static synchronized ProductDetails listed(String id) {
        if (catalogue == null) catalogue = read();
        for (ProductDetails d : catalogue) if (d.getProductId().equals(id)) return d;
        return null;
    }

    private static List<ProductDetails> read() {
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            in.transferTo(o);
            JSONObject j = new JSONObject(o.toString("UTF-8"));
            JSONArray once = j.getJSONArray(ProductType.INAPP);
            for (int i = 0; i < once.length(); i++) {
                JSONObject e = once.getJSONObject(i);
                list.add(new ProductDetails(e.getString("id"), ProductType.INAPP,
                    new ProductDetails.OneTimePurchaseOfferDetails(e.getString("price"), e.getString("offer")), null));
            }
            JSONArray subs = j.getJSONArray(ProductType.SUBS);
            for (int i = 0; i < subs.length(); i++) {
                JSONObject e = subs.getJSONObject(i);
                List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                JSONArray ph = e.getJSONArray("phases");
                for (int k = 0; k < ph.length(); k++) phases.add(new ProductDetails.PricingPhase(ph.getString(k)));
                list.add(new ProductDetails(e.getString("id"), ProductType.SUBS, null, List.of(
                    new ProductDetails.SubscriptionOfferDetails(e.getString("offer"),
                        new ProductDetails.PricingPhases(phases)))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("billing catalogue unread", e);
        }
        return list;
    }
}
