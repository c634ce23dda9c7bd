/*
 * Stand-in for Google Mobile Ads, which no registry here serves. Only what Ads calls; see
 * MobileAds for how ads load and show.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
