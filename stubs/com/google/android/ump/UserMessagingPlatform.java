/*
 * Stand-in for the User Messaging Platform (consent), which no registry here serves. Only
 * what Ads calls; see ConsentInformation for how it answers.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context c) { return new ConsentInformation(); }

    /** No consent form is required here: the listener hears at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity a, ConsentForm.OnConsentFormDismissedListener l) {
        // The real platform calls this only after its form closes, which may be later and may
        // carry a FormError.
        l.onConsentFormDismissed(null);
    }

    /** Privacy options are not required here: the listener hears at once. */
    public static void showPrivacyOptionsForm(Activity a, ConsentForm.OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }
}
