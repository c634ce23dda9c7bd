/*
 * Stand-in for the User Messaging Platform (consent), which no registry here serves. An update
 * of the consent information succeeds, later on the main thread; no consent form and no
 * privacy options are required where it stands, so ads may be requested once an update has
 * succeeded. Like the real one it remembers that, here for as long as the application runs.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static Object updated;   // the application whose consent information was updated

    ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
                                         OnConsentInfoUpdateSuccessListener ok,
                                         OnConsentInfoUpdateFailureListener failed) {
        // The parameters are ignored and the failure listener is never called, unlike the real
        // update, which can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = ActivityThread.currentApplication();
            ok.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() { return updated == ActivityThread.currentApplication(); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /**
     * The real enum also has UNKNOWN.
     */
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
