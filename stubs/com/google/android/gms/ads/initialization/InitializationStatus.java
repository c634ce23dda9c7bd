/*
 * Stand-in for Google Mobile Ads, which no registry here serves. Only what Ads calls; see
 * MobileAds for how ads load and show.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
