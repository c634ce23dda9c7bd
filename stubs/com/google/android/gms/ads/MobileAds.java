/*
 * Stand-in for Google Mobile Ads, which no registry here serves. Initialization completes, a
 * load answers later on the main thread with a new ad, and a shown ad reports its impression
 * and, on a later turn of the main looper, its dismissal, as a user closing it. A test's own
 * call may keep the next shown ad up or make the next load fail. Kept per application.
 */
package com.google.android.gms.ads;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Object app;
    private static boolean keepUp, seen, failLoad;

    private MobileAds() {}

    public static void initialize(Context c, OnInitializationCompleteListener l) {
        // The context is ignored, and the status handed over is an empty object.
        main.post(() -> l.onInitializationComplete(new InitializationStatus() {}));
    }

    /** For tests only: the next ad shown stays up, with or without an impression. */
    public static void keepNextAdUp(boolean impression) { fresh(); keepUp = true; seen = impression; }

    /** For tests only: the next load fails. */
    public static void failNextLoad() { fresh(); failLoad = true; }

    private static void fresh() {
        Object now = ActivityThread.currentApplication();
        if (now != app) { app = now; keepUp = failLoad = false; }
    }

    /** The ad units' load: later on the main thread, the ad or an error. */
    public static <AdT> void load(AdLoadCallback<AdT> cb, AdT ad) {
        fresh();
        boolean fails = failLoad;
        failLoad = false;
        main.post(() -> {
            if (fails) cb.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            else cb.onAdLoaded(ad);
        });
    }

    /** The ad units' show: the impression now, the user's close on a later turn. */
    public static void show(FullScreenContentCallback cb) {
        fresh();
        boolean stays = keepUp;
        keepUp = false;
        if (cb == null) return;
        if (!stays || seen) cb.onAdImpression();
        if (!stays) main.post(cb::onAdDismissedFullScreenContent);
    }
}
