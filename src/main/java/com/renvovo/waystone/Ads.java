/*
 * Connects a page-driven request and reply protocol to AdMob full-screen ads, the consent form and
 * Google Play Billing. Requests enter through call with a reqId and are handled on the main-thread
 * handler. Each handled request ends by calling reply, which passes an "R" message with the reqId
 * and a JSON snapshot of packs, ad-free state, subscription price, privacy-options need and policy
 * link to WaystoneActivity.storeMsg. Ads load only after consent allows them and MobileAds has
 * initialized. Billing setup loads product details and re-reads purchases. The adFree flag is
 * cached in SharedPreferences and corrected by store reads.
 */
package com.renvovo.waystone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** AdMob ads and Google Play Billing; replies go out through {@link WaystoneActivity}. */
public class Ads implements PurchasesUpdatedListener {

  /**
   * Billing result codes are compared against this; 0 is the Play Billing OK response code.
   */
  private static final int OK = 0;
  // Seconds an ad may stay up with the app in front before the activity is
  // brought back: without an impression, and after one.
  private static final int AD_BLANK_SEC = 21;
  /**
   * Both caps are counted in the 7-second steps of watch, so the check fires at the poll where
   * soFar reaches 21 or 77.
   */
  private static final int AD_CAP_SEC = 77;

  private final Activity act;
  private final SharedPreferences prefs;
  private final ConsentInformation consent;
  private final BillingClient billing;
  private final Handler ui = new Handler(Looper.getMainLooper());

  // Mutated on the main thread only.
  private boolean adFree;
  /**
   * Set once by start; ad loads refuse to run until it is true.
   */
  private boolean started;
  private AppOpenAd open;
  /**
   * Each slot has a loading flag so repeated load calls never start a second load for the same
   * slot.
   */
  private boolean loadingOpen;
  private InterstitialAd end;
  private boolean loadingEnd;
  /**
   * True from ad.show until fin runs; a show request arriving meanwhile is answered at once.
   */
  private boolean showing;
  private Runnable openWait; // runs once the pending open ad load finishes
  private int buying; // reqId of an in-flight purchase, 0 = idle
  /**
   * Starts empty so buy and reply work before the product query returns.
   */
  private List<ProductDetails> packs = Collections.emptyList();
  private ProductDetails product;

