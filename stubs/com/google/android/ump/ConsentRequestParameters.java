/*
 * Stand-in for the User Messaging Platform (consent), which no registry here serves. Only
 * what Ads calls; see ConsentInformation for how it answers.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static class Builder {
        /**
         * Builds with nothing set; the real Builder also takes settings such as
         * setTagForUnderAgeOfConsent.
         */
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
