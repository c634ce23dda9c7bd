/*
 * Stand-in for Google Mobile Ads, which no registry here serves. Only what Ads calls; see
 * MobileAds for how ads load and show.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {
    private FullScreenContentCallback callback;

    /**
     * The context, unit and request are ignored, so every load gives a new ad unless a test made
     * it fail, and show ignores the activity.
     */
    public static void load(Context c, String unit, AdRequest request, InterstitialAdLoadCallback cb) {
        MobileAds.load(cb, new InterstitialAd() {});
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity a) { MobileAds.show(callback); }
}