  Ads(Activity act) {
    this.act = act;
    // The cached flag is read before billing connects, so a subscriber sees no ads even if the
    // store is slow.
    prefs = act.getSharedPreferences("ads", Context.MODE_PRIVATE);
    adFree = prefs.getBoolean("adFree", false);
    consent = UserMessagingPlatform.getConsentInformation(act);

    // Pending one-time purchases are allowed, so a pack can come back in a non-PURCHASED state,
    // which grant skips until a later read.
    billing =
        BillingClient.newBuilder(act)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    billing.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult r) {
            // No request waits on setup, so refresh and pending get a null follow-up and send no
            // reply.
            if (r.getResponseCode() == OK) {
              details();
              refresh(null);
              pending(null);
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
            // Auto-reconnect handles it.
          }
        });

    // Consent flow first; ads start once it allows them.
    consent.requestConsentInfoUpdate(
        act,
        new ConsentRequestParameters.Builder().build(),
        () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(act, e -> start()),
        e -> start());
    if (consent.canRequestAds()) start(); // consent already known from an earlier run
  }

  private void start() {
    // Reached from the constructor and from both consent callbacks, possibly several times; the
    // started flag makes initialization run once, and canRequestAds keeps ads off until consent
    // allows them.
    if (started || !consent.canRequestAds()) return;
    started = true;
    // Loads are posted to ui so the ad fields are touched only on the main thread.
    MobileAds.initialize(
        act,
        status ->
            ui.post(
                () -> {
                  loadOpen();
                  loadEnd();
                }));
  }

  private void wake() {
    // openWait is cleared before running, so the 4-second timeout in show no longer matches and
    // does not reply a second time.
    Runnable w = openWait;
    openWait = null;
    if (w != null) w.run();
  }

  private void loadOpen() {
    // Skipped when ad-free, before start, when an ad is already held, or while a load runs.
    if (adFree || !started || open != null || loadingOpen) return;
    loadingOpen = true;
    AppOpenAd.load(
        act,
        BuildConfig.AD_OPEN,
        new AdRequest.Builder().build(),
        new AppOpenAd.AppOpenAdLoadCallback() {
          @Override
          public void onAdLoaded(AppOpenAd ad) {
            loadingOpen = false;
            open = ad;
            // Lets a show request that is waiting for this ad go ahead now instead of at its
            // timeout.
            wake();
          }

          @Override
          public void onAdFailedToLoad(LoadAdError e) {
            loadingOpen = false;
            wake(); // fail fast: a waiting show replies now
          }
        });
  }

  private void loadEnd() {
    // No wake here, because a show for the interstitial never waits for a load.
    if (adFree || !started || end != null || loadingEnd) return;
    loadingEnd = true;
    InterstitialAd.load(
        act,
        BuildConfig.AD_END,
        new AdRequest.Builder().build(),
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(InterstitialAd ad) {
            loadingEnd = false;
            end = ad;
          }

          @Override
          public void onAdFailedToLoad(LoadAdError e) {
            loadingEnd = false;
          }
        });
  }

  /**
   * The shared fin is guarded by st[0], so dismissal, a failed show and the watchdog together
   * reply only once. The reload refills the slot: loadEnd for the interstitial, nothing for the
   * open ad, whose next load starts when a show finds none.
   */
  private FullScreenContentCallback after(int reqId, Runnable reload) {
    // {finished, impressionSeen, clickSeen}
    boolean[] st = new boolean[3];
    Runnable fin =
        () -> {
          if (st[0]) return;
          st[0] = true;
          showing = false;
          reload.run();
          reply(reqId);
        };
    // The first poll runs after 7 seconds, so it is counted as soFar 7.
    watch(st, 7, fin);
    return new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        fin.run();
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError e) {
        fin.run();
      }

      @Override
      public void onAdImpression() {
        // After an impression the watchdog allows 77 seconds instead of 21.
        st[1] = true;
      }

      @Override
      public void onAdClicked() {
        // A click stops the watchdog at its next poll, so a clicked ad is never cut short.
        st[2] = true;
      }
    };
  }

  // Polls every 7 seconds while an ad is up; once it has stayed too long with
  // the app in the foreground, brings the activity back and finishes the show.
  private void watch(boolean[] st, int soFar, Runnable give) {
    ui.postDelayed(
        () -> {
          if (st[0] || st[2]) return; // dismissed, or clicked
          ActivityManager.RunningAppProcessInfo info =
              new ActivityManager.RunningAppProcessInfo();
          // Fills info with this process's importance, which shows whether the app is in front.
          ActivityManager.getMyMemoryState(info);
          // Example: with no impression, polls run at soFar 7, 14 and 21, and the third one acts
          // if the app is in the foreground. With an impression, the eleventh poll, at 77, is the
          // first that can act. Outside the foreground, polling simply continues.
          int cap = st[1] ? AD_CAP_SEC : AD_BLANK_SEC;
          if (soFar >= cap && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // CLEAR_TOP with SINGLE_TOP brings back the running instance of this activity instead
            // of stacking a new one.
            act.startActivity(
                new Intent(act, act.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // give is fin, which marks the show finished, so a later dismissal does nothing.
            give.run();
            return;
          }
          watch(st, soFar + 7, give);
        },
        7000);
  }

  private void show(int reqId, String kind) {
    if (adFree || showing) {
      reply(reqId);
      return;
    }
    // Any kind other than "end" is handled as the open ad.
    if ("end".equals(kind)) {
      InterstitialAd ad = end;
      if (ad == null) {
        loadEnd();
        reply(reqId);
        return;
      }
      // The slot is cleared before showing, so each loaded ad is shown at most once.
      end = null;
      showing = true;
      ad.setFullScreenContentCallback(after(reqId, this::loadEnd));
      ad.show(act);
      return;
    }
    AppOpenAd ad = open;
    if (ad != null) {
      open = null;
      showing = true;
      ad.setFullScreenContentCallback(after(reqId, () -> {}));
      ad.show(act);
      return;
    }
    // No open ad yet: wait up to 4 seconds for the load; a finished load
    // wakes the wait right away. While one request waits for that ad, another is answered at
    // once, as while an ad is up.
    if (openWait != null) {
      reply(reqId);
      return;
    }
    // Runs from wake when the load ends: on success it calls show again, which now finds the ad;
    // on failure it replies without an ad.
    Runnable w = () -> {
      if (open != null) show(reqId, kind);
      else reply(reqId);
    };
    openWait = w;
    ui.postDelayed(
        () -> {
          // The identity check skips the reply when wake has already taken this wait. Example: the
          // load ends at 1.5 s and the ad shows; at 4 s openWait is no longer w, so nothing
          // happens.
          if (openWait == w) {
            openWait = null;
            reply(reqId);
          }
        },
        4000);
    // If the load is skipped, for example before start, nothing wakes the wait and the timeout
    // replies after 4 seconds.
    loadOpen();
  }

  private void details() {
    // An empty subscription id leaves product null, so subscribe replies at once and price gives
    // "".
    if (!BuildConfig.AD_SUB.isEmpty()) {
      query(BillingClient.ProductType.SUBS, List.of(BuildConfig.AD_SUB), list -> product = list.isEmpty() ? null : list.get(0));
    }
    if (!BuildConfig.AD_PACKS.isEmpty()) {
      query(
          BillingClient.ProductType.INAPP,
          List.of(BuildConfig.AD_PACKS.split(",")),
          list -> packs = list);
    }
  }

  private void query(String type, List<String> ids, Consumer<List<ProductDetails>> then) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : ids) {
      products.add(
          QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
    }
    billing.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(products).build(),
        (r, res) -> {
          List<ProductDetails> list = res.getProductDetailsList();
          // A null list becomes empty, and the result code is not checked, so a failed query
          // clears packs or product.
          ui.post(() -> then.accept(list == null ? Collections.emptyList() : list));
        });
  }

  // Re-reads the one-time packs the store still holds and grants them.
  private void pending(Runnable then) {
    // Without a billing connection the follow-up runs at once, so the waiting request still gets
    // its reply.
    if (!billing.isReady()) {
      if (then != null) then.run();
      return;
    }
    billing.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        (r, list) ->
            ui.post(
                () -> {
                  // A failed read grants nothing but still runs the follow-up.
                  if (r.getResponseCode() == OK) grant(list);
                  if (then != null) then.run();
                }));
  }

  // Passes every purchased one-time pack to the page.
  private void grant(List<Purchase> list) {
    for (Purchase p : list) {
      // Pending purchases and the subscription are skipped; only the first product id of each
      // purchase is sent.
      if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
          && !p.getProducts().contains(BuildConfig.AD_SUB)) {
        // Sends "G", the purchase token, a tab and the product id.
        WaystoneActivity.storeMsg("G" + p.getPurchaseToken() + "\t" + p.getProducts().get(0));
      }
    }
  }

  // Re-reads the subscription from the store; the cached flag only serves
  // until then.
  void refresh(Runnable then) {
    // Same shape as pending, but for subscriptions.
    if (!billing.isReady()) {
      if (then != null) then.run();
      return;
    }
    billing.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        (r, list) ->
            ui.post(
                () -> {
                  // A full store read, so own may clear adFree.
                  if (r.getResponseCode() == OK) own(list, true);
                  if (then != null) then.run();
                }));
  }

  /**
   * Acknowledges each purchased, unacknowledged subscription, ignoring the result, and sets has if
   * any subscription is purchased.
   */
  private void own(List<Purchase> list, boolean authoritative) {
    boolean has = false;
    for (Purchase p : list) {
      if (p.getProducts().contains(BuildConfig.AD_SUB)
          && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        if (!p.isAcknowledged()) {
          billing.acknowledgePurchase(
              AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
              r -> {});
        }
        has = true;
      }
    }
    // Only `refresh` (a full store read) may DROP the flag; anything less
    // authoritative limits itself to the good news.
    if (has || authoritative) {
      // Example: refresh with an empty list stores false; a purchase update holding only a pack
      // leaves the flag as it was.
      adFree = has;
      prefs.edit().putBoolean("adFree", has).apply();
      if (has) {
        // Held ads are dropped, and loadOpen and loadEnd refuse while adFree is set.
        open = null;
        end = null;
      }
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult r, List<Purchase> list) {
    // Posted so the update is handled on the main thread like all other state changes.
    ui.post(
        () -> {
          if (r.getResponseCode() == OK && list != null) {
            own(list, false); // subs ack here; packs go through grant
            grant(list);
          }
          // Runs also on cancel or error, outside the check. buying is cleared first, and the
          // reply waits for refresh so its adFree matches the store; with no purchase in flight
          // nothing replies.
          int id = buying;
          buying = 0;
          if (id > 0) refresh(() -> reply(id));
        });
  }

  private void launch(int reqId, ProductDetails details, String offer) {
    if (details == null) {
      reply(reqId); // nothing listed: nothing happened
      return;
    }
    var item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
    // Packs without one-time offer details arrive with offer null and get no offer token.
    if (offer != null) item.setOfferToken(offer);
    // Set before launching so the later onPurchasesUpdated replies to this reqId; a failed launch
    // clears it and replies at once.
    buying = reqId;
    var result =
        billing.launchBillingFlow(
            act,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(item.build())).build());
    if (result.getResponseCode() != OK) {
      buying = 0;
      reply(reqId);
    }
  }

  private void subscribe(int reqId) {
    var offers = product == null ? null : product.getSubscriptionOfferDetails();
    // Already ad-free, or no subscription offer is listed: nothing to buy.
    if (adFree || offers == null || offers.isEmpty()) {
      reply(reqId);
      return;
    }
    // The first offer is always the one bought.
    launch(reqId, product, offers.get(0).getOfferToken());
  }

  private void buy(int reqId, String id) {
    ProductDetails d =
        packs.stream().filter(p -> p.getProductId().equals(id)).findFirst().orElse(null);
    var offers = d == null ? null : d.getOneTimePurchaseOfferDetailsList();
    launch(reqId, d, offers == null || offers.isEmpty() ? null : offers.get(0).getOfferToken());
  }

  // Formatted local price of the subscription's last pricing phase.
  private String price() {
    var offers = product == null ? null : product.getSubscriptionOfferDetails();
    var phases = offers == null || offers.isEmpty() ? null : offers.get(0).getPricingPhases().getPricingPhaseList();
    // Example: for phases of an introductory price followed by the recurring one, the recurring
    // price is returned; with no phases, "".
    return phases == null || phases.isEmpty() ? "" : phases.get(phases.size() - 1).getFormattedPrice();
  }

  private void link(String url) {
    // Only https URLs are opened; others are ignored, and the caller still replies.
    if (!url.startsWith("https://")) return;
    try {
      act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception ignored) {
      // No handler for it.
    }
  }

  private void reply(int reqId) {
    // If building the JSON throws, the reply carries this empty object.
    String json = "{}";
    try {
      JSONArray packsJson = new JSONArray();
      for (ProductDetails d : packs) {
        // Packs without a one-time offer are left out of the list.
        var otp = d.getOneTimePurchaseOfferDetails();
        if (otp != null) {
          packsJson.put(new JSONObject().put("id", d.getProductId()).put("price", otp.getFormattedPrice()));
        }
      }
      json =
          new JSONObject()
              .put("packs", packsJson)
              .put("adFree", adFree)
              .put("price", price())
              .put(
                  "privacy",
                  consent.getPrivacyOptionsRequirementStatus()
                      == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
              .put("policy", BuildConfig.AD_POLICY)
              .toString();
    } catch (Exception ignored) {
      // Keep the empty default.
    }
    // Sends "R", the reqId, a tab and the JSON.
    WaystoneActivity.storeMsg("R" + reqId + "\t" + json);
  }

  void call(int reqId, String op, String arg) {
    ui.post(
        () -> {
          // Each op either replies here or hands reqId to a path that replies later; unknown ops
          // reply at once.
          switch (op) {
            case "link":
              link(arg);
              reply(reqId);
              break;
            case "privacy":
              // The reply waits until the privacy options form closes.
              UserMessagingPlatform.showPrivacyOptionsForm(act, e -> reply(reqId));
              break;
            case "show":
              show(reqId, arg);
              break;
            case "subscribe":
              subscribe(reqId);
              break;
            case "buy":
              buy(reqId, arg);
              break;
            case "pending":
              pending(() -> reply(reqId));
              break;
            case "consume":
              // The consume runs in the background and its result is ignored; the reply goes out
              // at once, even when billing is not ready and nothing is consumed.
              if (billing.isReady()) billing.consumeAsync(
                  ConsumeParams.newBuilder().setPurchaseToken(arg).build(),
                  (cr, t) -> {});
              reply(reqId);
              break;
            case "restore":
              // The reply waits for a full subscription read, so adFree reflects the store.
              refresh(() -> reply(reqId));
              break;
            case "manage":
              link(
                  "https://play.google.com/store/account/subscriptions?sku="
                      + BuildConfig.AD_SUB
                      + "&package="
                      + act.getPackageName());
              reply(reqId);
              break;
            default:
              reply(reqId);
          }
        });
  }

  void destroy() {
    // Ends the Play Billing connection opened in the constructor.
    billing.endConnection();
  }
}
